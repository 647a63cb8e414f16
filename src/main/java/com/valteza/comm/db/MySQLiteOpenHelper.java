/*
 * ORMLite open helper for valteza.db at schema version 2. It wraps the context so the database
 * file is placed in the directory from Config when one is set. onCreate creates no tables.
 * onUpgrade applies schema changes one version step at a time.
 */
package com.valteza.comm.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.valteza.comm.config.Config;

import java.io.File;

public class MySQLiteOpenHelper extends OrmLiteSqliteOpenHelper {

	public MySQLiteOpenHelper(Context context) {
		super(new ContextWrapper(context) {
			public File getDatabasePath(String name) {
				// A null or empty configured directory falls back to the default app database
				// location.
				if(Config.getInstance().getDatabaseDir() == null || "".equals(Config.getInstance().getDatabaseDir())) {
					return super.getDatabasePath(name);
				}
				File f = new File(Config.getInstance().getDatabaseDir() + File.separator + name);
				// Creates missing parent directories so SQLite can create the file there.
				if(!f.getParentFile().exists()) {
					f.getParentFile().mkdirs();
				}
				return f;
			};
		}, "valteza.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// Each pass applies the change for version i + 1, so upgrading from 1 to 2 runs case 2
		// once, and later cases would run in order for longer jumps.
		for (int i = oldVersion; i < newVersion; ++i) {
			switch (i + 1) {
			case 2: {
				// Adds the createTime and updateTime columns to the existing SyncTaskInfo table.
				String sql = "ALTER TABLE 'SyncTaskInfo' ADD COLUMN createTime LONG;";
				db.execSQL(sql);
				sql = "ALTER TABLE 'SyncTaskInfo' ADD COLUMN updateTime LONG;";
				db.execSQL(sql);
			}
				break;
			}
		}
	}
}
