/*
 * Base class for line-based "key=value" answers. The constructor scans for an ERROR line and, if
 * none is found, passes the whole body to parseBody for subclasses to read.
 */
package ru.calbeto.maximaclient.http.response;

import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.utils.StringUtils;

public class TextResponse {
	boolean error;

	public boolean isError() {
		return error;
	}

	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}

	public TextResponse(String s) {
		if (!StringUtils.isEmpty(s)) {
			String[] lines = s.split("\n");
			// Lines without "=", or with "=" as the first character, are ignored here.
			for (String line : lines) {
				int i = line.indexOf('=');
				if (i > 0) {
					String key = line.substring(0, i);
					String value = line.substring(i + 1, line.length());
					value = StringUtils.unescapeText(value);
					// The first ERROR key, in any letter case, stores its unescaped value as the
					// message and returns, so parseBody never runs.
					if (key.equalsIgnoreCase("ERROR")) {
						error = true;
						errorMessage = value;
						return;
					}
				}
			}
			// parseBody runs inside this constructor, before subclass field initializers, so an
			// initializer on a subclass field would overwrite what parseBody set.
			parseBody(s);
		}
	}

	public static TextResponse fromObject(Object value) {
		if (!(value instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}

		return new TextResponse(((HttpRequest)value).getData());
	}

	/**
	 * Called only for a non-empty body with no ERROR line.
	 */
	protected void parseBody(String s) {
		// Subclasses parse the body here
	}

}
