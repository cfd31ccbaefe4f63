// Stand-in for ActiveAndroid's Cache: holds the open SQLite database and each Model class's
// TableInfo; a class's table is created the first time it is used.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Cache {

	private static final String TAG = "ActiveAndroid";
	private static final String DATABASE_NAME = "Application.db";

	private static final Map<Class<? extends Model>, TableInfo> sTableInfos = new HashMap<Class<? extends Model>, TableInfo>();
	private static final Set<String> sCreatedTables = new HashSet<String>();
	private static Context sContext;
	private static SQLiteOpenHelper sHelper;

	private Cache() {
	}

	static synchronized void initialize(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (app == sContext && sHelper != null) {
			return;
		}
		if (sHelper != null) {
			sHelper.close();
		}
		sContext = app;
		sCreatedTables.clear();
		sHelper = new SQLiteOpenHelper(app, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		Log.i(TAG, "database " + app.getDatabasePath(DATABASE_NAME));
	}

	public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
		TableInfo info = sTableInfos.get(type);
		if (info == null) {
			info = new TableInfo(type);
			sTableInfos.put(type, info);
		}
		return info;
	}

	/** The database with the tables of the given classes in place. */
	public static synchronized SQLiteDatabase openDatabase(Class<?>... types) {
		// A new application (a new process, or a new test) re-opens the database for itself.
		Context current = currentApplication();
		if (current != null && current != sContext) {
			initialize(current);
		}
		if (sHelper == null) {
			throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
		}
		SQLiteDatabase db = sHelper.getWritableDatabase();
		for (Class<?> type : types) {
			@SuppressWarnings("unchecked")
			TableInfo info = getTableInfo((Class<? extends Model>) type);
			if (sCreatedTables.add(info.getTableName())) {
				db.execSQL(info.createTableSql());
			}
		}
		return db;
	}

	private static Context currentApplication() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
