/*
 * Gives a bare adapter twelve made-up riders and steps its filter through top ten, name, class,
 * letter case and rider number searches. Android filtering runs off the calling thread, so each
 * count is waited for rather than read at once.
 */
package com.fenbetra.racetimerlive;

import static com.fenbetra.racetimerlive.AppTestBase.waitFor;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RiderListAdapterTest {

	@Test
	public void topTenKeepsOverallUpToTenAndTextMatchesLowercasedOrAsGiven() {
		ArrayList<HashMap<String, String>> riders = new ArrayList<HashMap<String, String>>();
		for (int i = 1; i <= 12; i++) {
			HashMap<String, String> rider = new HashMap<String, String>();
			rider.put("overall", Integer.toString(i));
			// Only rider 3's name holds "ab", and even riders are Vet, six of the twelve.
			rider.put("riderName", i == 3 ? "Abbot, Tim" : "Rider " + i);
			rider.put("riderNumber", Integer.toString(100 + i));
			rider.put("riderClass", i % 2 == 0 ? "Vet" : "Pro");
			riders.add(rider);
		}
		RiderListAdapter adapter = new RiderListAdapter(Robolectric.buildActivity(Activity.class).get(), riders);
		adapter.getFilter().filter("Top 10");
		waitFor("the top 10", () -> adapter.getCount() == 10);
		adapter.getFilter().filter("ab");
		waitFor("Abbot", () -> adapter.getCount() == 1);
		adapter.getFilter().filter("vet");
		waitFor("the Vet class", () -> adapter.getCount() == 6);
		adapter.getFilter().filter("AB");
		waitFor("Abbot again", () -> adapter.getCount() == 1);
		adapter.getFilter().filter("");
		waitFor("every rider", () -> adapter.getCount() == 12);
		// Numbers run 101 to 112 and overall places only up to 12, so "112" matches rider 12
		// alone.
		adapter.getFilter().filter("112");
		waitFor("number 112", () -> adapter.getCount() == 1);
	}
}
