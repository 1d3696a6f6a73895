/*
 * Holds one news message: its database row id, an OrderKey ident, date, title and content strings,
 * a read flag, a push permission and a validity limit. fromJson builds an unsaved item from a JSON
 * object, and NewsStorage later assigns the row id through setId.
 */
package ru.calbeto.maximaclient.data;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.orders.OrderKey;

public class NewsItem {
	/**
	 * -1 for items from fromJson until NewsStorage.saveNews inserts the row and calls setId.
	 */
	long id;

	OrderKey ident;
	String date;
	String title;
	String content;
	boolean read;
	private final boolean allowPush;
	private final long validUntil;

	public NewsItem(long id, OrderKey ident, String date, String title, String content, boolean read, boolean allowPush, long validUntil) {
		this.id = id;
		this.ident = ident;
		this.date = date;
		this.title = title;
		this.content = content;
		this.read = read;
		this.allowPush = allowPush;
		this.validUntil = validUntil;
	}

	/**
	 * Reads ident, date, title, content, allow_push (1 means true) and valid_until; a missing key
	 * makes the getters throw JSONException. read always starts false.
	 */
	public static NewsItem fromJson(JSONObject o) throws JSONException {
		NewsItem item = new NewsItem(-1,
				OrderKey.parse(o.getJSONObject("ident")),
				o.getString("date"),
				o.getString("title"),
				o.getString("content"),
				false,
				o.getInt("allow_push") == 1, o.getLong("valid_until"));

		return item;
	}

	public OrderKey getIdent() {
		return ident;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public boolean isAllowPush() {
		return allowPush;
	}

	public long getValidUntil() {
		return validUntil;
	}

	public boolean isRead() {
		return read;
	}

	public long getId() {
		return id;
	}
}
