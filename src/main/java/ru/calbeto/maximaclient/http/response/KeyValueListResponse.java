/*
 * Parses a line-based "number=text" body into TitledOption items. TextResponse's constructor first
 * rejects bodies that contain an ERROR line, then calls parseBody.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Vector;

import ru.calbeto.maximaclient.app.option.TitledOption;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.utils.StringUtils;

public class KeyValueListResponse extends TextResponse {
	public Vector<TitledOption> items;

	public KeyValueListResponse(String s) {
		super(s);
	}

	public static KeyValueListResponse fromObject(Object value) {
		if (!(value instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		return new KeyValueListResponse(((HttpRequest)value).getData());
	}

	@Override
	protected void parseBody(String s) {
				
		super.parseBody(s);
		// items stays null when TextResponse finds the body empty or reports an error, because
		// parseBody is not called in those cases.
		items=new Vector<TitledOption>();
		
		if (!StringUtils.isEmpty(s)) {
			String[] lines=s.split("\n");
			for (String line:lines) {
				int i=line.indexOf('=');
				if (i>0) {
					String key=line.substring(0,i);
					String value=line.substring(i+1,line.length());
					// The line is split at the first "=", so the value may itself contain "="; for
					// example "5=a=b" gives option 5 with text "a=b". A non-numeric key makes
					// Integer.parseInt throw, and nothing in this constructor chain catches it.
					items.add(new TitledOption(Integer.parseInt(key),StringUtils.unescapeValue(value)));
				}				
			}
		}
	}	

}
