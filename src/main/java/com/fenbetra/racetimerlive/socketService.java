/*
 * Keeps one Socket.IO connection to the race server and turns its JSON pushes into lists of string
 * maps. It forwards those lists as Messages, tagged with an "arrayMethod" key, to two client
 * Messengers: outMessenger, set by startConnection, and ridersMessenger, set by getRiderList.
 * Pushes arrive on the socket library's threads and are parsed while holding the service's lock.
 * Rider formatting and detail rebuilding are posted to a Handler created on the service's main
 * thread, so they run there under the same lock. Two Runnables poll every 3 seconds: one waits for
 * a network before the first connect, and one watches the open socket and reconnects it. Clients
 * must call startConnection before getRiderList. They also set raceId, cEId, tmpMode and
 * riderListIsBound directly, because nothing here assigns them.
 */
package com.fenbetra.racetimerlive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class socketService extends Service  {
	/**
	 * cEId is sent with mRaceList.1 and compared with incoming event ids; userEmail is filled by
	 * socketConn from the first Google account whose name is an email address.
	 */
	String cEId, userEmail;
	/**
	 * Replaced with a new SocketIO on every socketConn call; getRiderList and the socket check
	 * both need it to be non-null.
	 */
	SocketIO socket; 
	/**
	 * Sent with mRiderList.1 and mRiderScores.1, and compared with race ids in raceDetails pushes
	 * to spot changes to the race being shown.
	 */
	long raceId;
	/**
	 * One map per rider, keyed id, firstName, lastName, number, brand, country, class, image,
	 * sponsors and registerFlag; replaced by allRiders and extended by riderChanges adds.
	 */
	ArrayList<HashMap<String, String>> riders;
	/**
	 * One map per timing record in arrival order; riders are matched to these through the
	 * "riderId" value.
	 */
	ArrayList<HashMap<String, String>> riderScores;
	/**
	 * Holds score adds that arrive while formatRidersComplete is false; they are merged ahead of
	 * the next score that arrives with the flag true.
	 */
	ArrayList<HashMap<String, String>> riderScoresOverflow;
	/**
	 * Holds rider adds that arrive while formatRidersComplete is false; they are appended after
	 * the next rider that arrives with the flag true.
	 */
	ArrayList<HashMap<String, String>> ridersOverflow;
	
	/**
	 * Handed to every in-process client that binds; getService on it returns this instance.
	 */
	private final IBinder mBinder = new LocalBinder();
	
	private Intent mIntent;
	/**
	 * Both Handlers are created while the service object is built, so their Runnables run on that
	 * thread; onDestroy removes pending posts from both.
	 */
	private Handler socketCheck = new Handler();
	private Handler internetCheck = new Handler();
	/**
	 * True while socketCheckRunnable is rebuilding the connection. It mutes onError reporting, and
	 * it makes init.1 announce the recovered link instead of starting a second check loop.
	 */
	boolean reconnect = false;
	/**
	 * Race mode chosen by the client: 1 gives hare scramble lap rows and sorting, 2 gives enduro
	 * check rows and points. Any other value builds no detail rows and leaves the rider list
	 * unsorted.
	 */
	int tmpMode;  
	private int connSuccessMsgCount = 2;
	/**
	 * Set true when socketCheckRunnable drops a dead socket and false again when the reconnected
	 * server sends init.1.
	 */
	public boolean disconnected = false;
	/**
	 * Receives event lists, race lists and connection notices for whichever screen called
	 * startConnection.
	 */
	private Messenger outMessenger;
	/**
	 * Receives rider lists, rider details and notices for the rider list screen; set by
	 * getRiderList, and used by the Handler paths without a null check.
	 */
	private Messenger ridersMessenger;
	/**
	 * Chooses the event list filter sent with mEventList.1: 1 live, 2 "one", 3 "two", 4 upcoming.
	 */
	int listPos = 1;
	/**
	 * Picks the sort key for correctedTimeComp. formatRiderList sets it true and then clears it if
	 * any rider lacks an 8-character corrected time, so one such rider switches the whole list to
	 * checkpointTime.
	 */
	private Boolean correctFlag = false;
	/**
	 * Set by clients; decides whether riderChanges pushes are applied and which Messenger gets
	 * connection and message notices.
	 */
	boolean riderListIsBound = false;
	/**
	 * Zero means no rider's detail view is open; otherwise each new score for this rider triggers
	 * a refreshRiderDetails.
	 */
	long watchedRiderId = 0;
	/**
	 * False only while formatRiderList runs; riderChanges adds check it to choose between the live
	 * lists and the overflow lists.
	 */
	private boolean formatRidersComplete = true;
	/**
	 * Stops the lost-connection notice from being repeated to outMessenger on every 3-second tick;
	 * cleared when init.1 arrives after a reconnect.
	 */
	Boolean noConnFlag = false; 
	/**
	 * Limits the incorrect-scoring warning to one per service instance.
	 */
	int scoreIssueMessageCnt = 0;
	
	/**
	 * Binder for same-process clients, which cast it and call getService to reach this instance
	 * directly.
	 */
	public class LocalBinder extends Binder {
		socketService getService() {
			// Return this instance so clients can call public methods
			return socketService.this;
		}
	}

    @Override
    public IBinder onBind(Intent intent) {
    	// Keeps the latest non-null intent from a bind.
    	if(intent != null) {
            mIntent = intent;
    	}
        return mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }
    
    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //If we get killed, after returning from here, restart
        if(intent != null) {
        	// On a sticky restart the system passes a null intent, so the last real one is kept.
        	mIntent = intent;        
        }
        return START_STICKY;
    }
     
    /**
     * Stores the caller's Messenger and list filter, then connects at once if a network is up.
     * Otherwise it starts the 3-second internet poll and sends a connLost notice.
     * MalformedURLException can come only from building the socket with the URL resource.
     */
    public void startConnection(int listPosition, Messenger messenger) {
    	outMessenger = messenger;
    	listPos = listPosition;
    	
		try {
			if(isNetworkAvailable()) {
				socketConn();
			} else {
				// The poll is posted before the notice is sent, so a failed send cannot stop the
				// later connection attempt.
				internetCheck.postDelayed(internetCheckRunnable, 3000);
				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				
				bundle.putString("arrayMethod", "connLost");
				bundle.putString("errMsg", "You have no internet connection.");				
				msg.setData(bundle);
				try {
					outMessenger.send(msg);
				} catch (RemoteException remoteEx) {
					Log.w(getClass().getName(), "Exception sending message", remoteEx);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
    }      
         
    /**
     * True only when there is an active network and it reports itself connected; a null active
     * network counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }    
    
    /**
     * Records where rider data should go and asks the server for the race's riders. The answer
     * comes back as an allRiders push, which then requests scores with mRiderScores.1. The socket
     * must already exist, so startConnection has to be called first.
     */
    public void getRiderList(Messenger messenger) {
    	ridersMessenger = messenger; 
    	
    	socket.emit("mRiderList.1", raceId);
    }
    
    @Override
    public void onCreate(){    	
        super.onCreate();
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        // The lists are created here, so no list field is usable before onCreate runs.
        riders = new ArrayList<HashMap<String, String>>();
        riderScores = new ArrayList<HashMap<String, String>>();
        riderScoresOverflow = new ArrayList<HashMap<String, String>>();
        ridersOverflow = new ArrayList<HashMap<String, String>>();
        Log.d("test", "service started"); 
    }
    
    //When the service is destroyed, assume our job is done.
    @Override
    public void onDestroy(){
    	// Removing both pending Runnables stops any 3-second check from running, or reconnecting,
    	// after the service is gone.
    	riders.clear();
    	riderScores.clear();
    	if(socket != null) { socket.disconnect(); }
    	socketCheck.removeCallbacks(socketCheckRunnable);
    	internetCheck.removeCallbacks(internetCheckRunnable);
        Log.d("test", "service stopped"); 
        super.onDestroy();
    }
    
    /**
     * With watchedRiderId at 0, incoming scores no longer trigger refreshRiderDetails, because
     * that check needs a non-zero id.
     */
    public void unwatchRider() {
    	watchedRiderId = 0;
    }
    
    /**
     * Builds a row per score record of one rider and sends them to ridersMessenger as
     * newRiderDetails, even as an empty list when no scores exist. In mode 1 the columns are lap,
     * checkpoint time, lap time, position and overall. In mode 2 they are check number, standard
     * points, emergency points, check time and a blank. It is synchronized with the socket parsing
     * block and formatRiderList, so riderScores cannot change during the scan.
     */
    public synchronized void getRiderDetails(long riderId) {
        watchedRiderId = riderId;
        HashMap<String, String> rs;
        ArrayList<HashMap<String, String>> tmpRiderDetails = new ArrayList<HashMap<String, String>>();
        String tmpLapTime;
        
        Log.d("test", "riderScores size: " + riderScores.size());
     
        if(riderScores.size() > 0) {
        	int lapdiff, curLap;
        	int i, seconds, minutes, hours, lapBefore = 0;
        	ArrayList<HashMap<String, String>> tmpScores = new ArrayList<HashMap<String, String>>();
        	// The filter keeps arrival order, so the previous element of tmpScores is this rider's
        	// previous record.
        	for(i=0; i<riderScores.size(); i++) {
        		rs = riderScores.get(i);
        		if(Long.parseLong(rs.get("riderId")) == watchedRiderId) { tmpScores.add(rs); }
        	}
        	
        	for(i=0; i<tmpScores.size(); i++) {
        		rs = tmpScores.get(i);
            	HashMap<String, String> map = new HashMap<String, String>();
            	String pos, over;
            	
            	// Records are skipped entirely when tmpMode is neither 1 nor 2.
            	if(tmpMode == 1) {
	            	map.put("col1", rs.get("lap"));
	            	map.put("col2", rs.get("checkpointTime"));
	            	curLap = Integer.parseInt(rs.get("lap"));
	            	// A lap time is computed only when this record is exactly one lap after the
	            	// previous one; lapBefore starts at 0. For example, laps 1, 2 and 4 give
	            	// "---", a time, and "---".
	            	lapdiff = curLap - lapBefore;
	            	if(lapdiff == 1) {
	            		if( Integer.parseInt(rs.get("lap")) > 1) { 
	            			// Reaching this line means i is above 0. For a first record, lapdiff
	            			// equals 1 only at lap 1, and the lap > 1 test rejects that case.
	            			HashMap<String, String> lastRs = tmpScores.get(i-1);
	            			// When the previous record has no checkpoint time, col3 is simply left
	            			// out of the row.
	            			if(lastRs.get("checkpointTime") != null) {
	            				String lastCheckpointTime = lastRs.get("checkpointTime").toString();
	            				String[] result1 = rs.get("checkpointTime").split(":");
	            				String[] result2 = lastCheckpointTime.split(":");

	            				// Times are "HH:MM:SS" converted to milliseconds. For example,
	            				// "00:52:10" gives 3,130,000, and a previous "00:45:40" gives
	            				// 2,740,000.
	            				int time1 = (Integer.parseInt(result1[0]) * (3600*1000)) + (Integer.parseInt(result1[1]) * 60 * 1000)  + (Integer.parseInt(result1[2]) * 1000);
	            				int time2 = (Integer.parseInt(result2[0]) * (3600*1000)) + (Integer.parseInt(result2[1]) * 60 * 1000)  + (Integer.parseInt(result2[2]) * 1000);
	            				
            					long lapTime = time1 - time2;
	            				// Continuing the example, 390,000 ms gives 30 seconds, 6 minutes
	            				// and 0 hours, shown as "6m 30s".
	            				seconds = (int) (lapTime / 1000) % 60 ;
	            				minutes = (int) ((lapTime / (1000*60)) % 60);
	            				hours   = (int) ((lapTime / (1000*60*60)) % 24);
	            				// The hours part is shown only when it is above 0 and not 12. For
	            				// example, 3,900,000 ms gives "1h 5m 0s".
	            				if((hours > 0) && (hours != 12)) { tmpLapTime =  Integer.toString(hours) + "h " + Integer.toString(minutes) + "m " + Integer.toString(seconds) + "s"; }
	            				else { tmpLapTime =  Integer.toString(minutes) + "m " + Integer.toString(seconds) + "s"; }
	            				map.put("col3", tmpLapTime);
	            			}
	            		} else { map.put("col3", "---");  } 
	            	} else { map.put("col3", "---"); }
	            	// Updated for every record, including those that got "---", so each lap is
	            	// compared with the record just before it.
	            	lapBefore = curLap;
	            	pos = rs.get("position");
	            	// A position or overall of "0" means not yet placed and is shown as "-".
	            	if(!pos.equals("0")) { map.put("col4", pos); } else { map.put("col4", "-"); }
	            	over = rs.get("overall");
	            	if(!over.equals("0")) { map.put("col5", over); } else { map.put("col5", "-"); } 
	            	tmpRiderDetails.add(map);            		
            	} else if(tmpMode == 2) {
    	        	// Enduro rows copy the record's values unchanged, with no derived column.
    	        	map.put("col1", rs.get("checkNumber"));		        	
    	        	map.put("col2", rs.get("stdPoints"));
    	        	map.put("col3", rs.get("emerPoints"));
    	        	map.put("col4", rs.get("checkTime"));
    	        	map.put("col5", "");
    	        	tmpRiderDetails.add(map);            		
            	}	        	
        	}
        }
    	// Sent even when the rider has no scores, so the detail screen always gets an answer.
    	Message msg = Message.obtain();
    	Bundle bundle = new Bundle();
    	bundle.putSerializable("RiderDetailsArray", tmpRiderDetails);
    	bundle.putString("arrayMethod", "newRiderDetails");
    	msg.setData(bundle);
    	try {
    		ridersMessenger.send(msg);
    	} catch (RemoteException remoteEx) {
    		Log.w(getClass().getName(), "Exception sending message", remoteEx);
    	}
     }
    
	/**
	 * Opens a new connection to the URL resource. The headers sent are connTime (epoch seconds),
	 * authKey (an MD5 hex of those seconds followed by a fixed suffix), clienttype, userEmail and
	 * systemId. It then registers the callback that handles every server push. Each call replaces
	 * the socket field; socketCheckRunnable disconnects the old socket before calling it again.
	 */
	private void socketConn() throws MalformedURLException {
      socket = new SocketIO(getString(R.string.socket_url));
      // Whole seconds since the epoch, as a decimal string; the same string is hashed, so the
      // server can recompute the key from the connTime header.
      Long tsLong = System.currentTimeMillis()/1000;
      String ts = tsLong.toString();
      String tmpHash = md5(ts+"AUTH_SALT");
      socket.addHeader("connTime", ts);
      socket.addHeader("authKey", tmpHash);
      socket.addHeader("clienttype", "android");
      
      /******************* Get the users email address *********************/
      Pattern emailPattern = Patterns.EMAIL_ADDRESS;
      
      // Reading accounts needs the account permission. If no account name matches the email
      // pattern, userEmail keeps its earlier value, which is null before any match.
      Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
      for (Account account : accounts) {
          if (emailPattern.matcher(account.name).matches()) {
              userEmail = account.name;
              BugSenseHandler.setUserIdentifier(userEmail);
              break; // stop after first email match
          }
      }
      socket.addHeader("userEmail", userEmail);
      socket.addHeader("systemId", "1");
      Log.d("SocketIO", "headers: "+socket.getHeaders().toString());
      
      // Every push from this connection goes through this anonymous callback.
      socket.connect(new IOCallback() {

          // Dispatches each JSON push on its "requestType". The checks are independent ifs, but
          // only one can match a given string. A JSONException anywhere abandons the rest of that
          // push and is reported. The lock is released before the Handler runs the queued work.
          @Override
          public void onMessage(JSONObject json, IOAcknowledge ack) {
    			JSONObject rAction;
    			JSONArray rAdd;
    			JSONObject rEvent;
    			JSONObject rChange;
    			JSONArray rRemove;
    			HashMap<String, String> map;
    			Message msg;
    			Bundle bundle; 
              // the rider lists change here, on the socket's thread, and are read on the main thread
              synchronized(socketService.this) {
              try {
                String rType = json.getString("requestType");
                
                // A race change makes the service ask again for the races of the current event;
                // the reply arrives as a raceDetails push.
                if(rType.equals("raceChange")) {
                	socket.emit("mRaceList.1", cEId);
                }
                // An event change repeats the event list request with the filter chosen in
                // startConnection; an unknown listPos falls back to the live list.
                if(rType.equals("eventChange")) {
		          	 switch(listPos) {
		          	 	case 1: socket.emit("mEventList.1", "live"); break;
		          	 	case 2: socket.emit("mEventList.1", "one"); break;
		          	 	case 3: socket.emit("mEventList.1", "two"); break;
		          	 	case 4: socket.emit("mEventList.1", "upcoming");break;
		     	     	default: socket.emit("mEventList.1", "live"); break;
		          	 }			
                }
                // Rider changes are applied only while the rider list is bound; changes that
                // arrive while unbound are dropped, so the list must be fetched again with
                // getRiderList.
                if(rType.equals("riderChanges") && riderListIsBound) {
                	rAction = json.getJSONObject("action");
                	// An "add" value of JSON null is read back by org.json as the string "null",
                	// which marks a push with nothing to add.
                	if(!rAction.getString("add").equals("null")) {
                		rAdd = rAction.getJSONArray("add");
                		if(rAdd.length() > 0) { 
                			for(int i=0; i<rAdd.length(); i++) {
                				rChange = rAdd.getJSONObject(i);
                				String addType = rChange.getString("type");
                				if(addType.equals("rider")) {
		                    			map = new HashMap<String, String>();
		                    			map.put("id", rChange.getString("id"));
		                    			map.put("firstName", rChange.getString("firstName"));
		                    			map.put("lastName", rChange.getString("lastName"));
		                    			map.put("number", rChange.getString("number"));
		                    			map.put("brand", rChange.getString("brand"));
		                    			map.put("country", rChange.getString("country"));
		                    			map.put("class", rChange.getString("className"));
		                    			map.put("image", rChange.getString("image"));
		                    			map.put("sponsors", rChange.getString("sponsors"));
		                    			map.put("registerFlag", rChange.getString("registerFlag"));
		                    			// A new rider is added before any held riders, and the
		                    			// overflow list is emptied only on this path.
		                    			if(formatRidersComplete) { 
		                    				riders.add(map); 
		                    				riders.addAll(ridersOverflow);
		                    				ridersOverflow.clear();
		                    			} else { 
		                    				ridersOverflow.add(map); 
		                    			}
                				} else if(addType.equals("riderScore")) {
                					map = new HashMap<String, String>();
                					map.put("id", rChange.getString("id"));
                					map.put("riderId", rChange.getString("riderId"));
                        			map.put("position", rChange.getString("position"));
                        			map.put("lap", rChange.getString("lap"));
                        			map.put("checkpointTime", rChange.getString("checkpointTime"));
                        			map.put("correctedTime", rChange.getString("correctedTime"));
                        			map.put("overall", rChange.getString("overall"));
                        			map.put("checkNumber", rChange.getString("checkNumber"));
                        			map.put("checkTime", rChange.getString("checkTime"));
                        			map.put("stdPoints", rChange.getString("stdPoints"));
                        			map.put("emerPoints", rChange.getString("emerPoints"));
                        			map.put("penalty", rChange.getString("penalty"));
                        			map.put("advance", rChange.getString("advance"));
			                    			// Held scores are flushed only when a later score
			                    			// arrives while formatting is not running.
			                    			if(formatRidersComplete) { 
			                    				// the held scores came first: the laps stay in order
			                    				riderScores.addAll(riderScoresOverflow);
			                    				riderScores.add(map);
			                    				riderScoresOverflow.clear();
			                    			} else { 
			                    				riderScoresOverflow.add(map);
			                    			}
				            			
                			// check if this rider is currently in the extended view
				            		if( (watchedRiderId != 0) && (watchedRiderId == Long.parseLong(rChange.getString("riderId")) )) {
				                		// The refresh goes through the Handler, so the detail rows
				                		// are rebuilt on the main thread once this parsing block
				                		// has released the lock.
				                		msg = handler.obtainMessage();
				                        bundle = new Bundle();
				                        bundle.putString("arrayMethod", "refreshRiderDetails");         
				                        msg.setData(bundle);
				                        handler.sendMessage(msg); 	
				            		}
                				}
                			}
                			// One formatRiders request is queued per add batch, after all its
                			// entries are stored, and only when formatting is not already under
                			// way.
                			if(formatRidersComplete) {
                				msg = handler.obtainMessage();
                				bundle = new Bundle();
                				bundle.putString("arrayMethod", "formatRiders");         
                				msg.setData(bundle);
                				handler.sendMessage(msg);
                			}
                		}
                	}
                		
                	// Only the first remove entry is read. An "all" value of "1" empties both
                	// rider lists, and clearRiders is forwarded whatever the value.
                	if(!rAction.getString("remove").equals("null")) {
	                	rRemove = rAction.getJSONArray("remove"); 
		            		if(rRemove.length() > 0) {
		            			rChange = rRemove.getJSONObject(0);
		            			// check if all riders were deleted
		            			if(rChange.getString("all").equals("1")) { riders.clear(); riderScores.clear(); }
		            				
		                		msg = handler.obtainMessage();
		                        bundle = new Bundle();
		                        bundle.putString("arrayMethod", "clearRiders");         
		                        msg.setData(bundle);
		                        handler.sendMessage(msg);
		            		}	
                	}
                }                
                // Builds one map per event and sends them to outMessenger as newEvents, or sends
                // noEvents when the add array is empty. While the rider list is bound, an event
                // whose id matches cEId also gets its name pushed to that screen.
                if(rType.equals("eventDetails")) {
                	rAction = json.getJSONObject("action"); 	
	            	rAdd = rAction.getJSONArray("add");
	            	Log.d("SocketIO", "Length of add array " + rAdd.length());
	            	ArrayList<HashMap<String, String>> events = new ArrayList<HashMap<String, String>>();
	            	if(rAdd.length() > 0) {
			            for(int i=0; i<rAdd.length(); i++) {
			            	rEvent = rAdd.getJSONObject(i);
	            			map = new HashMap<String, String>();
	            			
	            			String tmpId = rEvent.getString("id");
	            			map.put("eId", tmpId);
	            			String tmpName = rEvent.getString("eventName");
	            			map.put("eName", tmpName);	    
	            			
	            			if(riderListIsBound) {
	    			        	Log.d("test", "event change pushed. riderlist is bound.");
	            				// Both ids are parsed as integers before comparing, so "007" and
	            				// "7" count as the same event.
	            				if(Integer.parseInt(cEId) == Integer.parseInt(tmpId)) {
	    				        	Log.d("test", "resent event name to the riderList activity for the eventId: " + cEId);
	    	                		msg = Message.obtain();
	    	                        bundle = new Bundle();

	    	                        bundle.putString("arrayMethod", "eventDetailsChange");
	    	                        bundle.putString("eName", tmpName);
	    	                        msg.setData(bundle);
	    	                        try {
	    	                        	ridersMessenger.send(msg);
	    	                        } catch (RemoteException remoteEx) {
	    	                        	Log.w(getClass().getName(), "Exception sending message", remoteEx);
	    	                        }
	            				}            				
	            			}
	            			
	            			map.put("pName", rEvent.getString("promoterName"));
	            			map.put("startDate", rEvent.getString("eventDate"));
	            			map.put("endDate", rEvent.getString("eventEndDate"));
	            			String eventType = rEvent.getString("eventType");
	            			// "n/a" from the server becomes an empty string, so the list shows
	            			// nothing for a missing type or country.
	            			if(eventType.equals("n/a")) { eventType = ""; }
	            			map.put("eventType", eventType);
	            			String eventCountry = rEvent.getString("eventCountry");
	            			if(eventCountry.equals("n/a")) { eventCountry = ""; }
	            			map.put("eventCountry", eventCountry);
	            			map.put("pImage", rEvent.getString("pImage"));
	            			events.add(map);
			            }
	            	}
	            	
	            	if(events.size() > 0) {
	                	msg = Message.obtain();
	                    bundle = new Bundle();

	                    bundle.putSerializable("EventArray", events);
	                    bundle.putString("arrayMethod", "newEvents");
	                    msg.setData(bundle);
	                    try {
	                    	outMessenger.send(msg);
	                    } catch (RemoteException remoteEx) {
	                    	Log.w(getClass().getName(), "Exception sending message", remoteEx);
	                    }
	            	} else {
	                	msg = Message.obtain();
	                    bundle = new Bundle();

	                    bundle.putString("arrayMethod", "noEvents");
	                    msg.setData(bundle);
	                    try {
	                    	outMessenger.send(msg);
	                    } catch (RemoteException remoteEx) {
	                    	Log.w(getClass().getName(), "Exception sending message", remoteEx);
	                    }
	            	}
                }
                // Only the first message in the add array is shown, with a "Promoter Message: "
                // prefix added by the Handler. ridersComplete.1 is emitted whether or not any
                // message was present.
                if(rType.equals("raceMessage")) {
                	rAction = json.getJSONObject("action"); 	
	            	JSONArray rAddLive = rAction.getJSONArray("add");
	            	Log.d("SocketIO", "Length of message add array " + rAddLive.length());
	            	if(rAddLive.length() > 0) {
		            	Log.d("SocketIO", "length is greater than 0");	
	            		// An empty add array sends no message, but the acknowledgement below still
	            		// goes out.
	            		JSONObject tmpItem = rAddLive.getJSONObject(0);
		        		msg = handler.obtainMessage();
		                bundle = new Bundle();
		                bundle.putString("arrayMethod", "displayRaceMessage");    	                
		                bundle.putString("messageToShow", tmpItem.getString("message"));
		                msg.setData(bundle);
		                handler.sendMessage(msg);
	            	}
	            	socket.emit("ridersComplete.1");
                }
                // Builds one map per race for outMessenger and sends newRaces, even as an empty
                // list. While the rider list is bound, the race matching raceId also sends its
                // changed name, status, track length and image.
                if(rType.equals("raceDetails")) {
    				Log.d("SocketIO", "Server said (json) " + json.toString(2));
                	rAction = json.getJSONObject("action"); 	
	            	// isPurchased is read once at the top level and copied into every race map.
	            	int isPurchased = json.getInt("isPurchased");
	            	JSONArray rAddLive = rAction.getJSONArray("add");
	            	ArrayList<HashMap<String, String>> races = new ArrayList<HashMap<String, String>>();
	            	if(rAddLive.length() > 0) {
	            		for(int i=0; i<rAddLive.length(); i++) {
		            		JSONObject tmpItem = rAddLive.getJSONObject(i);
		            			map = new HashMap<String, String>();
		            		
		            			String tmpId = tmpItem.getString("id"); 
		            			map.put("rId", tmpId);
		            			String tmpName = tmpItem.getString("raceName");
		            			map.put("rName", tmpName);
		            			String tmpStatus = tmpItem.getString("status"); 
		            			map.put("rStatus", tmpStatus);
		            			String tmpLength = tmpItem.getString("trackLength");
		            			// The track length is stored under the "lastActivity" key, while
		            			// the raceDetailsChange message below sends it as "trackLength".
		            			map.put("lastActivity", tmpLength);	
		            			String tmpImage = tmpItem.getString("trackImage");
		            			map.put("trackImage", tmpImage);
		            			// The numeric mode is kept as "intMode" and mapped to a label: 1
		            			// Hare Scramble, 2 Enduro, 3 Mountain Bike, anything else Unknown.
		            			// A non-numeric mode throws NumberFormatException, which the
		            			// JSONException handler does not catch.
		            			int raceMode = Integer.parseInt(tmpItem.getString("mode"));
		            			map.put("isPurchased", Integer.toString(isPurchased));
		            			
		            			String mode = "Unknown";
		            			if(raceMode == 1) { mode = "Hare Scramble"; }
		            			else if(raceMode == 2) { mode = "Enduro"; }
		            			else if(raceMode == 3) { mode = "Mountain Bike"; }
		            			map.put("mode", mode);
		            			map.put("intMode", tmpItem.getString("mode"));
		            			races.add(map);	
		            			
	                			if(riderListIsBound) {
	                				// The long raceId is compared with the id parsed as an int.
	                				if(raceId == Integer.parseInt(tmpId)) {
	    	                        	msg = Message.obtain();
	    	                            bundle = new Bundle();
	    	                            bundle.putString("arrayMethod", "raceDetailsChange");
	    	                            bundle.putString("rName", tmpName);
	    	                            bundle.putString("rStatus", tmpStatus);
	    	                            bundle.putString("trackLength", tmpLength);	
	    	                            bundle.putString("trackImage", tmpImage);
	    	                            msg.setData(bundle);
	    	                            try {
	    	                            	ridersMessenger.send(msg);
	    	                            } catch (RemoteException remoteEx) {
	    	                            	Log.w(getClass().getName(), "Exception sending message", remoteEx);
	    	                            }		                					
	                				}
	                			}	            			
	            		}
	            	}
                	// Sent even when no races came back, so the race screen can show an empty
                	// list.
                	msg = Message.obtain();
                    bundle = new Bundle();
                    bundle.putSerializable("RaceArray", races);
                    bundle.putString("arrayMethod", "newRaces");
                    msg.setData(bundle);
                    try {
                    	outMessenger.send(msg);
                    } catch (RemoteException remoteEx) {
                    	Log.w(getClass().getName(), "Exception sending message", remoteEx);
                    }
                }
                // Replaces the rider list with the full set from the server and then requests the
                // scores. Formatting waits for the allRiderScores reply, because formatting needs
                // scores and riders together.
                if(rType.equals("allRiders")) {
	            	rAction = json.getJSONObject("action");
        			JSONArray rAddLive = rAction.getJSONArray("add");
        			JSONObject tmpItem;
	            		
        			// reset arrays so no duplicates
        			riders.clear();
        			riderScores.clear();
        				
	        			// With riders present, scores are requested and formatting waits for them.
	        			// With none, formatRiders is queued at once, and the Handler then reports
	        			// "There are no riders yet!".
	        			if(rAddLive.length() > 0) {		
			                 for(int i=0; i<rAddLive.length(); i++) {	
				            	tmpItem = rAddLive.getJSONObject(i);
						        map = new HashMap<String, String>();		
						        map.put("id", tmpItem.getString("id"));
						        map.put("firstName", tmpItem.getString("firstName"));
						        map.put("lastName", tmpItem.getString("lastName"));
						        map.put("number", tmpItem.getString("number"));
						        map.put("brand", tmpItem.getString("brand"));
						        map.put("country", tmpItem.getString("country"));
						        map.put("class", tmpItem.getString("className"));
						        map.put("image", tmpItem.getString("image"));
						        map.put("sponsors", tmpItem.getString("sponsors"));
						        // A registerId above 0 becomes registerFlag "1", matching the flag
						        // that riderChanges adds carry directly.
						        if(Long.parseLong(tmpItem.getString("registerId")) > 0) { map.put("registerFlag", "1"); }
						        else { map.put("registerFlag", "0"); }
					        	riders.add(map);
			                 }
					        	
						        // get scores
						        socket.emit("mRiderScores.1", raceId);
	        			} else {		        	
	        				msg = handler.obtainMessage();
		                    bundle = new Bundle();
		                    bundle.putString("arrayMethod", "formatRiders");         
		                    msg.setData(bundle);
		                    handler.sendMessage(msg);		
	        			}
	        	}
                // Appends every received score to riderScores, which the preceding allRiders push
                // cleared. It then queues formatRiders whether or not any scores came.
                if(rType.equals("allRiderScores")) {
	            	rAction = json.getJSONObject("action");
        			JSONArray rAddLive = rAction.getJSONArray("add");
        			JSONObject tmpItem;
	            		
	        			if(rAddLive.length() > 0) {		
			                 for(int i=0; i<rAddLive.length(); i++) {	
				            	tmpItem = rAddLive.getJSONObject(i);
	        					map = new HashMap<String, String>();	        					
            					map.put("id", tmpItem.getString("id"));
                    			map.put("riderId", tmpItem.getString("riderId"));
                    			map.put("position", tmpItem.getString("position"));
                    			map.put("lap", tmpItem.getString("lap"));
                    			map.put("checkpointTime", tmpItem.getString("checkpointTime"));
                    			map.put("correctedTime", tmpItem.getString("correctedTime"));
                    			map.put("overall", tmpItem.getString("overall"));
                    			map.put("checkNumber", tmpItem.getString("checkNumber"));
                    			map.put("checkTime", tmpItem.getString("checkTime"));
                    			map.put("stdPoints", tmpItem.getString("stdPoints"));
                    			map.put("emerPoints", tmpItem.getString("emerPoints"));
                    			map.put("penalty", tmpItem.getString("penalty"));
                    			map.put("advance", tmpItem.getString("advance"));
					        	riderScores.add(map);
			                 }
	        			}
	    			
	   					// Formatting is queued even for an empty score array, so riders without
	   					// scores are still listed.
	   					msg = handler.obtainMessage();
	   					bundle = new Bundle();
	   					bundle.putString("arrayMethod", "formatRiders");         
	   					msg.setData(bundle);
	   					handler.sendMessage(msg);		
	        	}

              }catch (JSONException e) {
            	  // The error is reported and logged, and the connection stays open for later
            	  // pushes.
            	  BugSenseHandler.sendExceptionMessage("SocketIO", "JSON Received Error", e);	
            	  Log.d("SocketIO", "Json error: ", e);
            	  Log.d("SocketIO", "Json error: " + e.getMessage());
              }
              }
          }

          @Override
          public void onMessage(String data, IOAcknowledge ack) {
              // Plain string messages are only logged.
              Log.d("SocketIO", "Server said: " + data);
          }
		/*	*****************************************************************
		 *	**************  On Error handling   ******************************
		 *	*****************************************************************/
          @Override
          public void onError(SocketIOException socketIOException) {
        	  socketIOException.getMessage().toString();
        	  // Errors during a reconnection are expected and are neither reported nor logged.
        	  if(!reconnect) { 
	        	  BugSenseHandler.sendExceptionMessage("SocketIO", "SocketIO Exception in onError", socketIOException);	
	        	  Log.d("SocketIO", "Connection error: " + socketIOException.getMessage());
	        	  Log.d("SocketIO", "Connection error 2: " + Log.getStackTraceString(socketIOException));
        	  }

          }
		/*	*****************************************************************
		 *	**************  Event handling   *********************************
		 *	*****************************************************************/
          @Override
          public void onDisconnect() {
              Log.d("SocketIO", "Connection terminated");
          }

          @Override
          public void onConnect() {
	            // Connection handling starts with the server's init.1 event, not here.
	            Log.d("SocketIO", "Connection established");
          }
  		
          // Handles named events. args[0] is tested with equals against Boolean true or the
          // Integers 0, 1 and 2, so a value of another boxed type matches none of the branches.
          @Override
          public void on(String event, IOAcknowledge ack, Object... args) {
			/*	*****************************************************************
			 *	****************	Subscribe to emails ***************************
			 *	*****************************************************************/       
              if( ("promoterEmailListSubscribed.1").equals(event)) { 
                	// A confirmed subscription shows a sounded notice through the Handler and
                	// tells the rider list to remove its subscribe option; nothing is shown while
                	// unbound.
                	if( (args[0]).equals(true)) {
                		if( riderListIsBound) {
		            		Message msg = handler.obtainMessage();
		                    Bundle bundle = new Bundle();
		                    bundle.putString("arrayMethod", "sendRiderListMessage");
		                    bundle.putString("messageToShow", "You will now receive emails every time this promoter creates a new event!");
		                    msg.setData(bundle);
		                    handler.sendMessage(msg);        	                		
    	                	// A fresh Message is needed because the first one now belongs to the
    	                	// Handler's queue.
    	                	msg = Message.obtain();
    	                    bundle = new Bundle();
    	                    bundle.putString("arrayMethod", "removeEmailOption");
    	                    msg.setData(bundle);
    	                    try {
    	                    	ridersMessenger.send(msg);
    	                    } catch (RemoteException remoteEx) {
    	                    	Log.w(getClass().getName(), "Exception sending message", remoteEx);
    	                    } 
                		}
                	}
    			} 
			/*	*****************************************************************
			 *	****************	Remove from promoter email list ***************
			 *	*****************************************************************/                 
              if( ("removedFromPromoterEmailList.1").equals(event)) { 
                	// A confirmed removal shows a notice and tells the rider list to offer the
                	// subscribe option again.
                	if( (args[0]).equals(true)) {
                		if( riderListIsBound) {
	                		Message msg = handler.obtainMessage();
	                        Bundle bundle = new Bundle();
	                        bundle.putString("arrayMethod", "sendRiderListMessage");
	                        bundle.putString("messageToShow", "You have been removed from this promoters events email list.");
	                        msg.setData(bundle);
	                        handler.sendMessage(msg);       

	                        msg = Message.obtain();
    	                    bundle = new Bundle();
    	                    Log.d("test", "calling addEmailOption in the riderlist activity");
    	                    bundle.putString("arrayMethod", "addEmailOption");
    	                    msg.setData(bundle);
    	                    try {
    	                    	ridersMessenger.send(msg);
    	                    } catch (RemoteException remoteEx) {
    	                    	Log.w(getClass().getName(), "Exception sending message", remoteEx);
    	                    }                   		
                		}
                	}
    			}    			
			/*	*****************************************************************
			 *	****************	Check promoter email list ********************
			 *	*****************************************************************/ 
              if( ("checkPromoterEmailSubscribed.1").equals(event) && riderListIsBound) { 
                	// 0 removes the subscribe option, 1 adds it and 2 hides it; any other value
                	// changes nothing.
                	if( (args[0]).equals(0)) {
	                	Message msg = Message.obtain();
	                    Bundle bundle = new Bundle();
	                    bundle.putString("arrayMethod", "removeEmailOption");
	                    msg.setData(bundle);
	                    try {
	                    	ridersMessenger.send(msg);
	                    } catch (RemoteException remoteEx) {
	                    	Log.w(getClass().getName(), "Exception sending message", remoteEx);
	                    }                			
    				} else if( (args[0]).equals(1)) {
	                	Message msg = Message.obtain();
	                    Bundle bundle = new Bundle();
	                    Log.d("test", "calling addEmailOption in the riderlist activity");
	                    bundle.putString("arrayMethod", "addEmailOption");
	                    msg.setData(bundle);
	                    try {
	                    	ridersMessenger.send(msg);
	                    } catch (RemoteException remoteEx) {
	                    	Log.w(getClass().getName(), "Exception sending message", remoteEx);
	                    }                   		
    				} else if( (args[0]).equals(2)) {
	                	Message msg = Message.obtain();
	                    Bundle bundle = new Bundle();
	                    bundle.putString("arrayMethod", "hideEmailOption");
	                    msg.setData(bundle);
	                    try {
	                    	ridersMessenger.send(msg);
	                    } catch (RemoteException remoteEx) {
	                    	Log.w(getClass().getName(), "Exception sending message", remoteEx);
	                    }                  			
    				}   				
    			} 
			/*	*****************************************************************
			 *	**************  Show message by the host	**********************
			 *	*****************************************************************/ 
              if( ("showMessage.1").equals(event)) { 
                    // The host's message goes to whichever screen is active with msgCount 15. When
                    // the rider list is bound, the riders are also fetched again.
                    if(args.length > 0) {
          				if( riderListIsBound) {

                    		Message msg = Message.obtain();
                            Bundle bundle = new Bundle();

                            bundle.putString("arrayMethod", "loaderMsg");
                            bundle.putString("msg", args[0].toString());
                            bundle.putInt("msgCount", 15);           
                            msg.setData(bundle);
                            try {
                            	ridersMessenger.send(msg);
                            } catch (RemoteException remoteEx) {
                            	Log.w(getClass().getName(), "Exception sending message", remoteEx);
                            }
        					
			        		// The new rider list is requested right after the notice is sent.
			        		socket.emit("mRiderList.1", raceId);
            			} else {
            	            Message msg = Message.obtain();
               	            Bundle bundle = new Bundle();

               	            bundle.putString("arrayMethod", "loaderMsg");
               	            bundle.putString("msg", args[0].toString());
               	            bundle.putInt("msgCount", 15);
               	            msg.setData(bundle);
               	            try {
               	            	outMessenger.send(msg);
               	            } catch (RemoteException remoteEx) {
               	            	Log.w(getClass().getName(), "Exception sending message", remoteEx);
               	            }
            			}
                    }
    			} 
			/*	*****************************************************************
			 *	********  Free weekend message dialog	**************************
			 *	*****************************************************************/ 
              if( ("freeWeekend").equals(event) && args.length > 0) { 
	                    	// The event's argument is not read; only the messageDialog command is
	                    	// sent, and only to outMessenger.
	                    	Message msg = Message.obtain();
	                        Bundle bundle = new Bundle();

	                        bundle.putString("arrayMethod", "messageDialog");                  
	                        msg.setData(bundle);
	                        try {
	                        	outMessenger.send(msg);
	                        } catch (RemoteException remoteEx) {
	                        	Log.w(getClass().getName(), "Exception sending message", remoteEx);
	                        }
    			} 
			/*	***************************************************
			 *	********* Init occurs on server connection	********
			 *	***************************************************/
              if( ("init.1").equals(event) && args.length > 0) {
            	  // The server sends init.1 after each successful connection, so this is where
            	  // both the first start and every reconnection are finished.
            	  Log.d("SocketIO", "Server says: " + args[0]);
            	  
		          	 // Unlike the eventChange branch there is no default case here, so a listPos
		          	 // outside 1 to 4 requests no event list.
		          	 switch(listPos) {
		          	 	case 1: socket.emit("mEventList.1", "live"); break;
		          	 	case 2: socket.emit("mEventList.1", "one"); break;
		          	 	case 3: socket.emit("mEventList.1", "two"); break;
		          	 	case 4: socket.emit("mEventList.1", "upcoming");break;
			     	} 

		          	 // The check loop reposts itself, so it is started only on the first
		          	 // connection; starting it again on every reconnect would run parallel loops.
		          	 if(!reconnect) {
		          		 socketCheck.postDelayed(socketCheckRunnable, 3000);
		          	 } else {
		          		 // if the event details activity is alive, display the success message
		          		noConnFlag = false; 		          		 
	                	// A successful reconnect clears the lost-connection state, so a later drop
	                	// notifies the client again.
	                	connSuccessMsgCount = 0;
	                	disconnected = false;
	                	// The rider list screen gets the recovery notice and a fresh rider
	                	// request; otherwise the notice goes to outMessenger.
	                	if( riderListIsBound) {
	            	        Message msg = Message.obtain();
	                        Bundle bundle = new Bundle();

	                        bundle.putString("arrayMethod", "loaderMsg");
	                        bundle.putString("msg", "Live connection is back!");
	                        bundle.putInt("msgCount", 3);            
	                        msg.setData(bundle);
	                        try {
	                        	ridersMessenger.send(msg);
	                        } catch (RemoteException remoteEx) {
	                        	Log.w(getClass().getName(), "Exception sending message", remoteEx);
	                        }	                			
	                			
	            	        socket.emit("mRiderList.1", raceId);
		            	} else {
		        	        Message msg = Message.obtain();
		        	        Bundle bundle = new Bundle();

		        	        bundle.putString("arrayMethod", "loaderMsg");
		        	        bundle.putString("msg", "Live connection is back!");
		        	        bundle.putInt("msgCount", 3);
		        	        msg.setData(bundle);
		        	        try {
		        	        	outMessenger.send(msg);
		        	        } catch (RemoteException remoteEx) {
		        	        	Log.w(getClass().getName(), "Exception sending message", remoteEx);
		        	        }		            		
		            	}
	        		 }
		          	 
		      		Log.d("SocketIO", "header: "+socket.getHeaders());
    			
              }           }}); 

    }    

  	/**
  	 * Returns the lowercase hex MD5 of the string's default-charset bytes: 16 bytes give 32
  	 * characters. It returns an empty string when the MD5 algorithm is unavailable.
  	 */
  	private String md5(String s) {
  	    try {
  	        // Create MD5 Hash
  	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
  	        digest.update(s.getBytes());
  	        byte messageDigest[] = digest.digest();
  	 
  	        // Create Hex String
  	        StringBuffer hexString = new StringBuffer();
  	        for (int i = 0; i < messageDigest.length; i++) {
  	            // Masking with 0xFF makes negative bytes positive. For example, byte -1 becomes
  	            // 255 and then "ff", and byte 5 becomes "5" and is padded to "05".
  	            String h = Integer.toHexString(0xFF & messageDigest[i]);
  	            while (h.length() < 2)
  	                h = "0" + h;
  	            hexString.append(h);
  	        }
  	        return hexString.toString();
  	 
  	    } catch (NoSuchAlgorithmException e) {
  	        e.printStackTrace();
  	    }
  		return "";
  	}

	/**
	 * Polls every 3 seconds until a network appears, then connects once and stops reposting.
	 */
	private Runnable internetCheckRunnable = new Runnable() 
  	{
  	    public void run() 
  	    {
    			if(isNetworkAvailable()) {
    				
               	    	try {
		                // A connect attempt here does not start the socket check loop itself; that
		                // happens when the server answers with init.1.
		                socketConn();
						} catch (MalformedURLException e) {
							e.printStackTrace();

						} 

    			} else {
    				internetCheck.postDelayed(this, 3000);
    			}
  	    }
  	};
  	
  	private Runnable socketCheckRunnable = new Runnable()
  	{
  	    public void run() 
  	    {
    			// Runs every 3 seconds from the first init.1 until onDestroy. Each tick with a
    			// network and a dead socket notifies the client, drops the socket and builds a new
    			// one, so a new attempt is made each tick until one connects.
    			if(isNetworkAvailable()) {
                	 // The socket is never null here, because the loop starts only from init.1,
                	 // which a connected socket delivers.
                	 if(!socket.isConnected()) {  
                    	// noConnFlag is set only after notifying outMessenger, so the rider list
                    	// screen is told again on every tick.
                    	if(!noConnFlag) {
                			if( riderListIsBound) {
  	              	            Message msg = Message.obtain();
  	                            Bundle bundle = new Bundle();

  	                            bundle.putString("arrayMethod", "connLost");
  	                            bundle.putString("errMsg", "Live connection is lost...");           
  	                            msg.setData(bundle);
  	                            try {
  	                            	ridersMessenger.send(msg);
  	                            } catch (RemoteException remoteEx) {
  	                            	Log.w(getClass().getName(), "Exception sending message", remoteEx);
  	                            } 	
                			} else {  	              	            
                	            Message msg = Message.obtain();
  	              	            Bundle bundle = new Bundle();
  	              	            bundle.putString("arrayMethod", "connLost");
  	              	            bundle.putString("errMsg", "Live connection is lost...");           
  	              	            msg.setData(bundle);
  	              	            try {
  	              	            	outMessenger.send(msg);
  	              	            } catch (RemoteException remoteEx) {
                              	Log.w(getClass().getName(), "Exception sending message", remoteEx);
  	              	            }
  	              	            
  								// Later ticks skip the outMessenger notice until init.1 clears
  								// this flag.
  								noConnFlag = true;                			
                			}
                		}
                		disconnected = true;
                		// The old socket is closed before socketConn replaces the field, so it
                		// cannot keep delivering pushes alongside the new one.
                		socket.disconnect();  
  				        	 
  				    	try {
  				    		// flag to not display messages on error for a reconnection
  				    		reconnect = true;					    		
  				    		
  								socketConn();
  							} catch (MalformedURLException e) {
  					        	  Log.d("SocketIO", "error: ", e);
  					        	  Log.d("SocketIO", "error: " + e.getMessage());
  							}  						  
                	 } else {         
             		 // Once the socket is connected again, onError reports resume.
             		 reconnect = false;
             	 }                 	
            } else {
            	// With no network the client is told on every tick, and the loop keeps running so
            	// it can reconnect once the network returns.
            	if( riderListIsBound) {
          			Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                         
                    bundle.putString("arrayMethod", "connLost");
                    bundle.putString("errMsg", "You have no internet connection.");           
                    msg.setData(bundle);
                    try {
                    	ridersMessenger.send(msg);
                    } catch (RemoteException remoteEx) {
                    	Log.w(getClass().getName(), "Exception sending message", remoteEx);
                    }	              	            	
            	} else {
        	            Message msg = Message.obtain();
        	            Bundle bundle = new Bundle();
        	            
        	            bundle.putString("arrayMethod", "connLost");
        	            bundle.putString("errMsg", "You have no internet connection.");           
        	            msg.setData(bundle);
        	            try {
        	            	outMessenger.send(msg);
        	            } catch (RemoteException remoteEx) {
                        	Log.w(getClass().getName(), "Exception sending message", remoteEx);
        	            }
        	            
					noConnFlag = true;                			
            	}
            }
               
            // Always reposted, so the check never stops while the service lives.
            socketCheck.postDelayed(this, 3000);    		
  	    }
  	};

	
/*		 ************************************************************************
		 *    Rider Score Handler
		 ************************************************************************ */	
	
	  Comparator<Map<String, String>> stdComp = new Comparator<Map<String, String>>() { 
		  
		  // Orders by standard points ascending, with "DQ" in any letter case placed after every
		  // number. Two DQ riders compare equal. For example, "5" against "12" gives -7, so 5
		  // comes first; "DQ" against "3" gives 1.
		  public int compare(Map<String, String> map1, Map<String, String> map2) { 
			int intResult;
	        if(map1.get("stdPoints").toLowerCase().equals("dq") || map2.get("stdPoints").toLowerCase().equals("dq")) {
	        	// a disqualified rider comes after those who are not
	        	intResult = (map1.get("stdPoints").toLowerCase().equals("dq") ? 1 : 0) - (map2.get("stdPoints").toLowerCase().equals("dq") ? 1 : 0);
	        } else {
	        	int val1 = Integer.parseInt(map1.get("stdPoints"));
	        	int val2 = Integer.parseInt(map2.get("stdPoints"));
	            // Ascending order
		        intResult = val1 - val2;
	        }
		    return intResult;
	    } }; 
	  
	  Comparator<Map<String, String>> overallComp = new Comparator<Map<String, String>>() { 
		  public int compare(Map<String, String> map1, Map<String, String> map2) { 
		        // Orders numerically by the "overall" value, lowest first.
		        int val1 = Integer.parseInt(map1.get("overall"));
		        int val2 = Integer.parseInt(map2.get("overall"));
		        // Ascending order
		        return val1 - val2;
	    } }; 
	    
	  Comparator<Map<String, String>> emerComp = new Comparator<Map<String, String>>() { 
		  public int compare(Map<String, String> map1, Map<String, String> map2) { 
			int intResult;
	        // Disqualification is tested on stdPoints here too. When neither rider's stdPoints is
	        // "DQ", emergency points are compared ascending; formatRiderList sets all three point
	        // fields to DQ together.
	        if(map1.get("stdPoints").toLowerCase().equals("dq") || map2.get("stdPoints").toLowerCase().equals("dq")) {
	        	// a disqualified rider comes after those who are not
	        	intResult = (map1.get("stdPoints").toLowerCase().equals("dq") ? 1 : 0) - (map2.get("stdPoints").toLowerCase().equals("dq") ? 1 : 0);
	        } else {
		        int val1 = Integer.parseInt(map1.get("emerPoints"));
		        int val2 = Integer.parseInt(map2.get("emerPoints"));
		        // Ascending order
		        intResult = val1 - val2;
	        }
		    return intResult;
	    } }; 	
	    
	  Comparator<Map<String, String>> classComp = new Comparator<Map<String, String>>() { 
		  public int compare(Map<String, String> map1, Map<String, String> map2) { 
		        // Descending string order on riderClass, so "B" sorts before "A"; its main effect
		        // is to keep riders of one class next to each other.
		        String val1 = map1.get("riderClass");
		        String val2 = map2.get("riderClass");
		        // Descending order
		        return val2.compareTo(val1);
	    } }; 
		    
	 Comparator<Map<String, String>> lapTimeComp = new Comparator<Map<String, String>>() {  		  
		  public int compare(Map<String, String> map1, Map<String, String> map2) { 
		        // Compares "HH:MM:SS" strings lexically, which matches time order only when every
		        // part has two digits.
		        String val1 = map1.get("checkpointTime");
		        String val2 = map2.get("checkpointTime");
		        // Ascending order
		        return val1.compareTo(val2);
	    } }; 
		    
	 Comparator<Map<String, String>> correctedTimeComp = new Comparator<Map<String, String>>() { 
		  public int compare(Map<String, String> map1, Map<String, String> map2) { 
		        String val1;
		        String val2;
		        // Reads the shared correctFlag at comparison time, so the key switches for the
		        // whole sort and never per rider.
		        if(correctFlag) {
		        	val1 = map1.get("correctedTime");
		        	val2 = map2.get("correctedTime");
		        } else {
		        	val1 = map1.get("checkpointTime");
		        	val2 = map2.get("checkpointTime");
		        }
		        // a rider with no lap yet has no time: after those with one
		        if(val1 == null || val2 == null) { return (val1 == null ? 1 : 0) - (val2 == null ? 1 : 0); }
		        // Ascending order
		        return val1.compareTo(val2);
	    } };	
	    
	Comparator<Map<String, String>> lapComp = new Comparator<Map<String, String>>() { 
		  public int compare(Map<String, String> map1, Map<String, String> map2) { 
		        // Higher lap first: lap 5 against lap 3 gives 3 - 5 = -2, putting lap 5 ahead.
		        int val1 = Integer.parseInt(map1.get("lap"));
		        int val2 = Integer.parseInt(map2.get("lap"));
		        // Descending order
		        return val2 - val1;
	    } }; 
	  
	  /**
	   * Sorts maps by one string key, in descending order.
	   */
	  private class MapComparator implements Comparator<Map<String, String>> {
		    private final String key;
		 
		    public MapComparator(String key) {
		        this.key = key;
		    }
	 
		    public int compare(Map<String, String> first,
		                       Map<String, String> second) {
		        String firstValue = first.get(key);
		        String secondValue = second.get(key);
		        // A null value under the key throws, for either map.
		        return secondValue.compareTo(firstValue);
		    }
	  }	  
	  
	  /**
	   * Needs to be called on a thread with a Looper, such as the main thread.
	   */
	  protected void displayToast(String msg) {
		  // display a toast message to the user
	      Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	  }	
	  
	  /**
	   * Runs queued work on the main thread. Its Runnables and messages come from the socket
	   * callback, and the synchronized calls it makes wait for any parsing block still holding the
	   * lock. Unknown arrayMethod values are ignored.
	   */
	  private Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		        Bundle b = msg.getData();
		        String arrayMethod = b.getString("arrayMethod");		        
		        if (arrayMethod.equals("formatRiders")) { 
		        	// With riders present, the list is formatted and sent. Otherwise the rider
		        	// screen gets an error, and the server is told the rider load is complete.
		        	if(riders.size() > 0) {
		        		formatRiderList(); 
		        	} else {		        		
		        		Message errmsg = Message.obtain();
		        		Bundle bundle = new Bundle();
		        		bundle.putString("arrayMethod", "handleError"); 
		        		bundle.putString("errMsg", "There are no riders yet!");           
		        		errmsg.setData(bundle);
                        try {
                        	ridersMessenger.send(errmsg);
                        } catch (RemoteException remoteEx) {
                        	Log.w(getClass().getName(), "Exception sending message", remoteEx);
                        }
                        socket.emit("ridersComplete.1");
		        	}
		        }
		        // Host subscription notices become sounded loader messages shown for a count of
		        // 10.
		        if(arrayMethod.equals("sendRiderListMessage")) {
		        	Message errmsg = Message.obtain();
		        	Bundle bundle = new Bundle();
		        	bundle.putString("arrayMethod", "loaderMsgSound"); 
		        	bundle.putInt("msgCount", 10);
		        	bundle.putString("msg", b.getString("messageToShow"));     
		        	errmsg.setData(bundle);
		        	try {
		        		ridersMessenger.send(errmsg);
		        	} catch (RemoteException remoteEx) {
                        Log.w(getClass().getName(), "Exception sending message", remoteEx);
		        	}	        			
		        }
		        // Promoter messages use the same sounded loader with a count of 30 and a prefix.
		        if(arrayMethod.equals("displayRaceMessage")) {
		        	Message errmsg = Message.obtain();
		        	Bundle bundle = new Bundle();
		        	bundle.putString("arrayMethod", "loaderMsgSound"); 
		        	bundle.putInt("msgCount", 30);
		        	bundle.putString("msg", "Promoter Message: " + b.getString("messageToShow")); 
		        	errmsg.setData(bundle);
		        	try {
		        		ridersMessenger.send(errmsg);
		        	} catch (RemoteException remoteEx) {
                        Log.w(getClass().getName(), "Exception sending message", remoteEx);
		        	}		        			
		        }
		        // Forwarded unchanged, so the rider screen clears its own copy after the service
		        // has already cleared its lists.
		        if(arrayMethod.equals("clearRiders")) {
		        	Message errmsg = Message.obtain();
		        	Bundle bundle = new Bundle();
		        	bundle.putString("arrayMethod", "clearRiders");            
		        	errmsg.setData(bundle);
		        	try {
		        		ridersMessenger.send(errmsg);
		        	} catch (RemoteException remoteEx) {
                        Log.w(getClass().getName(), "Exception sending message", remoteEx);
		        	}				        			
		        }
		        if(arrayMethod.equals("refreshRiderDetails")) {
		        	// Rebuilds details for whichever rider is watched now, which may differ from
		        	// the rider whose score queued this refresh.
		        	getRiderDetails(watchedRiderId);
		        }
		    }
	  };
	  
	  
		/**
		 * Builds one summary row per rider from that rider's scores: the highest lap or check, its
		 * times, the last lap time, and enduro point totals. In modes 1 and 2 it then sorts the
		 * rows, numbers each rider's place in its class and overall, and sends the list as
		 * newRiders. It is synchronized with the socket parsing and getRiderDetails, so neither
		 * list changes mid-run. Each rider scans every score, so cost grows with riders times
		 * scores.
		 */
		protected synchronized void formatRiderList() {
			// While false, riderChanges adds are diverted to the overflow lists.
			formatRidersComplete = false;
			// Starts true and is cleared by any rider without an 8-character corrected time.
			correctFlag = true;
			Message msg;
			Bundle bundle;
			String checkpointTime = null, lastCheckpointTime = null, correctedTime = null, riderId;
			ArrayList<HashMap<String, String>> tmpScores;
			boolean scoreIssueMessage = false;
			// With no riders nothing is sent, but the flag below is still restored.
			if(riders.size() > 0) {
				ArrayList<HashMap<String, String>> tmpRiders = new ArrayList<HashMap<String, String>>();
				HashMap<String, String> map;
				HashMap<String, String> rs;
				// The per-rider values are reset at the end of each loop pass, not the start, so
				// the starting values here serve only the first rider.
				int maxLap, lap, stdPoints = 0, emerPoints = 0, penalty = 0, previousLap = 1;
				int seconds, minutes, hours;
				boolean dqFlag = false;
				
				for(Map<String, String> r : riders) {
					riderId = r.get("id");
					// get riders scores from the rider score array and add to tmpScores list
					tmpScores = new ArrayList<HashMap<String, String>>();
					// Matches on the string form of the rider id, so ids must be written
					// identically in both lists.
					for(int i=0; i<riderScores.size(); i++) {
						rs = riderScores.get(i);
						if(rs.get("riderId").equals(riderId)) { tmpScores.add(rs); }
					}		

					// loop through scores for this rider to calculate the highest lap 
					maxLap = 0;
					// Finds the highest lap, or the highest check number in enduro. Times come
					// from the record where a new maximum is first reached; a later record with
					// the same number does not replace it.
					for(int i=0; i<tmpScores.size(); i++) {
						rs = tmpScores.get(i);
						if(tmpMode == 2) {  // enduro
							lap = Integer.parseInt(rs.get("checkNumber"));	
							// Enduro totals add every record of the rider. A "DQ" in any letter
							// case in any point field marks the whole rider as disqualified.
							if(!rs.get("stdPoints").toLowerCase().equals("dq")) { stdPoints += Integer.parseInt(rs.get("stdPoints")); } else { dqFlag = true; }
							if(!rs.get("emerPoints").toLowerCase().equals("dq")) { emerPoints += Integer.parseInt(rs.get("emerPoints")); } else { dqFlag = true; }
							if(!rs.get("penalty").toLowerCase().equals("dq")) { penalty += Integer.parseInt(rs.get("penalty")); } else { dqFlag = true; }
						} else {			// other modes
							lap = Integer.parseInt(rs.get("lap").toString());
						}
						if(lap > maxLap) { 
							maxLap = lap; 
							// Enduro uses the check time of the highest check as the displayed
							// time.
							if(tmpMode == 2) {  // check enduro lap time
								checkpointTime = rs.get("checkTime").toString();
							} else if(tmpMode == 1) {  // check hare scramble mode
								checkpointTime = rs.get("checkpointTime").toString();
								correctedTime = rs.get("correctedTime").toString();
							    // The record just before the new maximum, in arrival order, gives
							    // the previous lap number and time for the lap time below.
							    if(i > 0) {
							    	HashMap<String, String> lastRs = tmpScores.get(i-1);
							    	if(lastRs.get("checkpointTime") != null) { 
							    		lastCheckpointTime = lastRs.get("checkpointTime"); 
							    		previousLap = Integer.parseInt(lastRs.get("lap"));
							    	}
							    }	
							}
						}
					}

					// add the highest lap details to the rider for sorting
					map = new HashMap<String, String>();
					map.put("id",r.get("id"));			// rider id
					
					// Placeholders that the sorting steps overwrite in modes 1 and 2; other modes
					// keep them at "1".
					map.put("overall","1");
					map.put("classPosition", "1");
					map.put("riderClass", r.get("class"));
					map.put("riderNumber", r.get("number"));
					map.put("country", r.get("country"));						
					map.put("brand", r.get("brand"));
					map.put("sponsors", r.get("sponsors"));
					map.put("image", r.get("image"));
					// May be null for a rider with no scores; correctedTimeComp sorts null times
					// last.
					map.put("checkpointTime", checkpointTime);
					Log.d("test5", "corr Time: " + correctedTime);
					map.put("correctedTime", correctedTime);
					
					// A null corrected time, or one that is not exactly 8 characters like
					// "01:02:10", turns off corrected-time sorting for every rider.
					if(correctedTime == "0" || correctedTime == null || correctedTime == "" || !(correctedTime.length() == 8)) {
						Log.d("test5", "corrected time match to nothing...");
						correctFlag = false; 
					}
					
					// rider name
					String tLastName = r.get("lastName");
					String tFirstName = r.get("firstName");
					// A missing or empty last name shows the first name alone; otherwise the name
					// is shown as lastName, firstName.
					if((tLastName == null) || tLastName.equals("")) {
						map.put("riderName", tFirstName);
					} else {
						map.put("riderName", tLastName + ", " + tFirstName);
					}

					// A rider with no scores gets lap "0", which lapComp places after every rider
					// with a lap.
					map.put("lap", Integer.toString(maxLap));
					if(tmpMode == 1) { // hare scramble
						// A lap time needs a previous record and a highest lap above 1.
						if((lastCheckpointTime != null) && (maxLap > 1)) {
							int diff = maxLap - previousLap;
							// Only consecutive laps give a time. A gap, for example laps 1, 2 and
							// 4 giving maxLap 4 against previous lap 2, shows "---" and raises the
							// scoring warning.
							if(diff == 1) {
								String[] result1 = checkpointTime.split(":");
			  					String[] result2 = lastCheckpointTime.split(":");	
			  					
			  					// "00:52:10" and "00:45:40" give 3,130,000 and 2,740,000 ms, so
			  					// the lap time is 390,000 ms, shown as "6m 30s".
			  					int time1 = (Integer.parseInt(result1[0]) * (3600*1000)) + (Integer.parseInt(result1[1]) * 60 * 1000)  + (Integer.parseInt(result1[2]) * 1000);
			  					int time2 = (Integer.parseInt(result2[0]) * (3600*1000)) + (Integer.parseInt(result2[1]) * 60 * 1000)  + (Integer.parseInt(result2[2]) * 1000);
			  					
								long lapTime = time1 - time2;
			  					
			  					seconds = (int) (lapTime / 1000) % 60 ;
			  					minutes = (int) ((lapTime / (1000*60)) % 60);
			  					hours   = (int) ((lapTime / (1000*60*60)) % 24);
			  					String tmpLapTime;
			  					// The hours part is shown only when above 0 and not 12, the same
			  					// rule as in getRiderDetails.
			  					if((hours > 0) && (hours != 12)) { tmpLapTime =  Integer.toString(hours) + "h " + Integer.toString(minutes) + "m " + Integer.toString(seconds) + "s"; }
			  					else { tmpLapTime =  Integer.toString(minutes) + "m " + Integer.toString(seconds) + "s"; }
			  					map.put("lapTime", tmpLapTime);
			  						
							} else { map.put("lapTime", "---"); scoreIssueMessage = true; }
						} else { map.put("lapTime", "---"); }
					} else if(tmpMode == 2) {  // enduro
						// In enduro the lap time column holds the check time of the highest check.
						map.put("lapTime", checkpointTime);
						// Disqualification replaces all three totals with "DQ", which stdComp and
						// emerComp sort last.
						if(!dqFlag) {
							map.put("stdPoints", Integer.toString(stdPoints));
							map.put("emerPoints", Integer.toString(emerPoints));
							map.put("penalty", Integer.toString(penalty));
						} else {
							map.put("stdPoints", "DQ");
							map.put("emerPoints", "DQ");
							map.put("penalty", "DQ");							
						}
					}

					tmpRiders.add(map);
					
					stdPoints = 0;
			    	emerPoints = 0;
					penalty = 0;
					dqFlag = false;
					checkpointTime = null;
					lastCheckpointTime = null;
					correctedTime = null;
					previousLap = 1;
					// end for each rider loop
				}
				
				// Hare scramble is sorted twice. Ordering by class, lap and time gives each
				// rider's place within its class. Ordering by lap and time alone then gives the
				// overall place. Collections.sort is stable, so riders tied on every key keep
				// their earlier order.
				if(tmpMode == 1) {	// hare scramble
		        	// sort the list by class and lap highest to lowest and corrTime lowest to highest
		    		comparatorChain<Map<String, String>> multiSort = new comparatorChain<Map<String, String>>();
					multiSort.addComparator(classComp);
					multiSort.addComparator(lapComp);
					multiSort.addComparator(correctedTimeComp);
					Collections.sort(tmpRiders, multiSort);
	
					// assign class positions
					int listPos = 1;
					// The count restarts at 1 whenever riderClass changes from the row before. For
					// example, classes B, B and A give 1, 2 and 1.
					String lastClass = null;
					for(Map<String, String> tmpR : tmpRiders) {
						if(tmpR.get("riderClass").equals(lastClass)) {
							listPos++;
						} else {
							listPos = 1;
						}
						tmpR.put("classPosition", Integer.toString(listPos));
						lastClass = tmpR.get("riderClass");
					}
	
		        	// sort the list by lap highest to lowest and corrTime lowest to highest
		    		multiSort = new comparatorChain<Map<String, String>>();
					multiSort.addComparator(lapComp);
					multiSort.addComparator(correctedTimeComp);
					Collections.sort(tmpRiders, multiSort);
					
					// assign overall position
					listPos = 1;
					// Overall places follow the second sort: 1 for the first row, 2 for the next,
					// and so on.
					for(Map<String, String> tmpR : tmpRiders) {
						tmpR.put("overall", Integer.toString(listPos));
						listPos++;
					}
					
				} else if (tmpMode == 2) {		// enduro
					// sort the list by class, lap, standard points and emergency points
		    		comparatorChain<Map<String, String>> multiSort = new comparatorChain<Map<String, String>>();
					// In enduro "lap" holds the highest check number, so more checks rank higher,
					// and then fewer standard and fewer emergency points.
					multiSort.addComparator(classComp);
					multiSort.addComparator(lapComp);
					multiSort.addComparator(stdComp);
					multiSort.addComparator(emerComp);
					Collections.sort(tmpRiders, multiSort);
	
					// assign class positions
					int listPos = 1;
					// Counted the same way as in hare scramble, restarting at 1 for each new
					// riderClass.
					String lastClass = null;
					for(Map<String, String> tmpR : tmpRiders) {
						if(tmpR.get("riderClass").equals(lastClass)) {
							listPos++;
						} else {
							listPos = 1;
						}
						tmpR.put("classPosition", Integer.toString(listPos));
						lastClass = tmpR.get("riderClass");
					}
	
		        	// sort the list by lap, standard points and emergency points
		    		multiSort = new comparatorChain<Map<String, String>>();
					multiSort.addComparator(lapComp);
					multiSort.addComparator(stdComp);
					multiSort.addComparator(emerComp);
					Collections.sort(tmpRiders, multiSort);
					
					// assign overall position
					listPos = 1;
					for(Map<String, String> tmpR : tmpRiders) {
						tmpR.put("overall", Integer.toString(listPos));
						listPos++;
					}
				}

	        	// Sent to ridersMessenger even when the rider list is not bound, so that Messenger
	        	// must already be set.
	        	msg = Message.obtain();
                bundle = new Bundle();

                bundle.putSerializable("RiderArray", tmpRiders);
                bundle.putString("arrayMethod", "newRiders");
                msg.setData(bundle);
                try {
                	ridersMessenger.send(msg);
                } catch (RemoteException remoteEx) {
                	Log.w(getClass().getName(), "Exception sending message", remoteEx);
                }
			}
			// Restored before any warning is sent, so later adds go straight to the main lists.
			formatRidersComplete = true;
			
			// The counter rises even when no rider list is bound, so a warning raised while
			// unbound uses up the only one.
			if(scoreIssueMessage && (scoreIssueMessageCnt<1)) {
				if( riderListIsBound) {
	            	
	    	        msg = Message.obtain();
	                bundle = new Bundle();

	                bundle.putString("arrayMethod", "loaderMsg");
	                bundle.putString("msg", "There seems to be some incorrect scoring. This is most likely due to errors on the promoter's end.");
	                bundle.putInt("msgCount", 5);            
	                msg.setData(bundle);
	                try {
	                	ridersMessenger.send(msg);
	                } catch (RemoteException remoteEx) {
	                	Log.w(getClass().getName(), "Exception sending message", remoteEx);
	                }	                			
	 			}	
				scoreIssueMessageCnt++;
			}
		}	  
}
