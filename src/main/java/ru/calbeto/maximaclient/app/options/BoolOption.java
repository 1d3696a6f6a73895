/*
 * Models an on/off option that is read from JSON and written back in the same layout with type
 * "bool". It keeps the current value and the default so that resetToDefault can restore it. The
 * JSON constructor reads "param.default" (false when absent) and the required
 * "param.checked_text", then lets a top-level "value" override the current value.
 */
package ru.calbeto.maximaclient.app.options;

import org.json.JSONException;
import org.json.JSONObject;

public class BoolOption extends Option {
    boolean value;
    boolean defaultValue;
    private String checkedText;

    public BoolOption(String aName, String aUname, boolean aValue, String aCheckedText) {
        super(aName, aUname);
        setParams(aValue, aCheckedText);
    }

    public BoolOption(JSONObject json) throws JSONException {
        super(json);
        JSONObject params = json.getJSONObject("param");
        setParams(params.has("default") ? params.getBoolean("default") : false, params.getString("checked_text"));
        // Captures the default before "value" overrides it, so resetToDefault restores the
        // "param.default" value and not the stored one.
        defaultValue = value;
        if (json.has("value")) value = json.getBoolean("value");
    }

    private final void setParams(boolean aValue, String aCheckedText) {
        value = aValue;
        checkedText = aCheckedText;
    }

    public static Option parse(JSONObject json) throws JSONException {
        return new BoolOption(json);
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        super.writeFields(json);

        json.put("type", "bool");
        json.put("value", value);
        JSONObject paramJson = new JSONObject();
        paramJson.put("default", defaultValue);
        paramJson.put("checked_text", checkedText);
        json.put("param", paramJson);
    }

    public void setValue(boolean aValue) {
        value = aValue;
    }

    /**
     * Reports the current value itself, so a checked option counts as changed whatever its default
     * is.
     */
    @Override
    public boolean isChanged() {
        return value;
    }

    @Override
    protected String getValueString() {
        return "true";
    }

    @Override
    public String getDisplayValue() {
        return checkedText;
    }

    @Override
    public void resetToDefault() {
        value = defaultValue;
    }

    public boolean isValue() {
        return value;
    }
}
