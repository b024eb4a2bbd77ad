package com.fenbetra.racetimerlive;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class EventList$12 implements AdapterView.OnItemClickListener {
	final EventList owner;

	EventList$12(EventList eventList) { this.owner = eventList; }

	/**
	 * A race of a purchased event opens its rider list; otherwise the purchase of the event starts,
	 * with the event's id as its payload.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> race = this.owner.raceList.get(position);
		if (race.get("isPurchased").equals("1")) {
			Intent i = new Intent(this.owner, RiderList.class);
			i.putExtra("race", race);
			i.putExtra("eventName", this.owner.eventName);
			i.putExtra("promoter", this.owner.promoter);
			this.owner.startActivity(i);
		} else {
			this.owner.mHelper.launchPurchaseFlow(this.owner, "fenbetra_event", 10001, new EventList$14(this.owner), this.owner.cEId);
		}
	}
}
