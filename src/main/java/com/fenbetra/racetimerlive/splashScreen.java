package com.fenbetra.racetimerlive;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * The launcher screen: SplashThread opens the event list after _splashTime ms, or at once when a
 * tap notifies it.
 */
public class splashScreen extends Activity {
	protected int _splashTime = 3000;
	private Thread splashThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		splashThread = new SplashThread(this, this);
		splashThread.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			synchronized (splashThread) {
				splashThread.notifyAll();
			}
		}
		return true;
	}
}
