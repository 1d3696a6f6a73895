/*
 * Parses a server JSON reply into status flags and messages. The String constructor picks the
 * object to read (the "response" child if present, else the root) and hands it to parseResponse.
 * Any exception, from bad JSON or from an error result the server reported, is caught there and
 * marks the response failed, with the exception text as errorMessage. Warning, message and
 * extra-message states are set only on a successful parse.
 */
package ru.calbeto.maximaclient.helpers.http;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.utils.logging.LogHelper;

public class ApiResponse {
    /**
     * Stays 0 unless a nested error object supplies answer_code.
     */
    protected int errorCode;
    protected String action;
    protected boolean failed = false;
    protected boolean parseFailed;
    private boolean extraMessagePresent;
    private String extraMessage;
    /**
     * Warning and showMessage cannot both be set, because parseResponse sets each in a separate
     * branch of one if/else chain.
     */
    boolean warning = false;
    boolean showMessage = false;
    protected String errorMessage;

    public ApiResponse() {
        this.errorMessage = "";
    }

    /**
     * An error result throws, and the constructor turns that throw into the failed state. The
     * nested check reads a "response" child inside the object passed in. A JSONException from that
     * part is only logged, while the Exception thrown for an error result goes past the catch.
     */
    protected void parseResponse(JSONObject obj) throws Exception {
        if (obj.has("result") && obj.getString("result").equalsIgnoreCase("error")) {
            throw new Exception(obj.getString("message"));
        }
        try {
            if (obj.has("response")) {
                JSONObject c = obj.getJSONObject("response");
                if (c != null && c.has("result") && c.getString("result").equalsIgnoreCase("error")) {
                    if (c.has("answer_code")) {
                        this.errorCode = c.getInt("answer_code");
                    }
                    throw new Exception(c.getString("message"));
                }
            }
        } catch (JSONException e) {
            LogHelper.logException(e);
        }
        if (obj.has("result") && obj.getString("result").equalsIgnoreCase("error")) {
            throw new Exception(obj.getString("message"));
        }
        if (obj.has("result") && obj.getString("result").equalsIgnoreCase("warning")) {
            this.warning = true;
            this.errorMessage = obj.getString("message");
        } else if (obj.has("result") && obj.getString("result").equalsIgnoreCase("message")) {
            this.showMessage = true;
            this.errorMessage = obj.getString("message");
        } else if (obj.has("extra_message")) {
            this.extraMessagePresent = true;
            this.extraMessage = obj.getString("extra_message");
        }
        if (obj.has("action")) {
            this.action = obj.getString("action");
        }
    }

    /**
     * Example: {"response":{"result":"warning","message":"X"}} unwraps to the inner object and
     * sets warning with errorMessage "X", and failed stays false. {"result":"error","message":"Y"}
     * sets failed and parseFailed with errorMessage "Y".
     */
    public ApiResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONObject obj = json;
            if (json.has("response")) {
                obj = json.getJSONObject("response");
            }
            if (obj == null) {
                throw new NullPointerException("No server answer");
            }
            parseResponse(obj);
        } catch (Exception e) {
            LogHelper.logException(e);
            this.failed = true;
            this.parseFailed = true;
            this.errorMessage = e.getMessage();
        }
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public final boolean isFailed() {
        return this.failed;
    }

    public final boolean isShowMessage() {
        return this.showMessage;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final boolean isExtraMessagePresent() {
        return this.extraMessagePresent;
    }

    public String getExtraMessage() {
        return this.extraMessage;
    }
}
