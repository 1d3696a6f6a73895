/*
 * Creates and migrates the SQLite database "db" at schema version 11, which holds three tables:
 * favourite addresses, score comments and driver photo checksums. onCreate builds all three from
 * scratch. onUpgrade runs steps gated on the old version that drop and recreate tables, so an
 * upgrade discards the rows those tables held.
 */
package ru.calbeto.maximaclient.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.utils.logging.LogHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context) {
		// SQLiteOpenHelper compares 11 with the stored version to decide whether onCreate or
		// onUpgrade runs.
		super(context, "db", null, 11);
	}

	@Override
	public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
		if (AppConfig.isLogEnabled()) {
			LogHelper.logDebugIfAllowed("--- onCreate database for ORDERs---");
		}
		paramSQLiteDatabase.execSQL("create table table_faivorite_addreses (id integer  primary key autoincrement,short_name text,full_name text,kind text,"
				+ "lat real,lon real,name_mode integer,id_addr integer);");

		paramSQLiteDatabase.execSQL("create table table_scores_comments (id integer  primary key,score integer,order_view integer,name text);");
		paramSQLiteDatabase.execSQL("create table table_drivers_foto_info (id integer  primary key,id_driver integer,crc_small_photo integer,crc_photo integer);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1,
			int paramInt2) {
		// Any database older than 11 has the address table dropped and recreated inside a
		// transaction; if the drop fails, for example because the table is absent, the error is
		// logged and the create still runs.
		if (paramInt1 < 11) {
			paramSQLiteDatabase.beginTransaction();
			try {
				try {
					paramSQLiteDatabase.execSQL("drop table table_faivorite_addreses");
				} catch (Exception e) {
					LogHelper.logException(e);
				}
				paramSQLiteDatabase.execSQL("create table table_faivorite_addreses (id integer  primary key autoincrement,short_name text,full_name text,kind text,"
						+ "lat real,lon real,name_mode integer,id_addr integer);");
				paramSQLiteDatabase.setTransactionSuccessful();
			} finally {
				paramSQLiteDatabase.endTransaction();
			}
		}
		// For versions below 8 the address table is dropped and recreated a second time after the
		// step above; upgrading from 7 runs both blocks, and the table ends empty either way.
		if (paramInt1 < 8) {
			paramSQLiteDatabase.beginTransaction();
			try {
				try {
					paramSQLiteDatabase.execSQL("drop table table_faivorite_addreses");
				} catch (Exception e) {
					LogHelper.logException(e);
				}
				paramSQLiteDatabase.execSQL("create table table_faivorite_addreses (id integer  primary key autoincrement,short_name text,full_name text,kind text,"
						+ "lat real,lon real,name_mode integer,id_addr integer);");
				paramSQLiteDatabase.setTransactionSuccessful();
			} finally {
				paramSQLiteDatabase.endTransaction();
			}

		}
		// Each of these two tables is dropped, with a failed drop only logged, and then recreated
		// with the same schema that onCreate uses.
		if (paramInt1 < 8) {
			try {
				paramSQLiteDatabase.execSQL("drop table table_scores_comments");
			} catch (Exception e) {
				LogHelper.logException(e);
			}
			paramSQLiteDatabase.execSQL("create table table_scores_comments (id integer  primary key,score integer,order_view integer,name text);");
		}
		if (paramInt1 < 8) {
			try {
				paramSQLiteDatabase.execSQL("drop table table_drivers_foto_info");
			} catch (Exception e) {
				LogHelper.logException(e);
			}
			paramSQLiteDatabase.execSQL("create table table_drivers_foto_info (id integer  primary key,id_driver integer,crc_small_photo integer,crc_photo integer);");
		}
		// Deletes favourite addresses whose kind is "place" and prints the number of rows removed.
		if (paramInt1 < 9) {
			int i = paramSQLiteDatabase.delete("table_faivorite_addreses", "kind=?", new String[]{"place"});
			System.out.print(i);
		}

	}
}
