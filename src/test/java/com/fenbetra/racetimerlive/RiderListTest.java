/*
 * Opens races of the sample event and checks what RiderList shows: standings, rider details,
 * search, pushed changes, the email menu and reconnection, many of them through list rows given as
 * fields joined by "|". Pushes go through the test server as "message" events built by the helpers
 * below, which fill the fields a test doesn't vary with "0" or empty strings. Most checks wait on
 * a condition instead of asserting at once, since pushes and filtering arrive in their own time.
 */
package com.fenbetra.racetimerlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class RiderListTest extends AppTestBase {

	static ListView list(RiderList riders) {
		return (ListView) riders.findViewById(R.id.riderList);
	}

	/** A riderChanges push as the timing side sends it. */
	static Map<String, Object> changes(List<?> add, List<?> remove) {
		Map<String, Object> action = new HashMap<String, Object>();
		// A missing list is sent as the string "null" rather than left out, so both keys are
		// always present.
		action.put("add", add == null ? "null" : add);
		action.put("remove", remove == null ? "null" : remove);
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("requestType", "riderChanges");
		message.put("action", action);
		return message;
	}

	/**
	 * Scores for fields the tests don't vary start at "0", and the one time given serves as
	 * checkpoint, corrected and check time alike.
	 */
	static Map<String, Object> score(String riderId, String lap, String time, String check, String std) {
		Map<String, Object> score = new HashMap<String, Object>();
		for (String key : Arrays.asList("id", "position", "overall", "emerPoints", "penalty", "advance")) {
			score.put(key, "0");
		}
		score.put("type", "riderScore");
		score.put("riderId", riderId);
		score.put("lap", lap);
		score.put("checkpointTime", time);
		score.put("correctedTime", time);
		score.put("checkNumber", check);
		score.put("checkTime", time);
		score.put("stdPoints", std);
		return score;
	}

	/** A rider added by a riderChanges push. */
	static Map<String, Object> rider(String id, String firstName, String lastName, String number, String className) {
		Map<String, Object> rider = new HashMap<String, Object>();
		// Descriptive fields are empty strings; only the id, name, number and class vary.
		for (String key : Arrays.asList("brand", "country", "image", "sponsors", "registerFlag")) {
			rider.put(key, "");
		}
		rider.put("type", "rider");
		rider.put("id", id);
		rider.put("firstName", firstName);
		rider.put("lastName", lastName);
		rider.put("number", number);
		rider.put("className", className);
		return rider;
	}

	@Test
	public void hareScrambleStandingsInOrder() {
		RiderList riders = openRace("Mountain Mayhem", "Pro Hare Scramble");
		assertTrue(service.riderListIsBound);
		// 11 is the id the service now holds for the race that was opened.
		assertEquals(11, service.raceId);
		// overall | class position | number | name | class | lap | lap time
		assertEquals(Arrays.asList("1|1|7|Jones, Amy|A|3|19m 30s", "2|2|12|Smith, John|A|3|20m 30s",
				"3|1|33|Brown, Bob|B|2|23m 0s", "4|2|99|Lee|B|1|---"), rows(list(riders)));
		assertShown(riders.findViewById(R.id.txtRDEventName), "Mountain Mayhem");
		assertEquals("Pro Hare Scramble", riders.getTitle());
	}

	@Test
	public void enduroStandingsInOrderAndARiderWithNoChecksHasNoTime() {
		RiderList riders = openRace("Mountain Mayhem", "Saturday Enduro");
		// the chosen race's own mode, handed over by RiderList
		assertEquals(2, service.tmpMode);
		// Moss, Eli has no checks, so he comes last with lap 0 and a blank time.
		assertEquals(Arrays.asList("1|1|8|Price, Dana|AA|2|09:05", "2|2|5|Ward, Carl|AA|2|09:02", "3|1|21|Moss, Eli|B|0|"),
				rows(list(riders)));
		HashMap<String, String> moss = riders.adapter.getRiderDetails(2);
		// With no checks no lap time is stored at all, while his standard points still read "0".
		assertNull(moss.get("lapTime"));
		assertEquals("0", moss.get("stdPoints"));
		assertEquals("5", riders.adapter.getRiderDetails(0).get("penalty"));
	}

	@Test
	public void searchAndDrawerFilterTheRiders() {
		RiderList riders = openRace("Mountain Mayhem", "Pro Hare Scramble");
		EditText search = (EditText) riders.findViewById(R.id.txtSearchRace);
		// "smith" finds Smith, John, whose stored name starts with a capital, so the search
		// ignores case.
		search.setText("smith");
		waitFor("one rider", () -> riders.adapter.getCount() == 1);
		// "B" matches the two class B riders, Brown, Bob and Lee.
		search.setText("B");
		waitFor("class B", () -> riders.adapter.getCount() == 2);
		riders.findViewById(R.id.clearSearchImage).performClick();
		waitFor("every rider", () -> riders.adapter.getCount() == 4);

		// The drawer's Top 10 sets the filter; all four sample riders are in the top ten, so the
		// count stays 4.
		tapRow(riders.mDrawerList, "Top 10");
		waitFor("the top 10", () -> "Top 10".equals(riders.filter));
		assertEquals(4, riders.adapter.getCount());
	}

	@Test
	public void riderDetailsOfBothModesFollowTheScores() {
		RiderList riders = openRace("Mountain Mayhem", "Pro Hare Scramble");
		tapRow(list(riders), "Jones, Amy");
		assertTrue(riders.detailsDialog.isShowing());
		assertShown(riders.detailsDialog.findViewById(R.id.txtDgRiderNumber), "#7");
		// In this hare scramble race the standard points total is hidden.
		assertEquals(View.GONE, riders.detailsDialog.findViewById(R.id.txtStdTotal).getVisibility());
		ListView details = (ListView) riders.detailsDialog.findViewById(R.id.detailList);
		waitFor("the laps", () -> details.getAdapter().getCount() == 3);
		// Lap times are differences of running times: 00:38:00 less 00:19:00 gives 19m 0s,
		// 00:57:30 less 00:38:00 gives 19m 30s, and lap 1 has no earlier lap, hence "---".
		assertEquals(Arrays.asList("1|00:19:00|---|1|1", "2|00:38:00|19m 0s|1|1", "3|00:57:30|19m 30s|1|1"), rows(details));

		// Rider 102 is Jones, Amy, whose details are open, so the pushed lap 4 appears in the open
		// dialog.
		server.push("message", changes(Collections.singletonList(score("102", "4", "01:20:00", "0", "0")), null));
		waitFor("the new lap", () -> details.getAdapter().getCount() == 4);
		// 01:20:00 less lap 3's 00:57:30 gives 22m 30s.
		assertEquals("4|01:20:00|22m 30s|-|-", rows(details).get(3));

		riders.detailsDialog.findViewById(R.id.btnDgClose).performClick();
		assertFalse(riders.detailsDialog.isShowing());
		// Closing the dialog makes the service stop following the rider, setting its id back to 0.
		waitFor("the rider to be unwatched", () -> service.watchedRiderId == 0);
	}

	@Test
	public void enduroDetailsShowChecksAndTotals() {
		RiderList riders = openRace("Mountain Mayhem", "Saturday Enduro");
		tapRow(list(riders), "Price, Dana");
		assertShown(riders.detailsDialog.findViewById(R.id.txtPenaltyTotal), "Penalty: 5");
		ListView details = (ListView) riders.detailsDialog.findViewById(R.id.detailList);
		waitFor("the checks", () -> details.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("1|0|0|08:32|", "2|1|0|09:05|"), rows(details));
	}

	@Test
	public void pushedRiderChangesAddAndClearTheStandings() {
		RiderList riders = openRace("Mountain Mayhem", "Pro Hare Scramble");
		// A new rider and his first score come in one push; lap 4 puts him ahead of the three-lap
		// leaders, and with only one lap known his lap time is "---".
		server.push("message", changes(Arrays.asList(rider("105", "Gus", "Gray", "44", "A"), score("105", "4", "01:10:00", "0", "0")), null));
		waitFor("the new rider", () -> riders.adapter.getCount() == 5);
		assertEquals("1|1|44|Gray, Gus|A|4|---", rows(list(riders)).get(0));

		// A remove entry of {"all": "1"} clears every rider, not just one.
		server.push("message", changes(null, Collections.singletonList(Collections.singletonMap("all", "1"))));
		waitFor("no riders", () -> riders.adapter.getCount() == 0);
	}

	@Test
	public void raceMessagesAndHeaderChangesShow() {
		RiderList riders = openRace("Mountain Mayhem", "Pro Hare Scramble");
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("requestType", "raceMessage");
		// A raceMessage carries its text under action.add, and the toast puts "Promoter Message: "
		// in front of it.
		message.put("action", Collections.singletonMap("add", Collections.singletonList(Collections.singletonMap("message", "Red flag on lap 4"))));
		server.push("message", message);
		waitForToast("Promoter Message: Red flag on lap 4");

		Map<String, Object> race = new HashMap<String, Object>();
		race.put("id", "11");
		race.put("raceName", "Pro Hare Scramble (Final)");
		race.put("status", "Finished");
		race.put("trackLength", "9 miles");
		race.put("trackImage", "");
		race.put("mode", "1");
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("requestType", "raceDetails");
		details.put("isPurchased", 1);
		details.put("action", Collections.singletonMap("add", Collections.singletonList(race)));
		server.push("message", details);
		// raceDetails replaces the header: the race name becomes the title, and status and track
		// length fill their text views.
		waitFor("the new race header", () -> "Pro Hare Scramble (Final)".equals(riders.getTitle()));
		assertShown(riders.findViewById(R.id.txtStatus), "Finished");
		assertShown(riders.findViewById(R.id.txtRDTrackLength), "9 miles");

		Map<String, Object> event = new HashMap<String, Object>();
		// The eventDetails fields the test doesn't vary are blank; only eventName changes the
		// header.
		for (String key : Arrays.asList("promoterName", "eventDate", "eventEndDate", "eventType", "eventCountry", "pImage")) {
			event.put(key, "");
		}
		event.put("id", "1");
		event.put("eventName", "Mountain Mayhem II");
		Map<String, Object> events = new HashMap<String, Object>();
		events.put("requestType", "eventDetails");
		events.put("action", Collections.singletonMap("add", Collections.singletonList(event)));
		server.push("message", events);
		waitFor("the new event header", () -> shows(riders.findViewById(R.id.txtRDEventName), "Mountain Mayhem II"));
	}

	@Test
	public void promoterEmailsCanBeStartedAndStopped() {
		RiderList riders = openRace("Mountain Mayhem", "Pro Hare Scramble");
		waitFor("the email option", () -> riders.emailOption == 1);
		// The menu is built by hand on a fake menu, created and then prepared, in the order
		// Android uses before showing it.
		Menu menu = new RoboMenu(riders);
		riders.onCreateOptionsMenu(menu);
		riders.onPrepareOptionsMenu(menu);
		MenuItem email = menu.getItem(0);
		assertTrue(email.isVisible());
		assertEquals("Get this promoter's emails", email.getTitle());

		// Each selection toggles the subscription: emailOption goes from 1 to 0 and back, each
		// time with its own toast.
		riders.onOptionsItemSelected(email);
		waitForToast("You will now receive emails every time this promoter creates a new event!");
		waitFor("the stop option", () -> riders.emailOption == 0);

		riders.onOptionsItemSelected(email);
		waitForToast("You have been removed from this promoters events email list.");
		waitFor("the get option", () -> riders.emailOption == 1);
	}

	@Test
	public void lostConnectionIsSaidAndTheRidersComeBack() throws Exception {
		RiderList riders = openRace("Mountain Mayhem", "Pro Hare Scramble");
		server.stop();
		waitFor("the disconnection", () -> !service.socket.isConnected());
		passTime(3);
		waitForToast("Live connection is lost...");

		// Emptying the list first means the four riders seen later must have been fetched again
		// after the reconnect.
		riders.riders.clear();
		server = racetiming.RaceTimingServer.start(app.getString(R.string.socket_url), racetiming.RaceTimingServer.SAMPLE);
		passTime(3);
		waitForToast("Live connection is back!");
		waitFor("the riders again", () -> riders.riders.size() == 4);
	}
}
