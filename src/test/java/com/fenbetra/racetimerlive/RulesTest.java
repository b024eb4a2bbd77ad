/*
 * Pushes single scores or riders into the sample races to reach the less common standings cases: a
 * DQ, a skipped lap, riders with no lap yet, a race reload, and changes that arrive while riders
 * are being formatted. Each test asserts on the rendered rows or on the changes the service is
 * holding.
 */
package com.fenbetra.racetimerlive;

import static com.fenbetra.racetimerlive.RiderListTest.changes;
import static com.fenbetra.racetimerlive.RiderListTest.list;
import static com.fenbetra.racetimerlive.RiderListTest.rider;
import static com.fenbetra.racetimerlive.RiderListTest.score;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The standings' rules on the branches that the sample's plain scores do not take. */
public class RulesTest extends AppTestBase {

	@Test
	public void aDisqualifiedRiderShowsDqTotalsAndComesAfterThoseWithAsManyChecks() {
		RiderList riders = openRace("Mountain Mayhem", "Saturday Enduro");
		// Rider 201 is Ward, Carl, and a DQ in stdPoints shows up as DQ in emerPoints as well.
		server.push("message", changes(Collections.singletonList(score("201", "0", "09:30", "2", "DQ")), null));
		waitFor("the DQ", () -> riders.riders.stream().anyMatch(r -> "DQ".equals(r.get("stdPoints"))));
		assertEquals("Ward, Carl", riders.riders.stream().filter(r -> "DQ".equals(r.get("emerPoints"))).findFirst().get().get("riderName"));
		// Ward keeps second place with his two checks, so the rows are the same as before the
		// push.
		assertEquals(Arrays.asList("1|1|8|Price, Dana|AA|2|09:05", "2|2|5|Ward, Carl|AA|2|09:02", "3|1|21|Moss, Eli|B|0|"), rows(list(riders)));
	}

	@Test
	public void aSkippedLapHasNoLapTimeAndIsSaidOnce() {
		RiderList riders = openRace("Mountain Mayhem", "Pro Hare Scramble");
		// Lee had only lap 1, so lap 3 skips lap 2: a warning toast appears, his lap time is
		// "---", and three laps put him third overall, ahead of Brown's two.
		server.push("message", changes(Collections.singletonList(score("104", "3", "01:15:00", "0", "0")), null));
		waitForToast("There seems to be some incorrect scoring. This is most likely due to errors on the promoter's end.");
		waitFor("Lee's lap 3", () -> rows(list(riders)).contains("3|1|99|Lee|B|3|---"));
	}

	@Test
	public void hareScrambleRidersWithNoLapYetComeLast() {
		RiderList riders = openRace("Mountain Mayhem", "Pro Hare Scramble");
		// Two class C riders with no scores go after everyone else, placed 5 and 6 overall and 1
		// and 2 in their class, with lap 0.
		server.push("message", changes(Arrays.asList(rider("105", "Gus", "Gray", "44", "C"), rider("106", "Hal", "Hill", "45", "C")), null));
		waitFor("the riders with no lap", () -> riders.adapter.getCount() == 6);
		assertEquals(Arrays.asList("5|1|44|Gray, Gus|C|0|---", "6|2|45|Hill, Hal|C|0|---"), rows(list(riders)).subList(4, 6));
	}

	@Test
	public void aPushedRaceChangeKeepsTheOpenRacesRules() {
		// the event's last race is an enduro, the open one a hare scramble
		RiderList riders = openRace("Mountain Mayhem", "Pro Hare Scramble");
		TextView status = (TextView) riders.findViewById(R.id.txtStatus);
		// Clearing the status means that seeing "Running" again proves the races were reloaded
		// after the raceChange push.
		status.setText("");
		server.push("message", Collections.singletonMap("requestType", "raceChange"));
		waitFor("the races again", () -> shows(status, "Running"));
		server.push("message", changes(Collections.singletonList(score("104", "2", "00:50:00", "0", "0")), null));
		// "25m 0s" is a hare scramble lap time, not an enduro clock time, so the open race's mode
		// survived the reload.
		waitFor("Lee's lap 2", () -> rows(list(riders)).contains("4|2|99|Lee|B|2|25m 0s"));
	}

	@Test
	public void changesThatArriveWhileFormattingComeWithTheNextChange() throws Exception {
		RiderList riders = openRace("Mountain Mayhem", "Pro Hare Scramble");
		// Reflection sets the service's private flag as though formatting were still under way, so
		// the next push is held back.
		java.lang.reflect.Field complete = socketService.class.getDeclaredField("formatRidersComplete");
		complete.setAccessible(true);
		complete.set(service, false);
		server.push("message", changes(Collections.singletonList(score("104", "2", "00:50:00", "0", "0")), null));
		waitFor("the change to be held", () -> service.riderScoresOverflow.size() == 1);
		complete.set(service, true);
		server.push("message", changes(Collections.singletonList(score("104", "3", "01:15:00", "0", "0")), null));
		// Lap 3's 25m 0s is 01:15:00 less the held lap 2's 00:50:00; without lap 2 it would read
		// "---", as a skipped lap does.
		waitFor("both changes", () -> rows(list(riders)).contains("3|1|99|Lee|B|3|25m 0s"));
		assertEquals(0, service.riderScoresOverflow.size());
	}
}
