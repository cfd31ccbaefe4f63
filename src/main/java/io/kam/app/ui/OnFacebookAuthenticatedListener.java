/*
 * Callback for forwarding an authentication result with its request code and data.
 */
package io.kam.app.ui;

import android.content.Intent;

public interface OnFacebookAuthenticatedListener {
	public void didAuthenticate(int requestCode, Intent data);
}
