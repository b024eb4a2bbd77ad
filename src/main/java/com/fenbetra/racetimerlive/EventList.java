/*
 * Runs the main screen: it binds socketService, shows the event lists the server sends, and opens
 * a dialog with the races of a tapped event. Once the service connects, the activity registers
 * mMessenger with it and then sets up billing, whose inventory query reports any purchase still
 * held. The service's replies reach mMessenger's handler, which refills eventList or raceList in
 * place and shows toasts or the message dialog. Drawer, event and race taps send requests through
 * the service's socket, so they rely on s having been set by the connection callback. A tap on a
 * race opens RiderList for a purchased event and otherwise starts the purchase of that event.
 */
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
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen: the event lists of the drawer, the race dialog of the chosen event and the
 * messages of the bound socketService.
 */
public class EventList extends Activity {
	/** The lists the server knows, in the drawer's order (listPos 1 to 4). */
	static final String[] LISTS = { "live", "one", "two", "upcoming" };
	/**
	 * Matches LISTS by index: a drawer row's position picks both the server list and the title
	 * shown once the drawer closes.
	 */
	static final String[] LIST_TITLES = { "Live", "Last Week", "Two Weeks Ago", "Upcoming" };

	/**
	 * The bound service; it is null until onServiceConnected and again after
	 * onServiceDisconnected.
	 */
	socketService s;
	/**
	 * Created only in onServiceConnected, so every billing callback runs after the service is
	 * bound.
	 */
	IabHelper mHelper;
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new QueryFinishedListener(this);
	CharSequence mTitle;
	Dialog dialog, messageDialog;
	View rLoader;
	/**
	 * Set by connLost and cleared by the next newEvents or noEvents; while it is true, drawer and
	 * event taps do nothing.
	 */
	boolean disconnected = false, isRaceDialogOpen = false;
	int ePosition;
	/**
	 * cEId is the tapped event's id; it is also copied to the service and later becomes the
	 * purchase payload.
	 */
	String promoter, eventName, cEId;
	/**
	 * Both lists back their adapters, so they are cleared and refilled in place, never replaced,
	 * and each change is followed by notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> eventList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> raceList = new ArrayList<HashMap<String, String>>();
	EventListAdapter adapter;
	SimpleAdapter raceAdapter;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	DrawerToggle mDrawerToggle;

	/**
	 * The handler is built while the activity is constructed on the main thread, so its messages
	 * run there and may touch views.
	 */
	final Messenger mMessenger = new Messenger(new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String arrayMethod = b.getString("arrayMethod");
			// Both replies clear the list and mark the connection as back; noEvents leaves the
			// list empty and adds a toast.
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
				raceAdapter.notifyDataSetChanged();
				// Hides the loader that EventClickListener showed when it asked for these races.
				rLoader.setVisibility(View.GONE);
				// The first race's isPurchased stands for the whole event; with no races, the
				// label keeps its "To be purchased" text.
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
			// Hands mMessenger to the service so that its replies reach the handler above.
			s.startConnection(1, mMessenger);
			// billing after the connection, so a purchase that is still held can be told to the server
			mHelper = new IabHelper(EventList.this, "YOUR_BILLING_PUBLIC_KEY");
			// BillingSetupListener goes on to query the inventory once setup reports back.
			mHelper.startSetup(new BillingSetupListener(EventList.this));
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
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener(this));
		// The activity is passed twice: once as the owner whose title changes and once as the
		// Activity the toggle needs.
		mDrawerToggle = new DrawerToggle(this, this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		adapter = new EventListAdapter(this, eventList);
		ListView events = (ListView) findViewById(R.id.eventList);
		events.setAdapter(adapter);
		events.setOnItemClickListener(new EventClickListener(this));

		dialog = new Dialog(this);
		dialog.setContentView(R.layout.race_dialog);
		dialog.setTitle("Races");
		rLoader = dialog.findViewById(R.id.raceListLoader);
		raceAdapter = new SimpleAdapter(this, raceList, R.layout.list_races,
				new String[] { "rName", "mode", "rStatus", "lastActivity" },
				new int[] { R.id.txtRaceName, R.id.txtRaceMode, R.id.txtStatus, R.id.txtRaceLastActivity });
		ListView races = (ListView) dialog.findViewById(R.id.detailList);
		races.setAdapter(raceAdapter);
		races.setOnItemClickListener(new RaceClickListener(this));

		messageDialog = new Dialog(this);
		messageDialog.setContentView(R.layout.message_dialog);
		messageDialog.findViewById(R.id.btnDgClose2).setOnClickListener(new MessageDialogCloseListener(this));

		// Binding completes asynchronously; until onServiceConnected runs, s is still null.
		bindService(new Intent(this, socketService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after the restore so the drawer indicator matches whether the drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home-button taps open or close the drawer; any other item falls through to the default
		// handling.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Balances the bindService call in onCreate.
		unbindService(mConnection);
		super.onDestroy();
	}

	/** Tells the server that this user bought the event of the purchase's payload, then consumes it. */
	void purchased(Purchase purchase) {
		// The payload is the event id given to launchPurchaseFlow, so the server learns which
		// event was bought, by whom, and with which token.
		s.socket.emit("mPurchaseEvent.1", purchase.getDeveloperPayload(), s.userEmail, purchase.getToken());
		// Consuming removes the item from the inventory, so the next inventory query does not
		// report it again and the item can be bought again.
		mHelper.consumeAsync(purchase, null);
	}

	protected void displayToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	static class DrawerToggle extends ActionBarDrawerToggle { 
		final EventList owner;

		DrawerToggle(EventList eventList, Activity activity, DrawerLayout drawerLayout, int drawable, int open, int close) {
			super(activity, drawerLayout, drawable, open, close); 
			this.owner = eventList;
			} 
		public void onDrawerClosed(View view) { 
			// mTitle has just been set by DrawerItemClickListener to the chosen list's title.
			this.owner.getActionBar().setTitle(this.owner.mTitle); 
			// Makes the options menu be prepared again for the new drawer state.
			this.owner.invalidateOptionsMenu(); 
			} 
		public void onDrawerOpened(View drawerView) { 
			this.owner.getActionBar().setTitle("Events"); 
			this.owner.invalidateOptionsMenu(); 
			} 
		}

	static class MessageDialogCloseListener implements View.OnClickListener { 

		final EventList owner;

		MessageDialogCloseListener(EventList eventList) { this.owner = eventList; }

	 public void onClick(View v) 
	 { 
		 this.owner.messageDialog.dismiss();
	 } 

	}

	static class EventClickListener implements AdapterView.OnItemClickListener { 

		final EventList owner;

		EventClickListener(EventList eventList) { this.owner = eventList; } 

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
			if (!this.owner.disconnected) { 
				this.owner.ePosition = position;
				this.owner.rLoader.setVisibility(View.VISIBLE);
				this.owner.promoter = this.owner.eventList.get(position).get("pName");
				this.owner.eventName = this.owner.eventList.get(position).get("eName");
				// Clears the previous event's races so the dialog shows only the loader until
				// newRaces arrives.
				this.owner.raceList.clear();
				this.owner.raceAdapter.notifyDataSetChanged();
				this.owner.cEId = this.owner.eventList.get(position).get("eId").toString();
				this.owner.s.cEId = this.owner.cEId;
				// The reply comes back as newRaces in mMessenger's handler.
				this.owner.s.socket.emit("mRaceList.1", new Object[] { this.owner.cEId, this.owner.s.userEmail });
				TextView dgEventName = (TextView)this.owner.dialog.findViewById(R.id.txtDgRiderName);
				dgEventName.setText(this.owner.eventList.get(position).get("eName").toString());
				TextView dgPName = (TextView)this.owner.dialog.findViewById(R.id.txtDgRiderNumber);
				dgPName.setText(this.owner.eventList.get(position).get("pName").toString());
				TextView dgPurchase = (TextView)this.owner.dialog.findViewById(R.id.txtDgRiderPurchase);
				// Reset on each tap; the handler changes it to "Purchased" when the first race
				// says so.
				dgPurchase.setText("To be purchased"); 
				Button dialogButton = (Button)this.owner.dialog.findViewById(R.id.btnDgClose);
				// A new close listener replaces the previous one each time an event is tapped.
				dialogButton.setOnClickListener(new RaceDialogCloseListener(this)); 
				this.owner.dialog.show(); this.owner.isRaceDialogOpen = true; 
				} 
			} 

		/**
		 * Reaches the activity through the event listener's owner.
		 */
		static class RaceDialogCloseListener implements View.OnClickListener { 
			final EventClickListener outer;

			RaceDialogCloseListener(EventClickListener listener) { this.outer = listener; } 

			public void onClick(View v) 
			{ 
				this.outer.owner.dialog.dismiss(); 
			} 
		}
		}

	/**
	 * Handler to setup the in-app billing library
	 */
	static class BillingSetupListener implements IabHelper.OnIabSetupFinishedListener {
	  final EventList owner;

	  BillingSetupListener(EventList eventList) {
	    this.owner = eventList;
	  }

	  public void onIabSetupFinished(IabResult result) {
	    // A failed setup only shows a toast; the code below still runs whenever mHelper is set.
	    if (!result.isSuccess()) {
	      Log.d("test", "Problem setting up In-app Billing: " + result);

	      this.owner.displayToast("There was a problem setting up In App Billing. Please try and restart Race Timer Live.");
	    } 


	    if (this.owner.mHelper != null) {
	      Log.d("test", "In app billing is setup!");

	      // The inventory is queried only when no other billing operation is running.
	      if (!this.owner.mHelper.mAsyncInProgress) 
	      {
	    	  try{
		    	  List<String> additionalSkuList = new ArrayList<String>();

		    	  additionalSkuList.add("fenbetra_event");


		          // Asks for item details too; the result goes to QueryFinishedListener.
		          this.owner.mHelper.queryInventoryAsync(true, additionalSkuList, this.owner.mQueryFinishedListener); 

	    	  }catch(Exception ex){
	    		  // Any failure of the query call is passed to BugSenseHandler and is not
	    		  // rethrown.
	    		  BugSenseHandler.sendException(ex);  
	    	  }
	      }

	    }
	  }
	}

	static class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		final EventList owner;

		DrawerItemClickListener(EventList eventList) { this.owner = eventList; }

		/**
		 * A drawer row asks the server for its list (listPos 1 to 4 follows the rows) and closes the
		 * drawer, whose close sets the title to mTitle; taps are ignored while disconnected.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (!this.owner.disconnected) {
				// listPos is one-based: the first row, "Live", gives listPos 1 and emits "live".
				this.owner.s.listPos = position + 1;
				// The server answers with newEvents or noEvents, which reach mMessenger's handler.
				this.owner.s.socket.emit("mEventList.1", EventList.LISTS[position]);
				this.owner.mTitle = EventList.LIST_TITLES[position];
				this.owner.mDrawerLayout.closeDrawer(this.owner.mDrawerList);
			}
		}
	}

	static class RaceClickListener implements AdapterView.OnItemClickListener {
		final EventList owner;

		RaceClickListener(EventList eventList) { this.owner = eventList; }

		/**
		 * A race of a purchased event opens its rider list; otherwise the purchase of the event starts,
		 * with the event's id as its payload.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, String> race = this.owner.raceList.get(position);
			// "1" means the event was bought; any other value leads to the purchase flow.
			if (race.get("isPurchased").equals("1")) {
				Intent i = new Intent(this.owner, RiderList.class);
				i.putExtra("race", race);
				i.putExtra("eventName", this.owner.eventName);
				i.putExtra("promoter", this.owner.promoter);
				this.owner.startActivity(i);
			} else {
				// The event id becomes the developer payload, which purchased() later sends to the
				// server; for example, an event with id 42 gives a payload of "42".
				this.owner.mHelper.launchPurchaseFlow(this.owner, "fenbetra_event", 10001, new PurchaseFinishedListener(this.owner), this.owner.cEId);
			}
		}
	}

	static class QueryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
		final EventList owner;

		QueryFinishedListener(EventList eventList) { this.owner = eventList; }

		/**
		 * An event purchase that the inventory still holds was not yet told to the server nor consumed.
		 */
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// On failure nothing is reported or consumed; only a log line is written.
			if (result.isFailure()) {
				Log.d("test", "Problem querying the inventory: " + result);
				return;
			}
			// A purchase still in the inventory was neither reported nor consumed, so it is passed
			// to purchased() now.
			if (inventory.hasPurchase("fenbetra_event")) {
				this.owner.purchased(inventory.getPurchase("fenbetra_event"));
			}
		}
	}

	static class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		final EventList owner;

		PurchaseFinishedListener(EventList eventList) { this.owner = eventList; }

		/**
		 * A paid purchase is told to the server, which answers raceChange; a failed one only says so.
		 */
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A failed purchase carries no usable Purchase, so it returns before purchased().
			if (result.isFailure()) {
				this.owner.displayToast("Your purchase did not go through: " + result.getMessage());
				return;
			}
			this.owner.purchased(purchase);
		}
	}
}
