package com.fenbetra.racetimerlive;

class EventList$14 implements IabHelper.OnIabPurchaseFinishedListener {
	final EventList owner;

	EventList$14(EventList eventList) { this.owner = eventList; }

	/**
	 * A paid purchase is told to the server, which answers raceChange; a failed one only says so.
	 */
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		if (result.isFailure()) {
			this.owner.displayToast("Your purchase did not go through: " + result.getMessage());
			return;
		}
		this.owner.purchased(purchase);
	}
}
