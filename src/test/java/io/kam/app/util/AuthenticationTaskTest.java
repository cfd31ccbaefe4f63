package io.kam.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.facebook.LoginActivity;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.facebook.FriendPickerFragment;
import io.kam.app.facebook.FriendsPickerActivity;
import io.kam.app.model.Friend;
import io.kam.app.ui.OnFacebookAuthenticatedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

/** Signing in from the friend picker: the stand-in sign-in screen, the graph and the backend. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTaskTest {

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	@Before
	public void signOut() {
		ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
		AuthenticationTask.clearSession(RuntimeEnvironment.getApplication());
	}

	@Test
	public void signingInFillsFriendsAndKeepsTheUser() throws Exception {
		FriendsPickerActivity picker = openPicker();
		signIn(picker);
		waitFor(() -> AuthenticationTask.isAuthenticated());

		assertEquals("100001", AuthenticationTask.facebookUserId);
		assertEquals("[100002, 100003]", friendIds().toString());
		assertEquals(2, ((ListView) picker.findViewById(R.id.friendsListView)).getAdapter().getCount());
		assertFalse(picker.isFinishing());

		// A new run restores the signed-in user; signing out forgets it.
		AuthenticationTask.facebookUserId = null;
		AuthenticationTask.restoreSession(picker);
		assertEquals("100001", AuthenticationTask.facebookUserId);
		AuthenticationTask.clearSession(picker);
		AuthenticationTask.restoreSession(picker);
		assertFalse(AuthenticationTask.isAuthenticated());
	}

	@Test
	public void refusedBackendSignInClosesThePicker() throws Exception {
		FriendsPickerActivity picker = openPicker();
		// Once the friends are in, the backend restarts and forgets the graph's tokens.
		picker.setOnFacebookAuthenticatedListener(new OnFacebookAuthenticatedListener() {
			@Override
			public void didAuthenticate(int requestCode, Intent data) {
				StandInServer.stop();
				StandInServer.start();
			}
		});
		signIn(picker);
		waitFor(() -> picker.isFinishing());

		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertEquals(picker.getString(R.string.at919), ShadowToast.getTextOfLatestToast());
		assertFalse(AuthenticationTask.isAuthenticated());
		assertEquals(2, friendIds().size());
	}

	private FriendsPickerActivity openPicker() {
		Intent intent = new Intent(Intent.ACTION_VIEW, FriendsPickerActivity.FRIEND_PICKER,
				RuntimeEnvironment.getApplication(), FriendsPickerActivity.class);
		return Robolectric.buildActivity(FriendsPickerActivity.class, intent).setup().get();
	}

	/** Accepts the picker's sign-in prompt, signs in on the stand-in screen and hands its result back. */
	private void signIn(FriendsPickerActivity picker) throws Exception {
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(FriendPickerFragment.FRIEND_TAG_LOGIN_REQUEST, started.requestCode);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof Button && "Sign in".equals(((Button) child).getText().toString()))
				child.performClick();
		}
		waitFor(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
	}

	private static List<String> friendIds() {
		List<String> ids = new ArrayList<String>();
		for (Friend friend : new Select().from(Friend.class).orderBy("remote_id ASC").<Friend>execute())
			ids.add(friend.id);
		return ids;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int tries = 0; !condition.call(); tries++) {
			assertTrue("timed out", tries < 1000);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
