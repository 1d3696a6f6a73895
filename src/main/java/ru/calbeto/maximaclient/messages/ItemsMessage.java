/*
 * Code 54 message carrying a vector of NewsItem; getItems returns that same vector, not a copy.
 */
package ru.calbeto.maximaclient.messages;

import java.util.Vector;

import ru.calbeto.maximaclient.app.news.NewsItem;

public class ItemsMessage extends Message2 {

    Vector<NewsItem> items;

    public ItemsMessage(Vector<NewsItem> items) {
        super(54);
        this.items = items;
    }

    public Vector<NewsItem> getItems() {
        return items;
    }
}
