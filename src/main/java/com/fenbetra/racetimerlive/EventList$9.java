package com.fenbetra.racetimerlive;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

class EventList$9 implements AdapterView.OnItemClickListener { 
   
	final EventList owner;

	EventList$9(EventList eventList) { this.owner = eventList; } 
   
	/**
	 * Selecting an event loads its races; taps are ignored while disconnected.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
		if (!this.owner.disconnected) { 
			this.owner.ePosition = position;
			// 0 is View.VISIBLE, so this shows the race loader.
			this.owner.rLoader.setVisibility(0);
			this.owner.promoter = this.owner.eventList.get(position).get("pName");
			this.owner.eventName = this.owner.eventList.get(position).get("eName");
			// Old races are cleared and redrawn before the new request, so rows from the previous
			// event are not shown.
			this.owner.raceList.clear();
			this.owner.adapter2.notifyDataSetChanged();
			// The id is stored on s before emitting.
			this.owner.cEId = this.owner.eventList.get(position).get("eId").toString();
			this.owner.s.cEId = this.owner.cEId;
			// Requests the race list for this event id and the user's email.
			this.owner.s.socket.emit("mRaceList.1", new Object[] { this.owner.cEId, this.owner.s.userEmail });
			TextView dgEventName = (TextView)this.owner.dialog.findViewById(R.id.txtDgRiderName);
			dgEventName.setText(this.owner.eventList.get(position).get("eName").toString());
			TextView dgPName = (TextView)this.owner.dialog.findViewById(R.id.txtDgRiderNumber);
			dgPName.setText(this.owner.eventList.get(position).get("pName").toString());
			TextView dgPurchase = (TextView)this.owner.dialog.findViewById(R.id.txtDgRiderPurchase);
			dgPurchase.setText("To be purchased"); 
			Button dialogButton = (Button)this.owner.dialog.findViewById(R.id.btnDgClose);
			// A new close listener is attached each time the dialog opens.
			dialogButton.setOnClickListener(new EventList$9$1(this)); 
			this.owner.dialog.show(); this.owner.isRaceDialogOpen = true; 
			} 
		} 
	}
