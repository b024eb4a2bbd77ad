/*
 * Checks the splash screen, the event list, its drawer and race dialog, pushed changes, and losing
 * and regaining the connection, against the server's SAMPLE data. Each test builds its activities,
 * waits for the service's messages to arrive, and then asserts on fields or shown rows. Connection
 * tests switch the shadowed active network off and on, or stop and restart the server, and move
 * the clock so the service's delayed checks run.
 */
package com.fenbetra.racetimerlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class EventListTest extends AppTestBase {

	@Test
	public void splashOpensTheEventListAfterItsTime() {
		// No tap here, so only the three-second splash time can open the event list.
		splashScreen splash = Robolectric.buildActivity(splashScreen.class).setup().get();
		waitFor("the event list to start", () -> shadowOf(splash).peekNextStartedActivity() != null);
		assertTrue(splash.isFinishing());
		assertEquals(EventList.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tapOnSplashOpensTheEventListAtOnce() {
		splashScreen splash = Robolectric.buildActivity(splashScreen.class).setup().get();
		long start = System.currentTimeMillis();
		// A single down event is enough to wake the splash thread.
		splash.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor("the event list to start", () -> shadowOf(splash).peekNextStartedActivity() != null);
		assertTrue(splash.isFinishing());
		// Well under the three-second wait, so the tap, not the timeout, opened the list.
		assertTrue(System.currentTimeMillis() - start < 2000);
		assertEquals(EventList.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eventListShowsTheLiveEvents() {
		EventList events = startEventList();
		ListView list = (ListView) events.findViewById(R.id.eventList);
		// SAMPLE has two live events, in this order.
		assertEquals(2, list.getAdapter().getCount());
		assertShown(list.getAdapter().getView(0, null, list), "Mountain Mayhem");
		assertShown(list.getAdapter().getView(1, null, list), "Creek Bottom Enduro");
		// userEmail comes from the account added in the base setup.
		assertEquals(EMAIL, service.userEmail);
	}

	@Test
	public void drawerChoosesEachList() {
		EventList events = startEventList();
		events.mDrawerLayout.openDrawer(events.mDrawerList);
		// The drawer must finish opening for onDrawerOpened to set the title.
		settle(events.mDrawerLayout);
		assertEquals("Events", events.getActionBar().getTitle());

		// The tap closes the drawer; settling lets the close finish so onDrawerClosed sets the
		// title to the chosen list's name.
		tapRow(events.mDrawerList, "Last Week");
		settle(events.mDrawerLayout);
		waitFor("last week's events", () -> events.eventList.size() == 1 && events.eventList.get(0).get("eName").equals("Pine Ridge Classic"));
		assertEquals("Last Week", events.getActionBar().getTitle());
		// "n/a" is shown as nothing
		assertEquals("", events.eventList.get(0).get("eventCountry"));

		tapRow(events.mDrawerList, "Two Weeks Ago");
		// The server answers this list with noEvents, which empties the list and shows this toast.
		waitForToast("There are no events in this list.");
		assertTrue(events.eventList.isEmpty());

		tapRow(events.mDrawerList, "Upcoming");
		waitFor("upcoming events", () -> events.eventList.size() == 1 && events.eventList.get(0).get("eName").equals("Winter Scramble"));
		// Upcoming is row 3, so listPos is 3 + 1.
		assertEquals(4, service.listPos);
	}

	@Test
	public void tappingAnEventShowsItsRacesAndCloseClosesIt() {
		EventList events = startEventList();
		tapRow((ListView) events.findViewById(R.id.eventList), "Mountain Mayhem");
		// The dialog opens at once; the races arrive after it.
		assertTrue(events.dialog.isShowing());
		waitFor("the races", () -> events.raceList.size() == 2);
		ListView races = (ListView) events.dialog.findViewById(R.id.detailList);
		assertShown(races.getAdapter().getView(0, null, races), "Pro Hare Scramble");
		assertShown(races.getAdapter().getView(0, null, races), "Hare Scramble");
		assertShown(races.getAdapter().getView(1, null, races), "Enduro");
		assertShown(races.getAdapter().getView(1, null, races), "40 miles");
		// Mountain Mayhem's first race is purchased, so the label changes and the loader is
		// hidden.
		assertShown(events.dialog.findViewById(R.id.txtDgRiderPurchase), "Purchased");
		assertEquals(android.view.View.GONE, events.rLoader.getVisibility());

		events.dialog.findViewById(R.id.btnDgClose).performClick();
		assertFalse(events.dialog.isShowing());

		tapRow((ListView) events.findViewById(R.id.eventList), "Creek Bottom Enduro");
		waitFor("the other event's races", () -> events.raceList.size() == 1);
		// The label is reset on each event tap and stays so because this event's race is not
		// purchased.
		assertShown(events.dialog.findViewById(R.id.txtDgRiderPurchase), "To be purchased");
	}

	@Test
	public void pushedChangesReachTheEventList() {
		EventList events = startEventList();
		tapRow((ListView) events.findViewById(R.id.eventList), "Creek Bottom Enduro");
		waitFor("the races", () -> events.raceList.size() == 1);

		// Emptied locally so only a new list sent after the push can refill it.
		events.raceList.clear();
		server.push("message", java.util.Collections.singletonMap("requestType", "raceChange"));
		waitFor("the races again", () -> events.raceList.size() == 1);

		events.eventList.clear();
		// Same for events: the refill proves eventChange led to a new list.
		server.push("message", java.util.Collections.singletonMap("requestType", "eventChange"));
		waitFor("the events again", () -> events.eventList.size() == 2);

		server.push("showMessage.1", "Race 2 starts in 10 minutes");
		waitForToast("Race 2 starts in 10 minutes");

		server.push("freeWeekend", "free");
		// This push shows messageDialog, whose close button only dismisses it.
		waitFor("the free weekend dialog", () -> events.messageDialog.isShowing());
		events.messageDialog.findViewById(R.id.btnDgClose2).performClick();
		assertFalse(events.messageDialog.isShowing());
	}

	@Test
	public void noInternetAtStartIsSaidAndLookedAtAgain() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// With no active network the service reports it and EventList marks itself disconnected.
		shadowOf(cm).setActiveNetworkInfo(null);
		EventList events = Robolectric.buildActivity(EventList.class).setup().get();
		waitForToast("You have no internet connection.");
		assertTrue(events.disconnected);
		// taps on events are ignored while disconnected
		events.eventList.add(new java.util.HashMap<String, String>());
		((ListView) events.findViewById(R.id.eventList)).performItemClick(null, 0, 0);
		// The click handler returns before reading the empty row, so no dialog opens.
		assertFalse(events.dialog.isShowing());

		// still none at the first look: it is looked at again until it is back
		passTime(3);
		shadowOf(cm).setActiveNetworkInfo(up);
		// The first 3-second step finds no network; after it returns, the next step reconnects and
		// newEvents clears disconnected.
		passTime(3);
		waitFor("the live events", () -> events.eventList.size() == 2);
		assertFalse(events.disconnected);
	}

	@Test
	public void aServiceThatNeverConnectedEndsCleanly() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		org.robolectric.android.controller.ActivityController<EventList> events = Robolectric.buildActivity(EventList.class).setup();
		waitForToast("You have no internet connection.");
		// the last screen goes, and Android ends the service it bound
		events.destroy();
		// The service is destroyed while still offline.
		service.onDestroy();
		shadowOf(cm).setActiveNetworkInfo(up);
		passTime(3);
		// Even once the network returns and the delay passes, no socket is created.
		assertNull(service.socket);
	}

	@Test
	public void lostConnectionIsSaidAndItsReturnToo() throws Exception {
		EventList events = startEventList();
		server.stop();
		// The socket notices the stopped server before the clock moves on.
		waitFor("the disconnection", () -> !service.socket.isConnected());
		passTime(3);
		waitForToast("Live connection is lost...");
		assertTrue(events.disconnected);

		// The field is replaced so the base teardown stops this new server.
		server = racetiming.RaceTimingServer.start(app.getString(R.string.socket_url), racetiming.RaceTimingServer.SAMPLE);
		passTime(3);
		waitForToast("Live connection is back!");
		// The reconnect's newEvents message clears disconnected.
		waitFor("the events", () -> !events.disconnected);
	}
}
