package com.fenbetra.racetimerlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

public class PurchaseTest extends AppTestBase {

	/**
	 * Returns only once the event's races have loaded, so callers can read the dialog straight
	 * away.
	 */
	static EventList openEvent(String event) {
		EventList events = startEventList();
		tapRow((ListView) events.findViewById(R.id.eventList), event);
		waitFor("the races", () -> !events.raceList.isEmpty());
		return events;
	}

	@Test
	public void anUnpaidPurchaseSaysSoAndOpensNothing() {
		EventList events = openEvent("Creek Bottom Enduro");
		assertShown(events.dialog.findViewById(R.id.txtDgRiderPurchase), "To be purchased");
		tapRow((ListView) events.dialog.findViewById(R.id.detailList), "Main Enduro");
		// The toast ends with the stub's own unpaid message, passed on from its failure result.
		waitForToast("Your purchase did not go through: The purchase was not paid.");
		assertNull(shadowOf(events).getNextStartedActivity());
	}

	@Test
	public void aPaidPurchaseIsToldToTheServerAndTheRaceOpens() {
		IabHelper.setPaidForTest(true);
		EventList events = openEvent("Creek Bottom Enduro");
		ListView races = (ListView) events.dialog.findViewById(R.id.detailList);
		tapRow(races, "Main Enduro");
		waitFor("the races bought", () -> events.raceList.get(0).get("isPurchased").equals("1"));
		assertShown(events.dialog.findViewById(R.id.txtDgRiderPurchase), "Purchased");
		// consumed, so the item can be bought again for the next event
		events.mHelper.queryInventoryAsync(false, null, (result, inventory) -> assertEquals(false, inventory.hasPurchase("fenbetra_event")));

		// A second tap on the race, now bought, opens the rider list instead of starting another
		// purchase.
		tapRow(races, "Main Enduro");
		assertEquals(RiderList.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPurchaseStillHeldAtStartIsToldToTheServer() {
		IabHelper.setPaidForTest(true);
		// Buying before the activity starts leaves the item in the stub's static owned map, and
		// the opened event's first race must then show as bought.
		new IabHelper(app, "").launchPurchaseFlow(null, "fenbetra_event", 1, (result, purchase) -> { }, "2");
		EventList events = openEvent("Creek Bottom Enduro");
		waitFor("the races bought", () -> events.raceList.get(0).get("isPurchased").equals("1"));
	}
}
