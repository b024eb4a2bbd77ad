package com.fenbetra.racetimerlive;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen: the event lists of the drawer, the race dialog of the chosen event and the
 * messages of the bound socketService.
 */
public class EventList extends Activity {
	/** The lists the server knows, in the drawer's order (listPos 1 to 4). */
	static final String[] LISTS = { "live", "one", "two", "upcoming" };
	static final String[] LIST_TITLES = { "Live", "Last Week", "Two Weeks Ago", "Upcoming" };

	socketService s;
	IabHelper mHelper;
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new EventList$13(this);
	CharSequence mTitle;
	Dialog dialog, messageDialog;
	View rLoader;
	boolean disconnected = false, isRaceDialogOpen = false;
	int ePosition;
	String promoter, eventName, cEId;
	ArrayList<HashMap<String, String>> eventList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> raceList = new ArrayList<HashMap<String, String>>();
	EventListAdapter adapter;
	SimpleAdapter adapter2;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	EventList$7 mDrawerToggle;

	final Messenger mMessenger = new Messenger(new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String arrayMethod = b.getString("arrayMethod");
			if (arrayMethod.equals("newEvents") || arrayMethod.equals("noEvents")) {
				disconnected = false;
				eventList.clear();
				if (arrayMethod.equals("newEvents")) {
					eventList.addAll((ArrayList<HashMap<String, String>>) b.getSerializable("EventArray"));
				} else {
					displayToast("There are no events in this list.");
				}
				adapter.notifyDataSetChanged();
			} else if (arrayMethod.equals("newRaces")) {
				raceList.clear();
				raceList.addAll((ArrayList<HashMap<String, String>>) b.getSerializable("RaceArray"));
				adapter2.notifyDataSetChanged();
				rLoader.setVisibility(View.GONE);
				if (!raceList.isEmpty() && raceList.get(0).get("isPurchased").equals("1")) {
					((TextView) dialog.findViewById(R.id.txtDgRiderPurchase)).setText("Purchased");
				}
			} else if (arrayMethod.equals("connLost")) {
				disconnected = true;
				displayToast(b.getString("errMsg"));
			} else if (arrayMethod.equals("loaderMsg")) {
				displayToast(b.getString("msg"));
			} else if (arrayMethod.equals("messageDialog")) {
				messageDialog.show();
			}
		}
	});

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			s = ((socketService.LocalBinder) binder).getService();
			s.startConnection(1, mMessenger);
			// billing after the connection, so a purchase that is still held can be told to the server
			mHelper = new IabHelper(EventList.this, "YOUR_BILLING_PUBLIC_KEY");
			mHelper.startSetup(new EventList$10(EventList.this));
		}

		public void onServiceDisconnected(ComponentName className) {
			s = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_list);
		mTitle = getTitle();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, LIST_TITLES));
		mDrawerList.setOnItemClickListener(new EventList$11(this));
		mDrawerToggle = new EventList$7(this, this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		adapter = new EventListAdapter(this, eventList);
		ListView events = (ListView) findViewById(R.id.eventList);
		events.setAdapter(adapter);
		events.setOnItemClickListener(new EventList$9(this));

		dialog = new Dialog(this);
		dialog.setContentView(R.layout.race_dialog);
		dialog.setTitle("Races");
		rLoader = dialog.findViewById(R.id.raceListLoader);
		adapter2 = new SimpleAdapter(this, raceList, R.layout.list_races,
				new String[] { "rName", "mode", "rStatus", "lastActivity" },
				new int[] { R.id.txtRaceName, R.id.txtRaceMode, R.id.txtStatus, R.id.txtRaceLastActivity });
		ListView races = (ListView) dialog.findViewById(R.id.detailList);
		races.setAdapter(adapter2);
		races.setOnItemClickListener(new EventList$12(this));

		messageDialog = new Dialog(this);
		messageDialog.setContentView(R.layout.message_dialog);
		messageDialog.findViewById(R.id.btnDgClose2).setOnClickListener(new EventList$8(this));

		bindService(new Intent(this, socketService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}

	/** Tells the server that this user bought the event of the purchase's payload, then consumes it. */
	void purchased(Purchase purchase) {
		s.socket.emit("mPurchaseEvent.1", purchase.getDeveloperPayload(), s.userEmail, purchase.getToken());
		mHelper.consumeAsync(purchase, null);
	}

	protected void displayToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
}
