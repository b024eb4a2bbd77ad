/*
 * Feeds a list view one row per event map, each row built from the list_events_2 layout. getView
 * reuses a recycled row when the list offers one and otherwise inflates a new one. It then copies
 * six string values from the map at that position into the row's text views.
 */
package com.fenbetra.racetimerlive;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class EventListAdapter extends BaseAdapter
  {
    // Declare Variables
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so all instances share one inflater, and each constructor call replaces it with one
     * from its own activity.
     */
    private static LayoutInflater inflater = null;
    
    public EventListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        this.activity=a;
        // The caller's list is kept by reference, not copied, so getCount and getView see later
        // changes to it.
        this.data=d;
        
        inflater = (LayoutInflater)activity.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

    public int getCount() {
        return data.size();
        }

    public Object getItem(int position) {
        // Returns the position itself rather than the event map; callers wanting the data must
        // index the list.
        return position;
        }

    public long getItemId(int position) {
        return position;
        }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
         
        if(convertView==null){
            vi = inflater.inflate(R.layout.list_events_2, null);
            }
       
        TextView eName = (TextView) vi.findViewById(R.id.txtRDEventName);
        TextView pName = (TextView) vi.findViewById(R.id.txtPromoterName);
        TextView startDate = (TextView) vi.findViewById(R.id.txtStartDate);
        TextView endDate = (TextView) vi.findViewById(R.id.txtEndDate);
        TextView eventType = (TextView) vi.findViewById(R.id.txtEventType);
        TextView eventCountry = (TextView) vi.findViewById(R.id.txtCountry);
        HashMap<String, String> event = data.get(position);
         
        eName.setText(event.get("eName"));
        pName.setText(event.get("pName"));
        startDate.setText(event.get("startDate"));
        endDate.setText(event.get("endDate"));
        eventType.setText(event.get("eventType"));
        eventCountry.setText(event.get("eventCountry"));
         
        return vi;
        }
    }
