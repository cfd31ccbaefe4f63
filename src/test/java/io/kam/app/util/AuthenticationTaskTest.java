/*
 * Exercises sign-in through the friend picker and the side menu against StandInServer, covering
 * the Facebook login screen, the graph and the backend. The server starts once per class, and
 * before each test the database is opened for that test's application and the session is cleared,
 * so each test begins signed out. signIn accepts the picker's prompt and hands back the result of
 * login(), which presses the login screen's Sign in button. Two tests restart the server mid-flow
 * so the backend forgets tokens it issued, making later backend calls fail.
 */
package io.kam.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.android.volley.RequestQueue;
import com.facebook.LoginActivity;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.facebook.FriendPickerFragment;
import io.kam.app.facebook.FriendsPickerActivity;
import io.kam.app.model.Friend;
import io.kam.app.ui.MainActivity;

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
import org.robolectric.shadows.ShadowDialog;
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
		// Robolectric gives each test a new application, so the database is re-initialized for it.
		ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
		AuthenticationTask.clearSession(RuntimeEnvironment.getApplication());
	}

	@Test
	public void signingInFromThePickerFillsFriendsAndTheSideMenu() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.side_menu);
		FriendsPickerActivity picker = openPicker();
		signIn(picker);
		// Friends are stored after asynchronous replies, so the test polls the table instead of
		// checking right after signIn.
		waitFor(() -> friendIds().size() == 2);

		assertEquals("100001", AuthenticationTask.facebookUserId);
		assertEquals("[100002, 100003]", friendIds().toString());
		assertEquals(2, ((ListView) picker.findViewById(R.id.friendsListView)).getAdapter().getCount());
		assertFalse(picker.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The side menu was told of its new rows: preview, then sign out, which signs out.
		assertEquals(5, menu.getCount());
		assertEquals(main.getString(R.string.ui_menu_preview), ((TextView) menu.getAdapter().getView(3, null, menu)).getText().toString());
		// Clearing the static id and calling restoreSession shows the id comes back from the
		// stored session, not from memory.
		AuthenticationTask.facebookUserId = null;
		AuthenticationTask.restoreSession(picker);
		assertEquals("100001", AuthenticationTask.facebookUserId);
		// Position 4 is the sign-out row; afterwards the menu shrinks to 4 rows and restoreSession
		// finds nothing to restore.
		menu.performItemClick(null, 4, 0);
		assertEquals(4, menu.getCount());
		AuthenticationTask.restoreSession(picker);
		assertFalse(AuthenticationTask.isAuthenticated());
	}

	@Test
	public void failedFriendsRequestLeavesTheSideMenuSignInDone() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Once signed in, the backend restarts and forgets the graph's tokens, so the friends request fails.
		main.setOnFacebookAuthenticatedListener((requestCode, data) -> {
			StandInServer.stop();
			StandInServer.start();
		});
		((ListView) main.findViewById(R.id.side_menu)).performItemClick(null, 3, 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, login(started));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Sign-in still completes and the dialog closes even though no friends could be stored.
		waitFor(() -> AuthenticationTask.isAuthenticated());
		assertFalse(dialog.isShowing());
		assertEquals(0, friendIds().size());
	}

	@Test
	public void refusedBackendSignInClosesThePicker() throws Exception {
		FriendsPickerActivity picker = openPicker();
		// The sign-in waits in a stopped queue while the backend restarts and forgets the graph's tokens.
		RequestQueue queue = MainActivity.getRequestQueue(picker);
		queue.stop();
		signIn(picker);
		// cancelAll with a filter that returns false cancels nothing; it is used only to look
		// through the queued requests for one aimed at SIGN_IN_ENDPOINT, and the one-element array
		// lets the lambda record the match.
		waitFor(() -> {
			boolean[] queued = {false};
			queue.cancelAll(request -> {
				queued[0] |= Configuration.SIGN_IN_ENDPOINT.equals(request.getUrl());
				return false;
			});
			return queued[0];
		});
		StandInServer.stop();
		StandInServer.start();
		queue.start();
		// The refused backend sign-in makes the picker finish itself with RESULT_CANCELED and the
		// at919 string as its toast.
		waitFor(() -> picker.isFinishing());

		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertEquals(picker.getString(R.string.at919), ShadowToast.getTextOfLatestToast());
		assertFalse(AuthenticationTask.isAuthenticated());
		assertEquals(0, friendIds().size());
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
		// Checks the login screen was started with the friend picker fragment's request code, the
		// code under which its result is delivered back below.
		assertEquals(FriendPickerFragment.FRIEND_TAG_LOGIN_REQUEST, started.requestCode);

		shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, login(started.intent));
	}

	/** Signs in as the test user on the stand-in sign-in screen; returns its result. */
	private static Intent login(Intent started) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
		// The login screen's first content child holds its buttons; the one labelled Sign in is
		// clicked.
		ViewGroup layout = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof Button && "Sign in".equals(((Button) child).getText().toString()))
				child.performClick();
		}
		waitFor(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		return shadowOf(login).getResultIntent();
	}

	private static List<String> friendIds() {
		List<String> ids = new ArrayList<String>();
		// Ordered by remote_id so the list compares as a fixed string.
		for (Friend friend : new Select().from(Friend.class).orderBy("remote_id ASC").<Friend>execute())
			ids.add(friend.id);
		return ids;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 1000 polls of about 20 ms each plus looper idling, roughly 20 seconds.
		for (int tries = 0; !condition.call(); tries++) {
			assertTrue("timed out", tries < 1000);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
