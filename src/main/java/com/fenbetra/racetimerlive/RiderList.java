/*
 * Shows one race's rider standings and a chosen rider's details, fed by the bound socketService
 * through mMessenger. onCreate fills the header from the intent's race map, builds the list,
 * drawer and details dialog, then binds. onServiceConnected stores the race id and mode on the
 * service and asks for riders and for the promoter email state. Each handled message replaces
 * riders or riderDetails or updates a header field. The string in filter, from the search box or
 * the drawer, is applied again to each new rider list, and emailOption drives the single menu
 * item.
 */
package com.fenbetra.racetimerlive;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The standings of one race: the rider list with its filters, a rider's details and the
 * promoter's email option, all from the bound socketService.
 */
public class RiderList extends Activity {
	/**
	 * Drawer rows; the text of row 1 also serves as the filter string given to the adapter, while
	 * row 0 clears the filter.
	 */
	static final String[] FILTERS = { "All Riders", "Top 10" };

	socketService s;
	HashMap<String, String> race;
	String promoter;
	/**
	 * Parsed from the race map's intMode; 2 gives the details dialog its enduro columns and point
	 * totals, and any other value gives lap columns.
	 */
	int mode;
	/** As checkPromoterEmailSubscribed.1 answers: 0 subscribed, 1 not subscribed, 2 no option. */
	int emailOption = 2;
	/**
	 * Typed search text, "Top 10" from the drawer, or null before either and after All Riders; it
	 * is applied again whenever riders changes.
	 */
	CharSequence filter;
	/**
	 * Full rider list as last sent by the service; the adapter shows it through its filter.
	 */
	ArrayList<HashMap<String, String>> riders = new ArrayList<HashMap<String, String>>();
	/**
	 * Rows of the rider open in detailsDialog; showRider empties it before each request.
	 */
	ArrayList<HashMap<String, String>> riderDetails = new ArrayList<HashMap<String, String>>();
	RiderListAdapter adapter;
	RiderDetailsAdapter detailsAdapter;
	Dialog detailsDialog;
	EditText search;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	ActionBarDrawerToggle mDrawerToggle;

