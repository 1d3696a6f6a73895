/*
 * Callbacks a feedback view implements: reset, open an ad destination with a parameter, show an
 * order's rating with its scored items, and build an Order2.
 */
package ru.calbeto.maximaclient.app.feedback;

import java.util.List;

import ru.calbeto.maximaclient.app.AdDestination;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.orders.OrderKey;

public interface FeedbackView {

    void reset();

    void openDestination(AdDestination ad, String param);

    void showRating(OrderKey key, float rating, List<ScoredItem> items);

    Order2 createDetails();
}
