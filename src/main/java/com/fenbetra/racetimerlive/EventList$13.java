package com.fenbetra.racetimerlive;

import android.util.Log;

class EventList$13 implements IabHelper.QueryInventoryFinishedListener {
	final EventList owner;

	EventList$13(EventList eventList) { this.owner = eventList; }

	/**
	 * An event purchase that the inventory still holds was not yet told to the server nor consumed.
	 */
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (result.isFailure()) {
			Log.d("test", "Problem querying the inventory: " + result);
			return;
		}
		if (inventory.hasPurchase("fenbetra_event")) {
			this.owner.purchased(inventory.getPurchase("fenbetra_event"));
		}
	}
}
