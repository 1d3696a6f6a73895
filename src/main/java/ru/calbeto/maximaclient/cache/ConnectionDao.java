/*
 * A process-wide SQLite cache of CachedInstance records, stored in one table keyed by the pair
 * id_org/id_disp. The singleton must be opened with a Context before use; until then, and again
 * after close, every read returns an empty vector and every write returns without effect. Each
 * public operation takes the shared lock and runs its writes inside one transaction, so callers on
 * different threads see whole operations. getAll rebuilds objects from rows, while replaceAll,
 * saveConnection, updateExtraParams, removeConnection and deleteAll change them.
 */
package ru.calbeto.maximaclient.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

import org.json.JSONException;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class ConnectionDao {
	/**
	 * Created lazily by getInstance; the synchronized getter keeps two threads from building two
	 * instances.
	 */
	volatile static ConnectionDao instance;
	 
	public static final synchronized ConnectionDao getInstance() {
		if (instance == null) {
			instance = new ConnectionDao();
		}
		return instance;
	}
	// for synchronization of all operations for database - it can be accessed
	// from multiple threads
	volatile Object lock = new Object();
	/**
	 * Read by DbHelper.onCreate and by every debug-log check, so it is set before the helper is
	 * built.
	 */
	Context context;
	/**
	 * Non-null means open has already run; open uses it as its guard and close clears it.
	 */
	DbHelper helper;
	/**
	 * Null before open and after close; each data method checks it first and turns into a no-op.
	 */
	SQLiteDatabase database;

	private ConnectionDao(){
		//prevent construction
	}
	
	/**
	 * Only the first call after construction or close has any effect, so a later call with a
	 * different Context keeps the earlier one.
	 */
	public void open(Context context) {
		synchronized (lock) {
			if (helper != null) {
				return;
			}
			// Assigned before the helper is created because getWritableDatabase may call onCreate,
			// which reads this field.
			this.context = context;
			helper = new DbHelper(context);
			// Opening here creates or upgrades the table at once, so schema changes happen inside
			// open rather than on the first query.
			database = helper.getWritableDatabase();
		}
	}

	/**
	 * Inner class, so onCreate can reach the outer context field for the logging check.
	 */
	class DbHelper extends SQLiteOpenHelper {
		/**
		 * Raising this number makes onUpgrade run on existing installs; for versions 3, 4 and 5 it
		 * drops the table, so cached rows are lost.
		 */
		private static final int DATABASE_VERSION = 5;
		private static final String DATABASE_NAME = "db_connections";

		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		/**
		 * The full current schema, shared by onCreate and the version 4 and 5 upgrade paths.
		 */
		void createTable(SQLiteDatabase db) {
			db.execSQL("create table table_connections"
					+ " (id integer  primary key autoincrement," +
					"id_org integer," +
					"id_disp integer," +
					"addr_search_mode integer," +
					"valid_until integer," +
					"address text," + 
					"lat real," +
					"lon real," +
					"bonuses_factor real," +
					"radius_meters integer," + 
					"cached_timestamp integer," +
					"extra_params text," +
					"url_about text," +
					"url_become_driver text" +
					");");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Debug logging throughout this class runs only when AppConfig.isTablet is true for
			// the stored context.
			if (AppConfig.isTablet(context))
				LogHelper.logDebugIfAllowed("--- onCreate database for Connections---");
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Branches are chosen by target version only, except for 1 to 2; for example an
			// upgrade from 2 to 5 takes the newVersion == 5 branch and rebuilds the whole table.
			// Each drop is wrapped so a missing table is only logged.
			if (oldVersion==1 && newVersion == 2){
				db.beginTransaction();
				try {
					try{
						db.execSQL("drop table table_connections");
					} catch (Exception e) {
						LogHelper.logException(e);
					}
					db.execSQL("create table table_connections"
							+ " (id integer  primary key autoincrement," +
							"id_org integer," +
							"id_disp integer," +
							"valid_until integer," +
							"address text," + 
							"lat real," +
							"lon real," +
							"bonuses_factor real," +
							"radius_meters integer," + 
							"cached_timestamp integer" +
							");");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} else if (newVersion == 3){
				db.beginTransaction();
				try {
					try{
						db.execSQL("drop table table_connections");
					} catch (Exception e) {
						LogHelper.logException(e);
					}
					db.execSQL("create table table_connections"
							+ " (id integer  primary key autoincrement," +
							"id_org integer," +
							"id_disp integer," +
							"addr_search_mode integer," +
							"valid_until integer," +
							"address text," + 
							"lat real," +
							"lon real," +
							"bonuses_factor real," +
							"radius_meters integer," + 
							"cached_timestamp integer" +
							");");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} else if (newVersion == 4){
				db.beginTransaction();
				try {
					try{
						db.execSQL("drop table table_connections");
					} catch (Exception e) {
						LogHelper.logException(e);
					}
					// Recreates with createTable, which includes extra_params and the url columns
					// that the version 2 and 3 layouts lack.
					createTable(db);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} else if (newVersion == 5){
				db.beginTransaction();
				try {
					try{
						db.execSQL("drop table table_connections");
					} catch (Exception e) {
						LogHelper.logException(e);
					}
					createTable(db);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}
	}

	/**
	 * Rewrites only extra_params on rows matching the instance's id and instanceId; if no row
	 * matches, the update count is 0 and nothing is inserted.
	 */
	public void updateExtraParams(CachedInstance instance) {
		try {
			synchronized (lock) {
				if (database == null) {
					return;
				}
				database.beginTransaction();
				try {
					ContentValues cv = new ContentValues();
					// A disconnected instance stores an empty string, which getAll treats as
					// having no params.
					cv.put("extra_params", instance.isConnected()?instance.getParams().toJson():"");
					int updatedCount = database.update("table_connections", cv, "id_org=? and id_disp=?", 
							new String[]{String.valueOf(instance.id), 
									String.valueOf(instance.instanceId)});
					if (AppConfig.isTablet(context))
						LogHelper.logDebugIfAllowed(String.format("--- updated " + updatedCount + 
								" connection extra_params from Connections (id_org=%d, id_disp=%d)---",
								instance.id, instance.instanceId));
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		} catch (JSONException e) {
			LogHelper.logException(e);
		}
	}

	
	/**
	 * Returns a new vector each call; it is empty when the database is closed or the table has no
	 * rows.
	 */
	public Vector<CachedInstance> getAll(){
		Vector<CachedInstance> vec = new Vector<CachedInstance>();
		synchronized (lock) {
			if (database == null) {
				return vec;
			}
			Cursor cursor = database.query("table_connections", null, null, null, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int col_org = cursor.getColumnIndex("id_org"),
						col_disp = cursor.getColumnIndex("id_disp"),
						col_addr = cursor.getColumnIndex("address"),
						col_lat = cursor.getColumnIndex("lat"),
						col_lon = cursor.getColumnIndex("lon"),
						col_rad = cursor.getColumnIndex("radius_meters");
					// valid_until is looked up but not read
					cursor.getColumnIndex("valid_until");
					int col_cachedMillis = cursor.getColumnIndex("cached_timestamp"),
						col_factor = cursor.getColumnIndex("bonuses_factor"),
						col_addrSearch = cursor.getColumnIndex("addr_search_mode"),
						col_params = cursor.getColumnIndex("extra_params"),
						col_state = cursor.getColumnIndex("url_about"),
						col_key = cursor.getColumnIndex("url_become_driver");
					// Each row maps back the same way replaceAll and saveConnection wrote it:
					// radius_meters goes to the fifth constructor argument, bonuses_factor to the
					// seventh, addr_search_mode to setRetries, url_about to setState and
					// url_become_driver to setKey.
					do {
						CachedInstance inst = new CachedInstance(cursor.getInt(col_org),
								cursor.getInt(col_disp),
								cursor.getString(col_addr),
								new GeoPoint2(cursor.getFloat(col_lat), cursor.getFloat(col_lon)),
								cursor.getInt(col_rad),
								cursor.getLong(col_cachedMillis),
								cursor.getFloat(col_factor));
						inst.setRetries(cursor.getInt(col_addrSearch));
						inst.setState(cursor.getString(col_state));
						inst.setKey(cursor.getString(col_key));
						String params = cursor.getString(col_params);
						try {
							// A null or empty extra_params column leaves the instance's params
							// unset.
							if (!StringUtils.isEmpty(params)){
								inst.setParams(new CachedInstance.ExtraParams(params));
							}
							// Added only after params parse, so a row with malformed JSON is
							// logged and left out of the result.
							vec.add(inst);
						} catch (JSONException e) {
							LogHelper.logException(e);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				// Closed in finally so the cursor is released even if building an instance throws.
				cursor.close();
			}
		}
		return vec;
	}
		
	/**
	 * Delete and inserts share one transaction: an SQLException from insertOrThrow skips
	 * setTransactionSuccessful, so the old rows come back on endTransaction.
	 */
	public void replaceAll(Vector<CachedInstance> instances){
		synchronized (lock) {
			if (database == null) {
				return;
			}
			database.beginTransaction();
			try {
				int deletedCount = database.delete("table_connections", null, null);
				if (AppConfig.isTablet(context))
					LogHelper.logDebugIfAllowed("--- removed " + deletedCount + " old connections from Connections---");
				for (CachedInstance inst : instances){
					// Instances with an empty title are left out, matching saveConnection.
					if (StringUtils.isEmpty(inst.title))
						continue;
					try {
						ContentValues cv = new ContentValues();
						cv.put("id_org", inst.id);
						cv.put("id_disp", inst.instanceId);
						cv.put("address", inst.title);
						cv.put("lat", inst.getPoint().latitude);
						cv.put("lon", inst.getPoint().longitude);
						cv.put("radius_meters", inst.getTimeoutSec());
						cv.put("cached_timestamp", inst.getCreatedMillis());
						cv.put("bonuses_factor", inst.getRadius());
						cv.put("addr_search_mode", inst.getRetries());
						cv.put("url_about", inst.getState());
						cv.put("url_become_driver", inst.getKey());
						// A JSONException here is caught per instance, so only that instance is
						// left out and the rest are still written.
						cv.put("extra_params", inst.isConnected()?inst.getParams().toJson():"");
						database.insertOrThrow("table_connections", null, cv);
					} catch (JSONException e) {
						LogHelper.logException(e);
					}
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}
	
	/**
	 * Acts as an upsert keyed by id and instanceId. The table has no unique constraint on that
	 * pair, so the delete before the insert is what keeps one row per pair; saving id 7,
	 * instanceId 2 twice leaves a single row whose autoincrement id is new.
	 */
	public void saveConnection(CachedInstance inst){
		try {
			synchronized (lock) {
				if (database == null) {
					return;
				}
				// An empty title returns before the delete, so any row already stored for this
				// pair is kept.
				if (StringUtils.isEmpty(inst.title))
					return;
				database.beginTransaction();
				try {
					int deletedCount = database.delete("table_connections", "id_org=? and " + 
							"id_disp=?", 
							new String[]{String.valueOf(inst.id), 
									String.valueOf(inst.instanceId)});
					if (AppConfig.isTablet(context))
						LogHelper.logDebugIfAllowed(String.format("--- removed " + deletedCount + 
								" old connection from Connections (id_org=%d, id_disp=%d) before add---",
								inst.id, inst.instanceId));
					ContentValues cv = new ContentValues();
					cv.put("id_org", inst.id);
					cv.put("id_disp", inst.instanceId);
					cv.put("address", inst.title);
					cv.put("lat", inst.getPoint().latitude);
					cv.put("lon", inst.getPoint().longitude);
					cv.put("radius_meters", inst.getTimeoutSec());
					cv.put("cached_timestamp", inst.getCreatedMillis());
					cv.put("bonuses_factor", inst.getRadius());
					cv.put("addr_search_mode", inst.getRetries());
					cv.put("url_about", inst.getState());
					cv.put("url_become_driver", inst.getKey());
					cv.put("extra_params", inst.isConnected()?inst.getParams().toJson():"");
					// insertOrThrow throws SQLException instead of returning -1, which skips
					// setTransactionSuccessful so the delete above is rolled back too.
					long newId = database.insertOrThrow("table_connections", null, cv);
					if (AppConfig.isTablet(context))
						LogHelper.logDebugIfAllowed(String.format("--- added id="+newId+" connection to Connections (id_org=%d, id_disp=%d)---",
								inst.id, inst.instanceId));
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		} catch (JSONException e) {
			LogHelper.logException(e);
		}
	}
	/**
	 * Clears every row but keeps the table and the open connection.
	 */
	public void deleteAll(){
		synchronized (lock) {
			if (database == null) {
				return;
			}
			database.beginTransaction();
			try {
				int deletedCount = database.delete("table_connections", null, null);
				if (AppConfig.isTablet(context))
					LogHelper.logDebugIfAllowed("--- removed " + deletedCount + " old connections from Connections---");
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}
	/**
	 * Nulling both fields makes later calls no-ops and lets a later open build a new helper.
	 */
	public void close() {
		synchronized (lock) {
			if (helper !=null){
				helper.close();
			}
			if (database != null) {
				database.close();
			}
			helper = null;
			database = null;
		}
	}


	
	/**
	 * Deletes the row or rows for this id and instanceId; a pair with no stored row gives a count
	 * of 0 and is not an error.
	 */
	public void removeConnection(CachedInstance inst) {
		synchronized (lock) {
			if (database == null) {
				return;
			}
			database.beginTransaction();
			try {
				int deletedCount = database.delete("table_connections", "id_org=? and " + 
						"id_disp=?", 
						new String[]{String.valueOf(inst.id), 
								String.valueOf(inst.instanceId)});
				if (AppConfig.isTablet(context))
					LogHelper.logDebugIfAllowed(String.format("--- removed " + deletedCount + 
							" old connection from Connections (id_org=%d, id_disp=%d)---",
							inst.id, inst.instanceId));
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}
}
