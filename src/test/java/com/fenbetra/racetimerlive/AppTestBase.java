/*
 * Base of the app's Robolectric tests, setting up the device side before each test. Before each
 * test it adds an account, starts a RaceTimingServer at the app's socket_url with SAMPLE data, and
 * creates a socketService whose binder every bindService for that intent then receives. This lets
 * activities built in a test share the same service instance the test can inspect. The static
 * helpers run the main looper until a condition holds, move the clock, and find, read or tap list
 * rows by their shown text.
 */
package com.fenbetra.racetimerlive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import racetiming.RaceTimingServer;

/** The host's part, as a phone does it: an account, the stand-in server, the service bound for real. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Account name registered for the app; tests expect it to become the service's userEmail.
	 */
	static final String EMAIL = "rider@example.com";
	Application app;
	RaceTimingServer server;
	socketService service;

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
		// Started at the same socket_url the app connects to.
		server = RaceTimingServer.start(app.getString(R.string.socket_url), RaceTimingServer.SAMPLE);
		service = Robolectric.buildService(socketService.class).create().get();
		Intent intent = new Intent(app, socketService.class);
		// Any bindService for socketService now gets this instance's binder, so activities and
		// tests share one service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, socketService.class), service.onBind(intent));
		// Gives every media source a 250 ms length and no preparation delay, so the sound played
		// on loaderMsgSound can be created here.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
	}

	@After
	public void stopHost() {
		server.stop();
		// The paid flag is reset so one test's purchase state does not carry into the next.
		IabHelper.setPaidForTest(false);
		service.onDestroy();
	}

	/** Runs the main looper in short steps until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		// Waits up to ten seconds of real time; each round runs the main looper's pending work
		// before checking.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The short sleep lets socket threads deliver more messages before the next round.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	static void waitForToast(String text) {
		waitFor("toast " + text, () -> ShadowToast.showedToast(text));
	}

	/** Advances the app's clock, as time passing does for its delayed checks. */
	static void passTime(int seconds) {
		// Advances the looper's clock and runs tasks that come due; a 3-second step, for example,
		// runs any check delayed by up to 3 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static EventList startEventList() {
		EventList events = Robolectric.buildActivity(EventList.class).setup().get();
		// The list is filled by the first newEvents message, so a non-empty list means the service
		// connected.
		waitFor("the event list", () -> !events.eventList.isEmpty());
		return events;
	}

	/** Taps an event, then one of its races, and starts what that opens, as Android does. */
	static RiderList openRace(String event, String race) {
		EventList events = startEventList();
		tapRow((ListView) events.findViewById(R.id.eventList), event);
		waitFor("the races", () -> !events.raceList.isEmpty());
		tapRow((ListView) events.dialog.findViewById(R.id.detailList), race);
		// The race tap must have started RiderList, as it does for a purchased race; that intent,
		// with its extras, builds the new activity.
		RiderList riders = Robolectric.buildActivity(RiderList.class, shadowOf(events).getNextStartedActivity()).setup().get();
		waitFor("the standings", () -> riders.adapter.getCount() > 0);
		return riders;
	}

	/** The texts of a list's rows, each row's texts joined by "|". */
	static java.util.List<String> rows(ListView list) {
		java.util.List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder row = new StringBuilder();
			// Each row view is built fresh through getView and read with its child texts depth
			// first.
			texts(list.getAdapter().getView(i, null, list), row);
			rows.add(row.toString());
		}
		return rows;
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof android.widget.TextView) {
			// For example, a row holding texts A and B gives "A|B".
			out.append(out.length() > 0 ? "|" : "").append(((android.widget.TextView) view).getText());
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				texts(((android.view.ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Lets a drawer finish opening or closing, as drawing frames does. */
	static void settle(DrawerLayout drawer) {
		// Sixty 16 ms frames, about one second, each advancing the drawer's scroll animation.
		for (int i = 0; i < 60; i++) {
			drawer.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** Taps the row of the list whose view shows the text. */
	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (shows(row, text)) {
				// The row's position is passed as both position and id.
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	static boolean shows(View view, String text) {
		StringBuilder texts = new StringBuilder();
		texts(view, texts);
		// The text must equal one whole shown text, not part of one.
		return java.util.Arrays.asList(texts.toString().split("\\|")).contains(text);
	}

	static void assertShown(View view, String text) {
		assertTrue(text + " is not shown", shows(view, text));
	}
}
