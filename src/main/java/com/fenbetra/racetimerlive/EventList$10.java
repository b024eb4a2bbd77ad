package com.fenbetra.racetimerlive;

import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler to setup the in-app billing library
 */
class EventList$10 implements IabHelper.OnIabSetupFinishedListener {
  /**
   * The activity whose billing helper, toasts and inventory listener this handler uses.
   */
  final EventList owner;
  
  EventList$10(EventList eventList) {
    this.owner = eventList;
  }
  
  /**
   * A failed setup only shows a toast and does not return, so the query below still runs whenever
   * mHelper is set.
   */
  public void onIabSetupFinished(IabResult result) {
    if (!result.isSuccess()) {
      Log.d("test", "Problem setting up In-app Billing: " + result);
      
      this.owner.displayToast("There was a problem setting up In App Billing. Please try and restart Race Timer Live.");
    } 
    
    
    if (this.owner.mHelper != null) {
      Log.d("test", "In app billing is setup!");
    
      // The query is skipped, not queued, while another async operation is running.
      if (!this.owner.mHelper.mAsyncInProgress) 
      {
    	  try{
	    	  List<String> additionalSkuList = new ArrayList<String>();
	
	    	  additionalSkuList.add("fenbetra_event");
	    	  
	    	  
	          // true also fetches item details; results go to mQueryFinishedListener.
	          this.owner.mHelper.queryInventoryAsync(true, additionalSkuList, this.owner.mQueryFinishedListener); 
    	
    	  }catch(Exception ex){
    		  BugSenseHandler.sendException(ex);  
    	  }
      }
    
    }
  }
}
