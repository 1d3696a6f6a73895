/*
 * Base class for JSON API answers: the constructor parses the body and sets the inherited error
 * fields, then hands the payload to parseResponse. Subclasses override parseResponse and call
 * super first.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.http.ApiResponse;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.utils.logging.LogHelper;

public class JsonResponse extends ApiResponse{
	public String result;
	/**
	 * parseResponse runs inside this constructor, before subclass field initializers. A subclass
	 * field given an initializer would therefore overwrite the value parsed here.
	 */
	public JsonResponse(String responseBodyString) {
		try {
			// Every "#\#" sequence is replaced with "#-#" before the text is parsed as JSON.
			String json = responseBodyString.replace("#\\#", "#-#");
			JSONObject object = new JSONObject(json);
			result = object.has("result") ? object.getString("result") : ""; 
			if (object.has("answer_code"))
				this.errorCode = object.getInt("answer_code");
			if (result.equalsIgnoreCase("ERROR"))
				failed = true;
			if (object.has("answer_code"))
				this.errorCode = object.getInt("answer_code");
			if (result.equalsIgnoreCase("ERROR_CODE"))
				failed = true;
            if (object.has("msg"))
                this.errorMessage = object.getString("msg");
            // When both "msg" and "message" are present, "message" wins because it is assigned
            // last.
            if (object.has("message"))
                this.errorMessage = object.getString("message");
            // A result of ERROR or ERROR_CODE, in any letter case, ends the constructor here, so
            // parseResponse is never called and subclass fields stay at their defaults.
            if (isFailed())
            	return;
			// When a "data" object is present, only that object reaches parseResponse; otherwise
			// the whole top-level object does.
			if (object.has("data"))
				object = object.getJSONObject("data");
			if (object != null) {
				parseResponse(object);
			} else
				throw new NullPointerException("No server answer");
        } catch (Exception exception) {
            // Any exception, including one thrown by a subclass's parseResponse, marks the
            // response failed and stores the exception message as errorMessage.
            LogHelper.logException(exception);
            this.failed = true;
            this.errorMessage = exception.getMessage();
        }
	}
	
	public static JsonResponse fromObject(Object value){
		if (!(value instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		
		return new JsonResponse(((HttpRequest)value).getData());
	}
}
