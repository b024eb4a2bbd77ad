/*
 * Holds the splash for the owner's splash time, then finishes it and opens the event list, whether
 * the wait ends or is interrupted.
 */
package com.fenbetra.racetimerlive;

import android.content.Intent;

class SplashThread extends Thread {
		private final splashScreen owner;
		private final splashScreen splash;
		SplashThread(splashScreen owner, splashScreen splash) {
			this.owner = owner;
			this.splash = splash;
		}
		@Override
		public void run() {
			try {
				synchronized(this) {
					// A notify on this object ends the wait early, and a splash time of zero waits
					// until notified.
					wait(owner._splashTime);
				}
			} catch(InterruptedException ex) {
				// the finally block still opens the event list
				return;
			}
			finally {
				owner.finish();
				Intent i = new Intent();
				i.setClass(splash, EventList.class);
				owner.startActivity(i);
				owner.finish();
			}
		}
	}
