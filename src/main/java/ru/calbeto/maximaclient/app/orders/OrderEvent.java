/*
 * Describes a change reported for one order: old and new state codes, key and hash, an optional
 * parsed order and crew, a queue position, and an optional service price message. parse reads
 * these from JSON and builds the event through the full constructor, which takes the key from the
 * order. It then attaches crew and service data.
 */
package ru.calbeto.maximaclient.app.orders;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.CarInfo;

public class OrderEvent {
    public int oldState;
    public int newState;
    public OrderKey key;
    public Order2 order;
    public boolean hasExtra;
    public CarInfo crew;
    public long hash;
    boolean removed;
    public boolean orderChanged;

    public boolean hasService;
    public String serviceMessage;
    public int serviceOperationId;
    /**
     * Empty string when the JSON has no "queue_position".
     */
    String queuePosition;

    /**
     * The key is taken from o; when o is null the key is null.
     */
    public OrderEvent(long aHash, Order2 o, boolean orderChanged, int oldState, int newState, boolean removed, boolean hasExtra, String position) {
        this(o != null ? o.getIdent() : null, aHash);
        this.orderChanged = orderChanged;
        this.oldState = oldState;
        this.newState = newState;
        this.removed = removed;
        this.hasExtra = hasExtra;
        order = o;
        queuePosition = position;
    }

    /**
     * Sets only the key and hash; all other fields keep Java defaults (false, 0 or null).
     */
    public OrderEvent(OrderKey aKey, long aHash) {
        key = aKey;
        hash = aHash;
    }

    public boolean isRemoved() {
        return removed;
    }

    public static OrderEvent parse(JSONObject json) throws JSONException {
        // "id" is required; the value itself is not used
        json.getInt("id");
        boolean removed = json.has("is_removed") ? json.getBoolean("is_removed") : false;
        long hash = json.has("hash") ? json.getLong("hash") : 0L;
        // "is_changed_order", "old_state" and "new_state" are required and throw JSONException
        // when missing. "is_changed_order" becomes orderChanged.
        boolean isOrderOnFront = json.getBoolean("is_changed_order");
        int oldState = json.getInt("old_state");
        int newState = json.getInt("new_state");
        boolean hasExtra = json.has("has_extra") && json.getBoolean("has_extra");

        // Without "order", both the event's order and, through the constructor, its key are null.
        Order2 order = null;
        if (json.has("order")) {
            order = Order2.fromJson(json.getJSONObject("order"));
        }
        CarInfo crew = null;
        // Crew info is parsed only when "has_extra" is true; otherwise crew stays null even if
        // "crew_info" is present.
        if (hasExtra && json.has("crew_info")) {
            crew = CarInfo.fromJson(json.getJSONObject("crew_info"));
        }
        String queuePosition = json.has("queue_position") ?
                json.getString("queue_position") : "";
        OrderEvent result = new OrderEvent(hash, order, isOrderOnFront, oldState, newState, removed, hasExtra, queuePosition);
        result.crew = crew;

        // Service data is read only when AppConfig.isSupported() is true. hasService is set as
        // soon as "service" exists, while the message and operation id stay null and 0 unless
        // "custom_price" carries them.
        if (AppConfig.isSupported() && json.has("service")) {
            result.hasService = true;
            json = json.getJSONObject("service");
            if (json.has("custom_price")) {
                json = json.getJSONObject("custom_price");
                if (json.has("msg")) result.serviceMessage = json.getString("msg");
                if (json.has("id_operation")) result.serviceOperationId = json.getInt("id_operation");
            }
        }

        return result;
    }

}
