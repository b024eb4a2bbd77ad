package com.fenbetra.racetimerlive;

import android.view.View;

class EventList$9$1 implements View.OnClickListener { 
	final EventList$9 outer;

	EventList$9$1(EventList$9 listener) { this.outer = listener; } 
	
	/**
	 * Closes the race dialog; isRaceDialogOpen is left as it is.
	 */
	public void onClick(View v) 
	{ 
		this.outer.owner.dialog.dismiss(); 
	} 
}
