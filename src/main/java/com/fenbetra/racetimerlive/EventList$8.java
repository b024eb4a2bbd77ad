package com.fenbetra.racetimerlive;

import android.view.View;

class EventList$8 implements View.OnClickListener { 

	final EventList owner;

	EventList$8(EventList eventList) { this.owner = eventList; }

 /**
  * Close button of the message dialog; it only dismisses it.
  */
 public void onClick(View v) 
 { 
	 this.owner.messageDialog.dismiss();
 } 

}
