package com.fenbetra.racetimerlive;

import android.view.View;
import android.widget.AdapterView;

class EventList$11 implements AdapterView.OnItemClickListener {
	final EventList owner;

	EventList$11(EventList eventList) { this.owner = eventList; }

	/**
	 * A drawer row asks the server for its list (listPos 1 to 4 follows the rows) and closes the
	 * drawer, whose close sets the title to mTitle; taps are ignored while disconnected.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!this.owner.disconnected) {
			this.owner.s.listPos = position + 1;
			this.owner.s.socket.emit("mEventList.1", EventList.LISTS[position]);
			this.owner.mTitle = EventList.LIST_TITLES[position];
			this.owner.mDrawerLayout.closeDrawer(this.owner.mDrawerList);
		}
	}
}
