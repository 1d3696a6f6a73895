/*
 * Identifies an order by three integers: origin id, destination id and order id. The all-zero
 * EMPTY key means no order. Keys are read from "o:d:id" strings or from JSON with id_o, id_d and
 * id, and written back by toJson and toString. They are compared field by field through matches,
 * which equals and hashCode follow.
 */
package ru.calbeto.maximaclient.app.orders;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.utils.StringUtils;

public class OrderKey {

    /**
     * Shared instance; parse(String) returns a copy of it, so changing the result's public fields
     * leaves EMPTY untouched.
     */
    public static final OrderKey EMPTY = new OrderKey();
    public int originId;
    public int destinationId;
    public int id;

    public OrderKey() {
        originId = 0;
        destinationId = 0;
        id = 0;
    }

    public OrderKey(int origin, int dest, int anId) {
        originId = origin;
        destinationId = dest;
        id = anId;
    }

    /**
     * Accepts exactly three colon-separated parts: "3:7:120" gives origin 3, destination 7 and id
     * 120. Null, empty or any other part count gives a zero key, while a non-numeric part throws
     * NumberFormatException.
     */
    public static OrderKey parse(String str) {
        if (!StringUtils.isEmpty(str)) {
            String[] arr = str.split(":");
            if (arr.length == 3) {
                return new OrderKey(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));
            }
        }

        return EMPTY.copy();
    }

    /**
     * Missing keys stay 0, so an empty object yields a key equal to EMPTY.
     */
    public static OrderKey parse(JSONObject json) throws JSONException {
        OrderKey result = new OrderKey();
        if (json.has("id_o")) result.originId = json.getInt("id_o");
        if (json.has("id_d")) result.destinationId = json.getInt("id_d");
        if (json.has("id")) result.id = json.getInt("id");

        return result;
    }

    /**
     * A null key also counts as empty.
     */
    public static boolean isEmpty(OrderKey key) {
        return key == null || key.matches(EMPTY);
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        result.put("id_o", originId);
        result.put("id_d", destinationId);
        result.put("id", id);

        return result;
    }

    public boolean matches(OrderKey aKey) {
        return (aKey.destinationId == this.destinationId && aKey.originId == this.originId && aKey.id == this.id);
    }

    protected OrderKey copy() {
        return new OrderKey(originId, destinationId, id);
    }

    @Override
    protected Object clone() {
        return copy();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof OrderKey) && ((OrderKey) o).matches(this);
    }

    /**
     * Hashes the same three numbers that equals compares, so equal keys get equal hash codes.
     */
    @Override
    public int hashCode() {
        String str = String.format("%d_%d_%d", originId, destinationId, id);
        return str.hashCode();
    }

    @Override
    public String toString() {
        return String.format("%d:%d:%d", originId, destinationId, id);
    }
}
