// Stand-in for the Facebook SDK 3 (com.facebook.model.GraphObject): a JSON object of the local
// stand-in graph. Factory.create wraps a JSONObject in one implementation that also serves as a
// GraphUser.
package com.facebook.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface GraphObject {

	/** The property's value; a nested object comes back as a GraphObject, a JSON null as null. */
	Object getProperty(String propertyName);

	/** The array property's objects as graphObjectClass; null when the property is missing. */
	<T extends GraphObject> List<T> getPropertyAsList(String propertyName, Class<T> graphObjectClass);

	<T extends GraphObject> T cast(Class<T> graphObjectClass);

	JSONObject getInnerJSONObject();

	final class Factory {

		private Factory() {
		}

		public static GraphObject create(JSONObject json) {
			return new JSONGraphObject(json);
		}

		private static class JSONGraphObject implements GraphUser {
			private final JSONObject json;

			JSONGraphObject(JSONObject json) {
				this.json = json;
			}

			@Override
			public Object getProperty(String propertyName) {
				Object value = json.opt(propertyName);
				if (value == JSONObject.NULL)
					return null;
				if (value instanceof JSONObject)
					return new JSONGraphObject((JSONObject) value);
				return value;
			}

			@Override
			public <T extends GraphObject> List<T> getPropertyAsList(String propertyName, Class<T> graphObjectClass) {
				JSONArray array = json.optJSONArray(propertyName);
				if (array == null)
					return null;
				List<T> list = new ArrayList<T>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.optJSONObject(i);
					list.add(item == null ? null : graphObjectClass.cast(new JSONGraphObject(item)));
				}
				return list;
			}

			@Override
			public <T extends GraphObject> T cast(Class<T> graphObjectClass) {
				return graphObjectClass.cast(this);
			}

			@Override
			public JSONObject getInnerJSONObject() {
				return json;
			}

			@Override
			public String getId() {
				return json.optString("id", null);
			}

			@Override
			public String getName() {
				return json.optString("name", null);
			}

			@Override
			public String getFirstName() {
				return json.optString("first_name", null);
			}

			@Override
			public String getLastName() {
				return json.optString("last_name", null);
			}
		}
	}
}
