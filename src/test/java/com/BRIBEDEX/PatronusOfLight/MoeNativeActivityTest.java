/*
 * Drives the launcher activity through Robolectric by building whatever class the manifest's
 * launch intent names, then checks the latest shown dialog, the "base" preferences flag
 * isFirstStart, the queue of started activities and the recorded process kills. Each test launches
 * first, then clicks or presses back, then idles the main looper so posted work finishes before
 * anything is asserted.
 */
package com.BRIBEDEX.PatronusOfLight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Each job of the entry screen, started as a launcher tap starts it: from the manifest's launch intent. */
@RunWith(RobolectricTestRunner.class)
public class MoeNativeActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private Intent launchIntent() {
		// Returns null when no activity declares MAIN with LAUNCHER, so the assert fails with a
		// message instead of a later NullPointerException.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("the manifest names no launcher activity", intent);
		return intent;
	}

	@SuppressWarnings("unchecked")
	private ActivityController<Activity> controller(Intent intent) throws ClassNotFoundException {
		// The class is loaded by the name in the intent, so these tests follow whatever the
		// manifest declares rather than one fixed activity.
		Class<? extends Activity> named = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The intent is handed to the activity, so its getIntent sees the launch action and
		// categories that the last test varies.
		return (ActivityController<Activity>) Robolectric.buildActivity(named, intent);
	}

	private Activity launch() throws ClassNotFoundException {
		// setup runs create, start, resume and visible, so the activity has shown its dialog or
		// started the game before this returns.
		return controller(launchIntent()).setup().get();
	}

	private AlertDialog agreement() {
		// Robolectric clears the latest dialog between tests, so null here means this test showed
		// none.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("no agreement dialog", dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private SharedPreferences base() {
		return context.getSharedPreferences("base", Context.MODE_PRIVATE);
	}

	private void assertGameStarted(Activity activity) {
		// Taking an intent removes it from the queue, so a second call returns the next one or
		// null.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull("the game did not start", started);
		assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
		// Resolving with flags 0 gives null when no manifest entry matches the started component.
		assertNotNull("the manifest does not declare the game", context.getPackageManager().resolveActivity(started, 0));
	}

	private void assertNothingStoredAndNoGame(Activity activity) {
		// contains is used because getBoolean with a default of true could not tell a missing key
		// from a stored true.
		assertFalse(base().contains("isFirstStart"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void firstStartShowsTheAgreement() throws Exception {
		assertEquals("com.BRIBEDEX.PatronusOfLight", context.getPackageName());
		assertEquals(MoeNativeActivity.class.getName(), launchIntent().getComponent().getClassName());
		Activity activity = launch();

		AlertDialog dialog = agreement();
		assertEquals("隐私协议", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message.startsWith("欢迎使用本游戏\n"));
		assertTrue(message.endsWith("客服邮箱：support@mail.example"));
		assertEquals("同意", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("拒绝", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void agreeStoresTheFlagThenStartsTheGame() throws Exception {
		Activity activity = launch();
		agreement().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs messages the click handler posted, such as the dismiss and the activity start,
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// With the default true, this passes only if false was actually stored.
		assertFalse(base().getBoolean("isFirstStart", true));
		assertGameStarted(activity);
		// Back from the game leaves the app: the entry screen is not left under it.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refuseEndsTheProcessWithNothingStored() throws Exception {
		Activity activity = launch();
		AlertDialog dialog = agreement();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		// Robolectric records the kill for this pid instead of ending the test process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNothingStoredAndNoGame(activity);
	}

	@Test
	public void backClosesTheAgreementAndTheNextLaunchShowsItAgain() throws Exception {
		Activity activity = launch();
		AlertDialog dialog = agreement();
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertNothingStoredAndNoGame(activity);

		// Nothing was stored, so a second launch must run the first-start check again and show a
		// new dialog instance.
		launch();
		assertTrue(ShadowDialog.getLatestDialog() != dialog);
		agreement();
	}

	@Test
	public void returningUserGoesStraightToTheGame() throws Exception {
		// commit writes synchronously, so the flag is in place before the activity reads it.
		base().edit().putBoolean("isFirstStart", false).commit();
		Activity activity = launch();

		assertNull(ShadowDialog.getLatestDialog());
		assertGameStarted(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launcherTapOnARunningTaskFinishesWhileOtherIntentsGoOn() throws Exception {
		ActivityController<Activity> tap = controller(launchIntent());
		// Set before setup so onCreate already sees the activity is not its task's root, as when a
		// launcher tap brings an existing task forward.
		shadowOf(tap.get()).setIsTaskRoot(false);
		Activity activity = tap.setup().get();
		assertTrue(activity.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Not a launcher tap: a MAIN intent without the LAUNCHER category, and a LAUNCHER one with no action.
		Intent main = new Intent(launchIntent()).setAction(Intent.ACTION_MAIN);
		// The copy keeps the launcher category, so it must be removed to build a plain MAIN
		// intent.
		main.removeCategory(Intent.CATEGORY_LAUNCHER);
		for (Intent other : new Intent[] {main, new Intent(launchIntent()).setAction(null)}) {
			// Clears the previous iteration's dialog so agreement checks only the one this launch
			// shows.
			ShadowDialog.reset();
			ActivityController<Activity> controller = controller(other);
			shadowOf(controller.get()).setIsTaskRoot(false);
			assertFalse(controller.setup().get().isFinishing());
			agreement();
		}
	}
}
