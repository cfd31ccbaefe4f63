// Stand-in for the Facebook SDK 3 (com.facebook.Response): the reply of the local stand-in graph
// to a Request, with the request for the next/previous page taken from its "paging" URLs.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {

	public enum PagingDirection {
		NEXT, PREVIOUS
	}

	private final Request request;
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(Request request, GraphObject graphObject, FacebookRequestError error) {
		this.request = request;
		this.graphObject = graphObject;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	/** Null when the reply names no page in that direction. */
	public Request getRequestForPagedResults(PagingDirection direction) {
		if (graphObject == null)
			return null;
		JSONObject paging = graphObject.getInnerJSONObject().optJSONObject("paging");
		String link = paging == null ? null : paging.optString(direction == PagingDirection.NEXT ? "next" : "previous", null);
		if (link == null)
			return null;
		Uri uri = Uri.parse(link);
		Bundle parameters = new Bundle();
		for (String name : uri.getQueryParameterNames()) {
			if (!name.equals("access_token"))
				parameters.putString(name, uri.getQueryParameter(name));
		}
		return new Request(request.getSession(), uri.getPath(), parameters, null);
	}
}
