package com.fenbetra.racetimerlive;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

class EventList$7 extends ActionBarDrawerToggle { 
	final EventList owner;

	EventList$7(EventList eventList, Activity activity, DrawerLayout drawerLayout, int drawable, int open, int close) {
		super(activity, drawerLayout, drawable, open, close); 
		this.owner = eventList;
		} 
	/**
	 * On close, the title goes back to mTitle and the options menu is rebuilt to match.
	 */
	public void onDrawerClosed(View view) { 
		this.owner.getActionBar().setTitle(this.owner.mTitle); 
		this.owner.invalidateOptionsMenu(); 
		} 
	/**
	 * On open, a fixed "Events" title is shown.
	 */
	public void onDrawerOpened(View drawerView) { 
		this.owner.getActionBar().setTitle("Events"); 
		this.owner.invalidateOptionsMenu(); 
		} 
	}
