/*
 * Flattens support-desk threads into NewsItem entries. Each ticket reply is labelled with the
 * answer string and each user message with the query string, both taken from the app's resources.
 * JsonResponse's constructor calls parseResponse with the payload, and the list is read through
 * getReplies.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.news.NewsItem;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.StringUtils;

public class ServiceDeskRepliesResponse extends JsonResponse {

	Vector<NewsItem> replies;

	public Vector<NewsItem> getReplies() {
		return replies;
	}

	public ServiceDeskRepliesResponse(String s) {
		super(s);
	}

	public static ServiceDeskRepliesResponse fromObject(Object value) {
		if (!(value instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		return new ServiceDeskRepliesResponse(((HttpRequest) value).getData());
	}

	@Override
	protected void parseResponse(JSONObject result)
			throws Exception {
		super.parseResponse(result);
				
		// Always reset, so a missing "replies" key yields an empty list.
		replies=new Vector<NewsItem>();
		if (result.has("replies")) {
			JSONArray jsonReplies=result.getJSONArray("replies");
			for (int i=0;i<jsonReplies.length();i++) {
				JSONObject jsonReplie=jsonReplies.getJSONObject(i);
				// Within one thread, its tickets are added before its own message, so each answer
				// precedes the query it belongs to in the flattened list.
				if (jsonReplie.has("tickets")) {
					JSONArray jsonReplieTickets=jsonReplie.getJSONArray("tickets");
					for (int j=0;j<jsonReplieTickets.length();j++) {
						JSONObject json=jsonReplieTickets.getJSONObject(j);
						// Each ticket needs "id" and "text"; a missing one throws, and
						// JsonResponse marks the response failed.
						replies.add(new NewsItem(
								json.getInt("id"),
								AppApplication.getContext().getString(R.string.service_desk__answer),
								StringUtils.unescapeText(json.getString("text"))
								));
					}
				}
				if (jsonReplie.has("message")) {
					// A thread message without an "id" is stored with id 0.
					int id=0;
					if (jsonReplie.has("id")) {
						id=jsonReplie.getInt("id");
					}
					replies.add(new NewsItem(
							id,
							AppApplication.getContext().getString(R.string.service_desk__query),
							StringUtils.unescapeText(jsonReplie.getString("message"))
							));
				}
			}
		}
	}
}