	final Messenger mMessenger = new Messenger(new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// Each message names its kind in arrayMethod; a kind not matched below is dropped.
			String arrayMethod = b.getString("arrayMethod");
			// clearRiders empties the list the same way newRiders refills it.
			if (arrayMethod.equals("newRiders") || arrayMethod.equals("clearRiders")) {
				riders.clear();
				if (arrayMethod.equals("newRiders")) {
					riders.addAll((ArrayList<HashMap<String, String>>) b.getSerializable("RiderArray"));
				}
				// The filter is run again instead of a plain change notice, so a search or Top 10
				// choice stays in force across updates.
				adapter.getFilter().filter(filter);
			} else if (arrayMethod.equals("newRiderDetails")) {
				riderDetails.clear();
				riderDetails.addAll((ArrayList<HashMap<String, String>>) b.getSerializable("RiderDetailsArray"));
				detailsAdapter.notifyDataSetChanged();
			} else if (arrayMethod.equals("handleError") || arrayMethod.equals("connLost")) {
				displayToast(b.getString("errMsg"));
			} else if (arrayMethod.equals("loaderMsg")) {
				displayToast(b.getString("msg"));
			} else if (arrayMethod.equals("loaderMsgSound")) {
				displayToast(b.getString("msg"));
				// Same toast as loaderMsg, plus the ll_ding sound played through a new
				// MediaPlayer.
				MediaPlayer.create(RiderList.this, R.raw.ll_ding).start();
			} else if (arrayMethod.equals("eventDetailsChange")) {
				setText(R.id.txtRDEventName, b.getString("eName"));
			} else if (arrayMethod.equals("raceDetailsChange")) {
				setTitle(b.getString("rName"));
				setText(R.id.txtStatus, b.getString("rStatus"));
				// The track length field showed lastActivity from onCreate until this message
				// arrives.
				setText(R.id.txtRDTrackLength, b.getString("trackLength"));
			} else if (arrayMethod.endsWith("EmailOption")) {
				// removeEmailOption gives 0 and addEmailOption gives 1; any other kind ending in
				// EmailOption gives 2, which hides the menu item.
				emailOption = arrayMethod.equals("removeEmailOption") ? 0 : arrayMethod.equals("addEmailOption") ? 1 : 2;
				// Makes onPrepareOptionsMenu run again so the item's visibility and title follow
				// the new value.
				invalidateOptionsMenu();
			}
		}
	});

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			s = ((socketService.LocalBinder) binder).getService();
			// The race id and mode go onto the service before getRiderList is called with
			// mMessenger, the channel the service uses to reach this screen; rId must be a numeric
			// string or parseLong throws.
			s.riderListIsBound = true;
			s.raceId = Long.parseLong(race.get("rId"));
			s.tmpMode = mode;
			s.getRiderList(mMessenger);
			// The answer comes back as an EmailOption message that sets emailOption.
			s.socket.emit("mCheckPromoterEmailSubscribed.1", promoter, s.userEmail);
		}

		public void onServiceDisconnected(ComponentName className) {
			s = null;
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rider_list);
		// These extras are put by EventList's race tap: the race map, eventName and promoter.
		race = (HashMap<String, String>) getIntent().getSerializableExtra("race");
		promoter = getIntent().getStringExtra("promoter");
		// intMode must be a numeric string, or parseInt throws and the screen fails to start.
		mode = Integer.parseInt(race.get("intMode"));
		setTitle(race.get("rName"));
		setText(R.id.txtRDEventName, getIntent().getStringExtra("eventName"));
		setText(R.id.txtRDPromoter, promoter);
		setText(R.id.txtStatus, race.get("rStatus"));
		setText(R.id.txtRDTrackLength, race.get("lastActivity"));

		adapter = new RiderListAdapter(this, riders);
		ListView list = (ListView) findViewById(R.id.riderList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The rider comes from the adapter by the tapped row's position.
				showRider(adapter.getRiderDetails(position));
			}
		});

		search = (EditText) findViewById(R.id.txtSearchRace);
		search.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Stored so later rider updates reuse the search; typing replaces a Top 10 choice,
				// and the clear image fires this with an empty string.
				filter = text.toString();
				adapter.getFilter().filter(filter);
			}

			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			public void afterTextChanged(Editable text) {
			}
		});
		findViewById(R.id.clearSearchImage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search.setText("");
			}
		});

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer_riders);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, FILTERS));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 1 gives the filter "Top 10"; row 0 gives null, so the search text typed
				// earlier is dropped as well.
				filter = position == 1 ? FILTERS[1] : null;
				adapter.getFilter().filter(filter);
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		detailsDialog = new Dialog(this);
		detailsDialog.setContentView(R.layout.details_dialog);
		detailsDialog.setTitle("Rider Details");
		// Mode 2 headers are Check, Std, Emer, Time and a blank fifth; other modes get Lap, Time,
		// Lap Time, Pos and Overall.
		String[] titles = mode == 2 ? new String[] { "Check", "Std", "Emer", "Time", "" }
				: new String[] { "Lap", "Time", "Lap Time", "Pos", "Overall" };
		int[] titleIds = { R.id.txtCol1Title, R.id.txtCol2Title, R.id.txtCol3Title, R.id.txtCol4Title, R.id.txtCol5Title };
		TextView[] header = new TextView[5];
		for (int i = 0; i < 5; i++) {
			header[i] = (TextView) detailsDialog.findViewById(titleIds[i]);
			header[i].setText(titles[i]);
		}
		// The adapter gets the five header views, not just the row data.
		detailsAdapter = new RiderDetailsAdapter(this, riderDetails, header[0], header[1], header[2], header[3], header[4]);
		((ListView) detailsDialog.findViewById(R.id.detailList)).setAdapter(detailsAdapter);
		detailsDialog.findViewById(R.id.btnDgClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				detailsDialog.dismiss();
			}
		});
		// This runs on every dismissal, from the close button or otherwise, so the rider stops
		// being watched whenever the dialog closes.
		detailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				s.unwatchRider();
			}
		});

		bindService(new Intent(this, socketService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/** Opens the details dialog of a rider of the standings and asks the service for its rows. */
	void showRider(HashMap<String, String> rider) {
		// The dialog's views are looked up from its window's decor view, not from the activity.
		View root = detailsDialog.getWindow().getDecorView();
		setText(root, R.id.txtDgRiderName, rider.get("riderName"));
		setText(root, R.id.txtDgRiderNumber, "#" + rider.get("riderNumber"));
		setText(root, R.id.txtDgCountry, rider.get("country"));
		setText(root, R.id.txtDgBrand, rider.get("brand"));
		setText(root, R.id.txtDgSponsors, rider.get("sponsors"));
		// The three point totals show only in mode 2.
		int enduro = mode == 2 ? View.VISIBLE : View.GONE;
		setText(root, R.id.txtStdTotal, "Std: " + rider.get("stdPoints")).setVisibility(enduro);
		setText(root, R.id.txtEmerTotal, "Emer: " + rider.get("emerPoints")).setVisibility(enduro);
		setText(root, R.id.txtPenaltyTotal, "Penalty: " + rider.get("penalty")).setVisibility(enduro);
		// Cleared and redrawn before showing, so the previous rider's rows are not seen while the
		// new ones load.
		riderDetails.clear();
		detailsAdapter.notifyDataSetChanged();
		detailsDialog.show();
		// The rider's id must be numeric for parseLong; the rows arrive later as newRiderDetails.
		s.getRiderDetails(Long.parseLong(rider.get("id")));
	}

	/**
	 * Looks the view up in the activity's own window.
	 */
	private TextView setText(int id, String text) {
		return setText(getWindow().getDecorView(), id, text);
	}

	/**
	 * Returns the view so a caller can chain setVisibility, as showRider does.
	 */
	private static TextView setText(View root, int id, String text) {
		TextView view = (TextView) root.findViewById(id);
		view.setText(text);
		return view;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the drawer indicator in line with the drawer's restored state.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rider_list, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The email option is taken to be the first item of the rider_list menu.
		MenuItem email = menu.getItem(0);
		email.setVisible(emailOption != 2);
		// With 1 the item offers to subscribe; with 0 it offers to stop.
		email.setTitle(emailOption == 1 ? "Get this promoter's emails" : "Stop this promoter's emails");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item the drawer toggle does not take is treated as the email item.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// emailOption 1 sends a subscribe request, 0 a removal request, each with the promoter and
		// the user's email.
		s.socket.emit(emailOption == 1 ? "mSubscribePromoterEmailList.1" : "mRemoveFromPromoterEmailList.1", promoter, s.userEmail);
		return true;
	}

	@Override
	protected void onDestroy() {
		// The flag on the service is cleared before unbinding.
		s.riderListIsBound = false;
		unbindService(mConnection);
		super.onDestroy();
	}

	protected void displayToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
}
