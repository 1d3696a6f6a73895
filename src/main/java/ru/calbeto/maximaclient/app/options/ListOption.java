/*
 * Models an option that selects one of several id/name items, read from JSON and written back in
 * the same layout with type "list". The selection is stored as an item id in selectedIndex.
 * isChanged compares it with defaultIndex, and getDisplayValue resolves it to a name. A negative
 * selection counts as unchanged and is left out of the written JSON.
 */
package ru.calbeto.maximaclient.app.options;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.OptionItem;

public class ListOption extends Option {
    public int selectedIndex;
    public Vector<OptionItem> items;
    /**
     * Stays 0 when the JSON has no "param.default".
     */
    protected int defaultIndex;

    public ListOption(String aName, String aUname, int aDefaultIndex, Vector<OptionItem> aItems) {
        super(aName, aUname);
        items = aItems;
        defaultIndex = aDefaultIndex;
        selectedIndex = defaultIndex;
    }

    public ListOption(JSONObject json) throws JSONException {
        super(json);
        items = new Vector<OptionItem>();
        // Without "param" the item list stays empty, and defaultIndex and selectedIndex stay 0
        // unless "value" is given.
        if (json.has("param")) {
            JSONObject paramJson = json.getJSONObject("param");
            if (paramJson.has("default")) defaultIndex = paramJson.getInt("default");
            selectedIndex = defaultIndex;

            if (paramJson.has("items")) {
                JSONArray itemsJson = paramJson.getJSONArray("items");
                for (int i = 0; i < itemsJson.length(); ++i) {
                    JSONObject child = itemsJson.getJSONObject(i);

                    items.add(new OptionItem(child.getInt("id"), child.getString("name"), ""));
                }
            } else {
                // A "param" with no "items" gets a single placeholder item with id 0, so a
                // selection of 0 still resolves to a display name.
                items.add(new OptionItem(0, "-", ""));
            }
        }
        if (json.has("value")) selectedIndex = json.getInt("value");
    }

    public static Option parse(JSONObject json) throws JSONException {
        return new ListOption(json);
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        super.writeFields(json);

        json.put("type", "list");
        // A negative selection is not written, so parsing the output leaves selectedIndex at the
        // default, because "param" is always present.
        if (selectedIndex >= 0) json.put("value", selectedIndex);
        JSONObject paramJson = new JSONObject();
        paramJson.put("default", defaultIndex);
        JSONArray itemsJson = new JSONArray();
        for (OptionItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("id", item.getId());
            itemJson.put("name", item.getName());
            itemsJson.put(itemJson);
        }
        paramJson.put("items", itemsJson);
        json.put("param", paramJson);
    }

    @Override
    public boolean isChanged() {
        return selectedIndex >= 0 && selectedIndex != defaultIndex;
    }

    @Override
    protected String getValueString() {
        return "" + selectedIndex;
    }

    @Override
    public String getDisplayValue() {
        // Matches by item id, not by position. With items {5:"A", 9:"B"} and selectedIndex 9 it
        // returns "B"; when no item matches it returns an empty string.
        for (int i = 0; i < items.size(); ++i) {
            if (items.elementAt(i).getId() == selectedIndex) {
                return items.elementAt(i).getName();
            }
        }

        return "";
    }

    @Override
    public void resetToDefault() {
        selectedIndex = defaultIndex;
    }

}
