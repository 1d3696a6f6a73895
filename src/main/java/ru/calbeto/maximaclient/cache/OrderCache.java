/*
 * Stores orders in a local SQLite database named "orders_cache" with three tables. orders_info
 * holds each order as JSON plus its key, type and state code. orders_info_cp holds a price list
 * per order key, and orders_info_b holds bonus data per key. One shared instance is built by
 * initialize and read through getInstance, so initialize must run first. Reads of orders_info fill
 * an in-memory list on demand, and each write to orders_info sets that list back to null so the
 * next read reloads it. Writes run inside a transaction while holding the db monitor.
 */
package ru.calbeto.maximaclient.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.orders.Order;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.app.orders.OrderNotifier;
import ru.calbeto.maximaclient.app.pricing.PriceList;
import ru.calbeto.maximaclient.fragments.OrderState;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class OrderCache extends SQLiteOpenHelper {
    /**
     * In-memory copy of every parsable orders_info row, guarded by cacheLock. Null means it is not
     * loaded yet or was cleared by a write. It also stays null when the table has no rows, because
     * the list is only created inside the row loop.
     */
    Vector<Order> cachedOrders = null;
    /**
     * Guards cachedOrders. getFilteredOrders takes the db monitor first and this lock second,
     * while getOrder holds only this lock and releases it before findOrder takes db.
     */
    Object cacheLock = new Object();

    /**
     * Set only by initialize; getInstance returns null until then.
     */
    static volatile OrderCache instance;
    Context context;

    SQLiteDatabase db;

    /**
     * Opening the writable database here creates or upgrades the schema at once, through onCreate
     * or onUpgrade, before any query runs.
     */
    private OrderCache(Context context) {
        super(context, "orders_cache", null, 2);
        this.context = context;
        db = this.getWritableDatabase();
    }

    public static final synchronized OrderCache getInstance() {
        return instance;
    }

    /**
     * Each call replaces the shared instance with a new helper and a new database handle.
     */
    public static void initialize(Context context) {
        instance = new OrderCache(context);
    }

    /**
     * activeOnly true yields only active orders, and false yields only finished ones, never both.
     */
    public Vector<Order> getOrders(boolean activeOnly) {
        return getFilteredOrders(activeOnly, !activeOnly);
    }

    /**
     * Both flags true returns every cached order, and both false returns an empty list. The result
     * is a new Vector on each call but holds the same Order objects as the cache, so changes to
     * them are seen by later callers.
     */
    public Vector<Order> getFilteredOrders(boolean activeOrders, boolean finishedOrders) {
        Vector<Order> orders = new Vector<>();

        if (db == null) {
            return orders;
        }

        synchronized (db) {
            synchronized (cacheLock) {
                if (cachedOrders == null) {
                    // All rows are loaded whatever the flags are; the filtering happens later in
                    // memory against the full cache.
                    Cursor cursor = db.rawQuery("SELECT ident, state, short_description, content, hash, order_type FROM orders_info", null);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            int identColumnId = cursor.getColumnIndex("ident");
                            int stateCodeColumnId = cursor.getColumnIndex("state");
                            int orderTypeColumnId = cursor.getColumnIndex("order_type");
                            int shortDescriptionId = cursor.getColumnIndex("short_description");
                            int contentId = cursor.getColumnIndex("content");
                            int hashId = cursor.getColumnIndex("hash");
                            do {
                                int orderCode = cursor.getInt(stateCodeColumnId);

                                OrderState state = OrderNotifier.fromCode(orderCode);
                                int type = cursor.getInt(orderTypeColumnId);

                                if (cachedOrders == null) {
                                    cachedOrders = new Vector<>();
                                }

                                // The order_type column picks the class to build. Rows with an
                                // unknown type or unreadable JSON come back null and are left out
                                // of the cache.
                                Order order = createOrder(type, cursor.getString(contentId));

                                if (order != null) {
                                    cachedOrders.add(order);
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // The two tests exclude each other, so an order is added at most once even when
                // both flags are set.
                if (cachedOrders != null) {
                    for (Order order : cachedOrders) {
                        if (activeOrders && OrderNotifier.isActive(order)) {
                            orders.add(order);
                        }
                        if (finishedOrders && !OrderNotifier.isActive(order)) {
                            orders.add(order);
                        }
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Type 0 builds an Order and type 1 builds an Order2. Any other type, or JSON that fails to
     * parse, returns null; only the parse failure is logged.
     */
    Order createOrder(int type, String json) {
        switch (type) {
            case 0:
                try {
                    return new Order(new JSONObject(json));
                } catch (JSONException e) {
                    LogHelper.logException(e);
                }
                return null;
            case 1:
                try {
                    return new Order2(new JSONObject(json));
                } catch (JSONException e) {
                    LogHelper.logException(e);
                }
                return null;
        }
        return null;
    }

    /**
     * With the cache loaded, it returns the first order whose key matches. A match that is
     * inactive while activeOnly is set returns null rather than continuing the search. When the
     * cache is null, the lookup goes to the database through findOrder, which leaves the cache
     * unfilled.
     */
    public Order getOrder(OrderKey orderKey, boolean activeOnly) {
        synchronized (cacheLock) {
            if (cachedOrders != null) {
                for (Order order : cachedOrders) {
                    if (order.getIdent().matches(orderKey)) {
                        if (activeOnly && !OrderNotifier.isActive(order)) {
                            return null;
                        }
                        return order;
                    }
                }
                return null;
            }
        }

        return findOrder(activeOnly, orderKey);
    }

    /**
     * Scans the whole table, parsing each stored ident and comparing it with the key. The first
     * matching row decides the result, with the same active-only rule as getOrder.
     */
    private Order findOrder(boolean activeOnly, OrderKey orderKey) {
        synchronized (db) {
            Cursor cursor = db.rawQuery("SELECT ident, state, short_description, content, hash, order_type FROM orders_info", null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int identColumnId = cursor.getColumnIndex("ident");
                    int stateCodeColumnId = cursor.getColumnIndex("state");
                    int shortDescriptionId = cursor.getColumnIndex("order_type");
                    int shortDescription2Id = cursor.getColumnIndex("short_description");
                    int contentId = cursor.getColumnIndex("content");
                    int hashId = cursor.getColumnIndex("hash");
                    do {
                        OrderKey identity = OrderKey.parse(cursor.getString(identColumnId));

                        int orderCode = cursor.getInt(stateCodeColumnId);
                        OrderState state = OrderNotifier.fromCode(orderCode);

                        int type = cursor.getInt(shortDescriptionId);

                        if (identity.matches(orderKey)) {
                            Order order = createOrder(type, cursor.getString(contentId));
                            if (activeOnly && !OrderNotifier.isActive(order)) {
                                return null;
                            }
                            return order;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * A null key returns false without touching the database. The cache is cleared even when no
     * row matched, and true means at least one row with that ident was deleted.
     */
    public final boolean deleteOrder(OrderKey orderKey) {
        int rowCount = 0;
        if (orderKey == null) {
            return false;
        }

        synchronized (db) {
            db.beginTransaction();

            try {
                rowCount = db.delete("orders_info", "ident=?", new String[]{orderKey.toString()});
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }

        synchronized (cacheLock) {
            cachedOrders = null;
            return rowCount > 0;
        }
    }

    /**
     * Replaces the bonus row for a key: rows with that ident are deleted and a new one inserted,
     * and both steps commit together or not at all. insert returns -1 on failure, so only a
     * positive row id counts as success.
     */
    public boolean saveBonusInfo(OrderKey orderKey, int bonuses, double koeff) {
        ContentValues values = new ContentValues();
        long rowId = -1;

        synchronized (db) {
            db.beginTransaction();
            try {
                int rowCount = db.delete("orders_info_b", "ident=?", new String[]{orderKey.toString()});

                values.put("ident", orderKey.toString());
                values.put("used_bonuses", bonuses);
                values.put("koeff", koeff);

                rowId = (int) db.insert("orders_info_b", null, values);
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }
        return rowId > 0;
    }

    /**
     * Same replace-by-ident pattern as saveBonusInfo, but on the price-list table; the hash column
     * is always written as 0.
     */
    public final boolean saveOrderContent(OrderKey orderKey, PriceList priceList) {
        ContentValues values = new ContentValues();
        long rowId = -1;

        synchronized (db) {
            db.beginTransaction();

            try {
                int rowCount = db.delete("orders_info_cp", "ident=?", new String[]{orderKey.toString()});

                values.put("ident", orderKey.toString());
                values.put("content", priceList.toJson());
                values.put("hash", 0L);

                rowId = (int) db.insert("orders_info_cp", null, values);
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }
        return rowId > 0;
    }

    /**
     * A stored order that is finished is never overwritten by one that is not, so an order cannot
     * go back from finished. Only an update is done, so with no existing row nothing is written
     * and false is returned. findOrder takes the db monitor again, which works because Java
     * monitors are reentrant.
     */
    public final boolean updateOrder(Order orderInfo) {
        ContentValues values;
        long rowId = -1;

        synchronized (db) {
            OrderKey orderKey = orderInfo.getIdent();

            Order order = findOrder(false, orderKey);
            if (order != null && order.isFinished() && !orderInfo.isFinished()) {
                return false;
            }

            db.beginTransaction();

            try {
                values = new ContentValues();
                values.put("ident", orderInfo.getIdent().toString());
                values.put("order_type", orderInfo.getPriority());
                values.put("state", OrderNotifier.toCode(orderInfo.getState()));
                values.put("short_description", AddressItem.joinNames(orderInfo.getAddresses()));
                values.put("content", orderInfo.toJsonString());
                values.put("hash", orderInfo.hash);

                // rowId holds the number of rows changed here, not an insert id.
                rowId = db.update("orders_info", values, "ident=?", new String[]{orderInfo.getIdent().toString()});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        synchronized (cacheLock) {
            cachedOrders = null;
            return rowId > 0;
        }
    }

    /**
     * Returns the price list from the first row stored for the key. It returns null for a null
     * key, a missing row, empty content, or content that fails to parse.
     */
    public final PriceList getOrderContent(OrderKey orderKey) {
        if (orderKey == null) {
            return null;
        }

        synchronized (db) {
            Cursor cursor = db.rawQuery("SELECT ident, content, hash FROM orders_info_cp WHERE ident=?", new String[]{orderKey.toString()});
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int identColumnId = cursor.getColumnIndex("ident");
                    int contentId = cursor.getColumnIndex("content");
                    int hashId = cursor.getColumnIndex("hash");

                    OrderKey ident = OrderKey.parse(cursor.getString(identColumnId));

                    String content = cursor.getString(contentId);
                    if (StringUtils.isEmpty(content)) {
                        return null;
                    }
                    try {
                        PriceList priceList = new PriceList(content);
                        return priceList;
                    } catch (JSONException e) {
                        LogHelper.logException(e);
                    }
                    return null;
                }
            } finally {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * The orders_info_cp and orders_info_b tables are left as they are; only orders_info rows are
     * deleted.
     */
    public void clearOrders(boolean finishedOnly) {
        synchronized (db) {
            db.beginTransaction();
            try {
                if (finishedOnly) {
                    // Only rows whose state code is 1, 2, 3 or 4 are removed; rows with any other
                    // code stay.
                    int deletedRows = db.delete("orders_info", "state=? or state=? or state=? or state=?",
                            new String[]{"1", "2", "4", "3"});
                } else {
                    int deletedRows = db.delete("orders_info", null, null);
                }
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }
        synchronized (cacheLock) {
            cachedOrders = null;
        }
    }

    /**
     * Only an existing active order with the same key blocks the insert. A finished one does not
     * block it, and since ident has no unique constraint, the table can then hold two rows for
     * that key. The scans in getOrder and findOrder return whichever of those rows comes first.
     */
    public final boolean insertOrder(Order orderInfo) {
        ContentValues values = new ContentValues();

        Order order = getOrder(orderInfo.getIdent(), true);
        if (order != null) {
            return false;
        }

        long rowId = -1;

        synchronized (db) {
            db.beginTransaction();
            try {
                values.put("ident", orderInfo.getIdent().toString());
                values.put("order_type", orderInfo.getPriority());
                values.put("state", OrderNotifier.toCode(orderInfo.getState()));
                values.put("short_description", AddressItem.joinNames(orderInfo.getAddresses()));
                values.put("content", orderInfo.toJsonString());
                values.put("hash", orderInfo.hash);

                rowId = (int) db.insert("orders_info", null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        synchronized (cacheLock) {
            cachedOrders = null;
        }
        return rowId > 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (AppConfig.isTablet(context)) {
            LogHelper.logDebugIfAllowed("--- onCreate database for OrderInfos---");
        }
        db.execSQL("create table orders_info (id integer  primary key autoincrement,ident text,order_type integer,state integer," +
                "short_description text,content text,hash integer);");
        db.execSQL("create table orders_info_cp (id integer  primary key autoincrement,ident text,content text,hash integer);");
        db.execSQL("create table orders_info_b (id integer  primary key autoincrement,ident text,used_bonuses integer,koeff double);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (AppConfig.isTablet(context)) {
            LogHelper.logDebugIfAllowed("--- onUpgrade database for OrderInfos from: " + oldVersion + " to: " + newVersion + " ---");
        }

        if (oldVersion < 2 && newVersion == 2) {
            db.beginTransaction();

            try {
                db.execSQL("create table orders_info_cp (id integer  primary key autoincrement,ident text,content text,hash integer);");
                db.execSQL("create table orders_info_b (id integer  primary key autoincrement,ident text,used_bonuses integer,koeff double);");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return;
        }
    }
}
