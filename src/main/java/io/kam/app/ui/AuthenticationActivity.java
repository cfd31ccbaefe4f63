/*
 * Activity contract for registering a Facebook sign-in listener, plus the sign-in request code.
 */
package io.kam.app.ui;

public interface AuthenticationActivity {
    static final int FACEBOOK_LOGIN_REQUEST = 0x1000;

    public void setOnFacebookAuthenticatedListener(OnFacebookAuthenticatedListener listener);
}
