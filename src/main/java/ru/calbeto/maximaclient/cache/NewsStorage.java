/*
 * Keeps news items in a separate SQLite database, "db_news", behind one process-wide instance, and
 * each instance method takes the same lock before touching the database. open must get a Context
 * first; until then, or after close, saves and deletes do nothing and reads return empty vectors.
 * saveNews inserts each item into table_news and, in the same transaction, records in
 * table_news_max_idents the highest news id seen for each organisation/dispatcher pair;
 * getMaxIdents reads those back. getNews rebuilds NewsItem objects from the stored rows.
 */
package ru.calbeto.maximaclient.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.data.NewsItem;
import ru.calbeto.utils.logging.LogHelper;

public class NewsStorage {

	/**
	 * Guards helper and database; open, saveNews, deleteNews, close, getNews and getMaxIdents all
	 * synchronize on it.
	 */
	volatile Object lock = new Object();

	NewsDbHelper helper;
	SQLiteDatabase database;

	/**
	 * Creates both news tables on first open; at version 1 onUpgrade does nothing.
	 */
	class NewsDbHelper extends SQLiteOpenHelper {
		public NewsDbHelper(Context context) {
			super(context, "db_news", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
			if (AppConfig.isLogEnabled()) {
				LogHelper.logDebugIfAllowed("--- onCreate database for NewsStorage---");
			}
			paramSQLiteDatabase.execSQL("create table table_news_max_idents (id integer  primary key autoincrement,id_org integer,id_disp integer,id_news_max integer);");
			paramSQLiteDatabase.execSQL("create table table_news (id integer  primary key autoincrement,id_org integer,id_disp integer,id_news integer,date_time text,title text,content text,is_read integer,received_at integer,valid_until integer);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private NewsStorage() {
	}

	private volatile static NewsStorage instance;

	// Фабричный метод
	public final static synchronized NewsStorage getInstance() {
		// Lazy creation inside a static synchronized method, so concurrent first calls still
		// produce a single instance.
		if (instance == null) {
			instance = new NewsStorage();
		}
		return instance;
	}

	public void open(Context context) {
		synchronized (lock) {
			// Repeat calls return at once, so the helper keeps the Context from the first call
			// until close resets it.
			if (helper != null) {
				return;
			}
			helper = new NewsDbHelper(context);
			database = helper.getWritableDatabase();
		}
	}

	public void saveNews(Vector<NewsItem> newsV) {
		synchronized (lock) {
			if (null == database) {
				return;
			}

			// Maps each organisation/dispatcher pair, keyed as an OrderKey with id 0, to the
			// largest news id in this batch.
			HashMap<OrderKey, Integer> maxIdentsMap = new HashMap<>();

			// сохранение новостей в транзакции:
			database.beginTransaction();
			try {
				/* 		  `id_org` integer,
						  `id_disp` integer,
						  `id_news` integer,
						  `date_time` text,
						  `title` text,
						  `content` text,
						  `is_read integer,
						  `received_at` integer,
						  `valid_until` integer,
				*/

				if (null != newsV) {
					// One timestamp is shared by every row of the batch and stored as received_at.
					long currentTimeMillis = System.currentTimeMillis();
					for (NewsItem news : newsV) {
						ContentValues values = new ContentValues();
						OrderKey key = news.getIdent();
						values.put("id_org", key.originId);
						values.put("id_disp", key.destinationId);
						values.put("id_news", key.id);
						values.put("date_time", news.getDate());
						values.put("title", news.getTitle());
						values.put("content", news.getContent());
						values.put("is_read", (news.isRead() ? 1 : 0));
						values.put("received_at", currentTimeMillis);

						// A validUntil of 0 is stored as SQL NULL rather than as 0.
						if (news.getValidUntil() == 0) {
							values.putNull("valid_until");
						} else {
							values.put("valid_until", news.getValidUntil());
						}

						// insertOrThrow throws on failure, which leaves the transaction unmarked,
						// so endTransaction rolls back the whole batch. The returned row id is
						// written back into the item so that deleteNews can find it later.
						long id = database.insertOrThrow("table_news", null, values);
						news.setId(id);

						// Example: items with idents (1,2,5) and (1,2,9) both map to key (1,2,0),
						// whose value ends as 9.
						OrderKey orgDispKey = new OrderKey(key.originId, key.destinationId, 0);
						if (!maxIdentsMap.containsKey(orgDispKey)) {
							maxIdentsMap.put(orgDispKey, key.id);
						} else {
							if (maxIdentsMap.get(orgDispKey) < key.id) {
								maxIdentsMap.put(orgDispKey, key.id);
							} else {
								// ничего не делаем
							}
						}
					}
				}

				// Merges the batch maxima with the stored rows: pairs absent from the table are
				// inserted, pairs whose stored maximum is lower are updated, and pairs whose
				// stored maximum is equal or higher are left alone.
				if ((null != maxIdentsMap) && (maxIdentsMap.size() > 0)) {
					// сохраних max id идентификаторы по организациям - диспетчерским:
					Cursor query = database.query("table_news_max_idents", null, null, null, null, null, null);
					Vector<OrderKey> mustInsert = new Vector<>();
					Vector<OrderKey> mustUpdated = new Vector<>();

					if (null == query) {
						query.close();
						return;
					}
					try {
						boolean tableEmptyOrNew = false;
						// все добавляем:
						if (!query.moveToFirst()) {
							tableEmptyOrNew = true;
							Iterator<OrderKey> iterator = maxIdentsMap.keySet().iterator();
							while (iterator.hasNext()) {
								OrderKey key = iterator.next();
								mustInsert.add(new OrderKey(key.originId, key.destinationId, (maxIdentsMap.get(key)).intValue()));
							}
						}

						if (!tableEmptyOrNew) {
							int id_org_index = query.getColumnIndex("id_org");
							int id_disp_index = query.getColumnIndex("id_disp");
							int id_news_max_index = query.getColumnIndex("id_news_max");
							Set<OrderKey> storedKeys = new HashSet<>();

							do {
								// The key gets id 0 so that it matches the grouping keys in
								// maxIdentsMap.
								OrderKey keyDB = new OrderKey(query.getInt(id_org_index), query.getInt(id_disp_index), 0);
								int maxidentDb = query.getInt(id_news_max_index);
								if (maxIdentsMap.containsKey(keyDB)) {
									storedKeys.add(keyDB);
									// Example: stored 7 and batch 9 gives an update to 9; stored
									// 12 and batch 9 leaves the row unchanged.
									if (query.getInt(id_news_max_index) < maxIdentsMap.get(keyDB)) {
										// нужно обновить
										mustUpdated.add(new OrderKey(keyDB.originId, keyDB.destinationId, maxIdentsMap.get(keyDB)));
									} else {
										// ничего не делаем
									}
								}
							} while (query.moveToNext());

							// нужно добавить
							for (OrderKey key : maxIdentsMap.keySet()) {
								// Pairs seen in the batch but not found in any stored row become
								// inserts.
								if (!storedKeys.contains(key)) {
									mustInsert.add(new OrderKey(key.originId, key.destinationId, maxIdentsMap.get(key)));
								}
							}
						}
					} finally {
						query.close();
					}

					// One ContentValues is reused; each iteration overwrites all three keys before
					// the write.
					ContentValues updateValues = new ContentValues();
					for (OrderKey key : mustUpdated) {
						updateValues.put("id_org", key.originId);
						updateValues.put("id_disp", key.destinationId);
						updateValues.put("id_news_max", key.id);
						// Matches the row by organisation and dispatcher, passed as string
						// arguments.
						int update = database.update("table_news_max_idents", updateValues, "id_org=? and id_disp=?", new String[]{"" + key.originId, "" + key.destinationId});
						if (AppConfig.isLogEnabled()) {
							LogHelper.logInfo("Updates: " + update);
						}
					}

					updateValues.clear();
					for (OrderKey key : mustInsert) {
						updateValues.put("id_org", key.originId);
						updateValues.put("id_disp", key.destinationId);
						updateValues.put("id_news_max", key.id);
						long insert = database.insert("table_news_max_idents", null, updateValues);
						if (AppConfig.isLogEnabled()) {
							LogHelper.logInfo("Added: " + insert);
						}
					}
				}

				// Success is marked only after the news inserts and the max-ident writes, so an
				// exception in either undoes both.
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	public void deleteNews(NewsItem news) {
		synchronized (lock) {
			// Items without a stored row id, such as those built by fromJson with id -1, are
			// ignored.
			if ((database == null) || (null == news) || news.getId() <= 0) {
				return;
			}

			// удаление новости в транзакции:
			database.beginTransaction();
			try {
				database.delete("table_news", "id=?", new String[]{news.getId() + ""});
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}

		}
	}

	/**
	 * Closes and nulls both helper and database, so a later open builds a new helper.
	 */
	public void close() {
		synchronized (lock) {
			if (helper != null) {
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
	 * Loads every row of table_news in table order. allowPush is not stored, so each loaded item
	 * has it false, and read is true only when the stored is_read is 1.
	 */
	public Vector<NewsItem> getNews() {
		Vector<NewsItem> newsV = new Vector<>();

		synchronized (lock) {
			if (database == null) {
				return newsV;
			}
			Cursor cursor = database.query("table_news",
					null, null, null, null, null, null, null);

			if (cursor == null) {
				cursor.close();
				return newsV;
			}

			try {
				if (!cursor.moveToFirst()) {
					// таблица пуста:
					return newsV;
				}
				int id_org_index = cursor.getColumnIndex("id_org");
				int id_disp_index = cursor.getColumnIndex("id_disp");
				int id_news_index = cursor.getColumnIndex("id_news");
				int title_index = cursor.getColumnIndex("title");
				int content_index = cursor.getColumnIndex("content");
				int date_index = cursor.getColumnIndex("date_time");
				int is_read_index = cursor.getColumnIndex("is_read");
				int id_index = cursor.getColumnIndex("id");
				int valid_until_index = cursor.getColumnIndex("valid_until");

				do {

					newsV.add(new NewsItem(cursor.getInt(id_index),
							new OrderKey(
									cursor.getInt(id_org_index), cursor.getInt(id_disp_index), cursor.getInt(id_news_index)),
							cursor.getString(date_index),
							cursor.getString(title_index),
							cursor.getString(content_index),
							cursor.getInt(is_read_index) == 1,
							false,
							cursor.getLong(valid_until_index)));

				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}

		return newsV;
	}

	/**
	 * Returns one OrderKey per stored pair, with the id field holding the largest news id saved
	 * for that pair.
	 */
	public Vector<OrderKey> getMaxIdents() {
		Vector<OrderKey> identsV = new Vector<>();

		synchronized (lock) {
			if (database == null) {
				return identsV;
			}

			Cursor cursor = database.rawQuery("SELECT id_org,id_disp, id_news_max FROM " + "table_news_max_idents", null);

			if (cursor == null) {
				cursor.close();
				return identsV;
			}

			try {
				if (!cursor.moveToFirst()) {
					// таблица пуста:
					return identsV;
				}

				int id_org_index = cursor.getColumnIndex("id_org");
				int id_disp_index = cursor.getColumnIndex("id_disp");
				int id_news_index = cursor.getColumnIndex("id_news_max");

				do {
					identsV.add(new OrderKey(cursor.getInt(id_org_index), cursor.getInt(id_disp_index), cursor.getInt(id_news_index)));
				} while (cursor.moveToNext());

			} finally {
				cursor.close();
			}
		}

		return identsV;

	}
}
