// Stand-in for ActiveAndroid's Model: a row of the SQLite table named by the subclass's @Table.
// save() inserts or updates and sets the row id, delete() removes the row, getMany() loads the
// rows of another model whose column references this one. A column holding a Model stores its Id.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.query.Select;
import com.activeandroid.util.ReflectionUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Model implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long mId = null;

	public final Long getId() {
		return mId;
	}

	public final void save() {
		TableInfo info = Cache.getTableInfo(getClass());
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Field field : info.getFields()) {
			String name = info.getColumnName(field);
			if (!TableInfo.ID_COLUMN.equals(name)) {
				columns.add(name);
				values.add(columnValue(field));
			}
		}
		synchronized (Cache.class) {
			SQLiteDatabase db = Cache.openDatabase(getClass());
			String table = "\"" + info.getTableName() + "\"";
			if (mId != null) {
				StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
				for (int i = 0; i < columns.size(); i++) {
					sql.append(i == 0 ? "\"" : ", \"").append(columns.get(i)).append("\" = ?");
				}
				sql.append(" WHERE \"Id\" = ?");
				values.add(mId);
				// Unlike ActiveAndroid's Model, whose save() only runs an update once an id is set
				// and inserts nothing when no row matches, this stub inserts the row again with
				// its old id.
				if (execute(db, sql.toString(), values, false) > 0) {
					return;
				}
				// The row is gone: insert it again under the same id.
				columns.add(TableInfo.ID_COLUMN);
			}
			StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < columns.size(); i++) {
				sql.append(i == 0 ? "\"" : ", \"").append(columns.get(i)).append('"');
				marks.append(i == 0 ? "?" : ", ?");
			}
			sql.append(") VALUES (").append(marks).append(')');
			mId = execute(db, sql.toString(), values, true);
		}
	}

	public final void delete() {
		if (mId == null) {
			return;
		}
		TableInfo info = Cache.getTableInfo(getClass());
		synchronized (Cache.class) {
			SQLiteStatement st = Cache.openDatabase(getClass())
					.compileStatement("DELETE FROM \"" + info.getTableName() + "\" WHERE \"Id\" = ?");
			st.bindLong(1, mId);
			st.executeUpdateDelete();
			st.close();
		}
		mId = null;
	}

	protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
		String table = Cache.getTableInfo(type).getTableName();
		return new Select().from(type).where("\"" + table + "\".\"" + foreignKey + "\" = ?", getId()).execute();
	}

	private Object columnValue(Field field) {
		try {
			Object value = field.get(this);
			if (value instanceof Model) {
				return ((Model) value).getId();
			}
			return value;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static long execute(SQLiteDatabase db, String sql, List<Object> values, boolean insert) {
		SQLiteStatement st = db.compileStatement(sql);
		try {
			for (int i = 0; i < values.size(); i++) {
				bind(st, i + 1, values.get(i));
			}
			return insert ? st.executeInsert() : st.executeUpdateDelete();
		} finally {
			st.close();
		}
	}

	/** Binds a Java value (numbers, booleans as 0/1, strings, models as their Id) to a statement. */
	public static void bind(android.database.sqlite.SQLiteProgram program, int index, Object value) {
		if (value instanceof Model) {
			value = ((Model) value).getId();
		}
		if (value == null) {
			program.bindNull(index);
		} else if (value instanceof Boolean) {
			program.bindLong(index, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Float || value instanceof Double) {
			program.bindDouble(index, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			program.bindLong(index, ((Number) value).longValue());
		} else {
			program.bindString(index, value.toString());
		}
	}

	/**
	 * Fills the fields from the cursor's current row. Referenced models are loaded through
	 * loaded (class name + "#" + id), so a query shares one instance per referenced row.
	 */
	public final void loadFromCursor(Cursor cursor, Map<String, Model> loaded) {
		TableInfo info = Cache.getTableInfo(getClass());
		try {
			for (Field field : info.getFields()) {
				int index = cursor.getColumnIndex(info.getColumnName(field));
				if (index < 0) {
					continue;
				}
				// Only the field types listed below are read in this stub; others, such as boxed
				// Integer or Boolean, byte arrays and enums, keep their defaults, whereas
				// ActiveAndroid reads those too.
				Class<?> t = field.getType();
				boolean isNull = cursor.isNull(index);
				if (ReflectionUtils.isModel(t)) {
					field.set(this, isNull ? null : load(t.asSubclass(Model.class), cursor.getLong(index), loaded));
				} else if (t == Long.class) {
					field.set(this, isNull ? null : cursor.getLong(index));
				} else if (t == String.class) {
					field.set(this, isNull ? null : cursor.getString(index));
				} else if (t == int.class) {
					field.setInt(this, cursor.getInt(index));
				} else if (t == long.class) {
					field.setLong(this, cursor.getLong(index));
				} else if (t == float.class) {
					field.setFloat(this, cursor.getFloat(index));
				} else if (t == double.class) {
					field.setDouble(this, cursor.getDouble(index));
				} else if (t == boolean.class) {
					field.setBoolean(this, cursor.getInt(index) != 0);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Model load(Class<? extends Model> type, long id, Map<String, Model> loaded) {
		String key = type.getName() + "#" + id;
		if (!loaded.containsKey(key)) {
			loaded.put(key, new Select().from(type).where("\"Id\" = ?", id).executeSingle(loaded));
		}
		return loaded.get(key);
	}
}
