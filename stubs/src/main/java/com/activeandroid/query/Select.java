// Stand-in for ActiveAndroid's Select query builder: from/as/join/on/where/orderBy over the
// model tables; where values are bound as SQL parameters (a Model binds as its Id) and several
// where calls are joined with AND. execute() and executeSingle() return fully loaded models.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Select {

	private Class<? extends Model> mType;
	private String mAlias;
	private final List<Class<? extends Model>> mJoinTypes = new ArrayList<Class<? extends Model>>();
	private final StringBuilder mJoins = new StringBuilder();
	private final List<String> mWheres = new ArrayList<String>();
	private final List<Object> mArgs = new ArrayList<Object>();
	private String mOrderBy;

	public Select all() {
		return this;
	}

	/**
	 * In ActiveAndroid, from() returns a separate From builder that carries the rest of the query;
	 * in this stub every call returns this same Select.
	 */
	public Select from(Class<? extends Model> type) {
		mType = type;
		return this;
	}

	/** Names the table given by the last from() or join(). */
	public Select as(String alias) {
		if (mJoinTypes.isEmpty()) {
			mAlias = alias;
		} else {
			mJoins.append(' ').append(alias);
		}
		return this;
	}

	public Select join(Class<? extends Model> type) {
		mJoinTypes.add(type);
		mJoins.append(" JOIN ").append(quotedTable(type));
		return this;
	}

	public Select on(String on) {
		mJoins.append(" ON ").append(on);
		return this;
	}

	public Select where(String clause, Object... args) {
		mWheres.add(clause);
		if (args != null) {
			mArgs.addAll(Arrays.asList(args));
		}
		return this;
	}

	public Select orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	public <T extends Model> List<T> execute() {
		return run(false, new HashMap<String, Model>());
	}

	public <T extends Model> T executeSingle() {
		return executeSingle(new HashMap<String, Model>());
	}

	/** executeSingle sharing already loaded referenced models (used while loading a model). */
	public <T extends Model> T executeSingle(Map<String, Model> loaded) {
		List<T> list = run(true, loaded);
		return list.isEmpty() ? null : list.get(0);
	}

	String toSql(boolean single) {
		StringBuilder sql = new StringBuilder("SELECT ")
				.append(mAlias != null ? mAlias : quotedTable(mType)).append(".* FROM ").append(quotedTable(mType));
		if (mAlias != null) {
			sql.append(' ').append(mAlias);
		}
		sql.append(mJoins);
		for (int i = 0; i < mWheres.size(); i++) {
			sql.append(i == 0 ? " WHERE (" : " AND (").append(mWheres.get(i)).append(')');
		}
		if (mOrderBy != null) {
			sql.append(" ORDER BY ").append(mOrderBy);
		}
		if (single) {
			sql.append(" LIMIT 1");
		}
		return sql.toString();
	}

	@SuppressWarnings("unchecked")
	private <T extends Model> List<T> run(boolean single, Map<String, Model> loaded) {
		if (mType == null) {
			throw new IllegalStateException("from() was not called");
		}
		List<Class<?>> types = new ArrayList<Class<?>>(mJoinTypes);
		types.add(mType);
		SQLiteDatabase db = Cache.openDatabase(types.toArray(new Class<?>[types.size()]));
		final Object[] args = mArgs.toArray();
		Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				for (int i = 0; i < args.length; i++) {
					Model.bind(query, i + 1, args[i]);
				}
				return new SQLiteCursor(driver, editTable, query);
			}
		}, toSql(single), null, null);
		List<T> result = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				T model = (T) mType.getDeclaredConstructor().newInstance();
				result.add(model);
				model.loadFromCursor(cursor, loaded);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + mType.getName(), e);
		} finally {
			cursor.close();
		}
		return result;
	}

	private static String quotedTable(Class<? extends Model> type) {
		return "\"" + Cache.getTableInfo(type).getTableName() + "\"";
	}
}
