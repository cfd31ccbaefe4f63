package io.kam.app.util;

/**
 * App-wide settings: home style, backend endpoints, localized keys and the bundled channel.
 */
public class Configuration {

	public static final String CHANNEL_STRUCTURE_ENDPOINT = "https://channels-backend.example/api/channels/%d.json?apptoken=APP_TOKEN_PLACEHOLDER";
	public static final String BANNERS_ENDPOINT = "https://channels-backend.example/api/banners.json?apptoken=APP_TOKEN_PLACEHOLDER";
	public static final String GALLERY_ENDPOINT = "https://gallery-api.example/api/photos.json?apptoken=APP_TOKEN_PLACEHOLDER";
	public static final String PHOTO_ACTION_ENDPOINT = "https://gallery-api.example/api/photos/%s/%s.json";
	public static final String UPLOAD_POLICY_ENDPOINT = "https://gallery-api.example/api/upload_policy.json";
	public static final String UPLOAD_ENDPOINT = "https://uploads.example/";
	public static final String PHOTOS_POST_ENDPOINT = "https://gallery-api.example/api/photos.json";
	public static final String SIGN_IN_ENDPOINT = "https://gallery-api.example/api/sign_in.json";
}
