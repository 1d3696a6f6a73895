/*
 * Holds an order's selectable price options plus bonus settings, parsed from JSON and written back
 * to it. Selection is a flag on each PriceValue: selectIndex and clearSelection rewrite every
 * flag, and findIndex locates an entry by its formatted price, its selected flag or its default
 * flag. maxBonusFor caps bonus use by a price.
 */
package ru.calbeto.maximaclient.app.pricing;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.NumberUtils;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class PriceList {

    /**
     * Money value of one bonus point, which bonusValue multiplies by; it stays 0 when the JSON has
     * no "bonuses" object.
     */
    double bonusKoeff;
    int bonusUsed;

    Vector<PriceValue> items;

    public PriceList(String prices) throws JSONException {
        this(new JSONObject(prices));
    }

    public PriceList(Vector<PriceValue> items) {
        this.items = items != null ? items : new Vector<PriceValue>();
    }

    /**
     * Each price entry starts from the PriceValue defaults, and only the keys that are present
     * override them. When "bonuses" exists, a missing "used" becomes 0 and a missing "koeff"
     * becomes 1.
     */
    public PriceList(JSONObject o) throws JSONException {
        items = new Vector<>();
        if (o.has("prices")) {
            JSONArray pricesArray = o.getJSONArray("prices");

            for (int i = 0; i < pricesArray.length(); i++) {
                JSONObject priceObj = pricesArray.getJSONObject(i);
                PriceValue price = new PriceValue();
                if (priceObj.has("value")) {
                    price.value = priceObj.getDouble("value");
                }
                if (priceObj.has("wait")) {
                    price.waitSeconds = priceObj.getInt("wait");
                }
                if (priceObj.has("default")) {
                    price.defaultChoice = priceObj.getBoolean("default");
                }
                if (priceObj.has("selected")) {
                    price.selected = priceObj.getBoolean("selected");
                }
                items.add(price);
            }
        }
        if (o.has("bonuses")) {

            JSONObject bonuses = o.getJSONObject("bonuses");
            if (bonuses.has("used")) {
                bonusUsed = bonuses.getInt("used");
            } else {
                bonusUsed = 0;
            }

            if (bonuses.has("koeff")) {
                bonusKoeff = bonuses.getDouble("koeff");
            } else {
                bonusKoeff = 1;
            }
        }
    }

    /**
     * Returns bonusUsed when the full value of those points fits in the price; otherwise it
     * returns the number of points whose value fits, truncated, and a zero coefficient divides by
     * 1 instead. Example with used 100 and koeff 0.5: value 80 gives 50 <= 80, so 100; value 30
     * gives 30 / 0.5 = 60.
     */
    public int maxBonusFor(double value) {
        return bonusValue(bonusUsed) <= value ? bonusUsed : (int) (value / (NumberUtils.isZero(bonusKoeff) ? 1.0 : bonusKoeff));
    }

    /**
     * Lookup order: a case-insensitive match of the formatted price, then the first selected
     * entry, then the default entry, and otherwise -1.
     */
    public int findIndex(String price) {

        if (!StringUtils.isEmpty(price)) {
            for (int i = 0; i < items.size(); i++) {
                if (price.equalsIgnoreCase(items.elementAt(i).format())) {
                    return i;
                }
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i).selected) {
                return i;
            }
        }
        return getDefaultIndex();
    }

    public String toJson() {
        try {
            JSONObject obj = new JSONObject();
            JSONArray priceListJson = new JSONArray();
            for (PriceValue item : items) {
                JSONObject priceObj = new JSONObject();
                // The value is written as its formatted string; org.json's getDouble parses such
                // strings when the list is read back.
                priceObj.put("value", item.format());
                priceObj.put("wait", item.waitSeconds);
                if (item.defaultChoice) {
                    priceObj.put("default", true);
                }
                if (item.selected) {
                    priceObj.put("selected", true);
                }
                priceListJson.put(priceObj);
            }
            obj.put("prices", priceListJson);
            // Bonuses are left out when none are used, so a list rebuilt from this JSON has
            // bonusKoeff 0.
            if (bonusUsed > 0) {
                JSONObject bonusesJson = new JSONObject();
                bonusesJson.put("used", bonusUsed);
                bonusesJson.put("koeff", bonusKoeff);
                obj.put("bonuses", bonusesJson);
            }
            return obj.toString();
        } catch (JSONException e) {
            LogHelper.logThrowable(e);
        }
        return "";

    }

    /**
     * Marks only the entry at index as selected; an index outside 0..size-1 clears every
     * selection, which clearSelection relies on.
     */
    public void selectIndex(int index) {
        for (int i = 0; i < items.size(); i++) {
            items.elementAt(i).selected = i == index;
        }

    }

    public void setBonuses(int used, double koeff) {
        bonusUsed = used;
        bonusKoeff = koeff;
    }

    public boolean hasBonuses() {
        return bonusUsed > 0;
    }

    public double bonusValue(int used) {
        return used * bonusKoeff;
    }

    public PriceValue getSelected() {
        for (PriceValue priceValue : items) {
            if (priceValue.selected) {
                return priceValue;
            }
        }
        return null;
    }

    public PriceValue getDefault() {
        for (PriceValue priceValue : items) {
            if (priceValue.defaultChoice) {
                return priceValue;
            }
        }
        return null;
    }

    public Vector<PriceValue> getItems() {
        return items == null ? new Vector<PriceValue>() : items;
    }

    public void clearSelection() {
        selectIndex(-1);
    }

    /**
     * True when the first selected entry is not the default one; false when nothing is selected.
     */
    public boolean isPaidSelected() {
        for (PriceValue priceValue : items) {
            if (priceValue.selected) {
                return !priceValue.defaultChoice;
            }
        }
        return false;
    }

    public int getDefaultIndex() {
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i).defaultChoice) {
                return i;
            }
        }
        return -1;
    }

}
