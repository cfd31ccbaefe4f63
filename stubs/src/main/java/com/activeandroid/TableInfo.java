// Stand-in for ActiveAndroid's TableInfo: the table name and column fields of a Model class,
// the row id field (column "Id") first.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableInfo {

	public static final String ID_COLUMN = "Id";

	private final Class<? extends Model> mType;
	private final String mTableName;
	private final Map<Field, String> mColumns = new LinkedHashMap<Field, String>();

	TableInfo(Class<? extends Model> type) {
		mType = type;
		Table table = type.getAnnotation(Table.class);
		mTableName = table != null ? table.name() : type.getSimpleName();
		try {
			Field id = Model.class.getDeclaredField("mId");
			id.setAccessible(true);
			mColumns.put(id, ID_COLUMN);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
		// Superclass columns first, then the subclass's own.
		List<Class<?>> chain = new ArrayList<Class<?>>();
		for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
			chain.add(0, c);
		}
		for (Class<?> c : chain) {
			for (Field f : c.getDeclaredFields()) {
				Column column = f.getAnnotation(Column.class);
				if (column != null) {
					f.setAccessible(true);
					mColumns.put(f, column.name());
				}
			}
		}
	}

	public Class<? extends Model> getType() {
		return mType;
	}

	public String getTableName() {
		return mTableName;
	}

	public Collection<Field> getFields() {
		return Collections.unmodifiableCollection(mColumns.keySet());
	}

	public String getColumnName(Field field) {
		return mColumns.get(field);
	}

	String createTableSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(mTableName).append("\" (");
		boolean first = true;
		for (Map.Entry<Field, String> e : mColumns.entrySet()) {
			if (!first) {
				sql.append(", ");
			}
			first = false;
			sql.append('"').append(e.getValue()).append("\" ");
			if (ID_COLUMN.equals(e.getValue())) {
				sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
			} else {
				sql.append(sqlType(e.getKey().getType()));
			}
		}
		return sql.append(")").toString();
	}

	private static String sqlType(Class<?> t) {
		if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
			return "REAL";
		}
		if (t == String.class) {
			return "TEXT";
		}
		if (t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class || ReflectionUtils.isModel(t)) {
			return "INTEGER";
		}
		// This stub throws for any type not listed above, where ActiveAndroid can store further
		// types through its type serializers.
		throw new IllegalArgumentException("Unsupported column type " + t.getName());
	}
}
