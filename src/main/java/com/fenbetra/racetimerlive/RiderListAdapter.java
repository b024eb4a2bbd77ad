/*
 * Shows rider results as rows from the list_riders layout and lets a Filter narrow them. Two list
 * fields start out as the same caller list: originalData is the source every filter reads, and
 * filteredData is what getCount, getItem and getView index. The filter builds a new list, and
 * publishResults swaps it into filteredData and tells the list to redraw. As a result, positions
 * always refer to the current filtered rows, not the full list.
 */
package com.fenbetra.racetimerlive;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RiderListAdapter extends BaseAdapter implements Filterable
{
    private Activity activity;
    private ArrayList<HashMap<String, String>> filteredData;
    private ArrayList<HashMap<String, String>> originalData;
    private static LayoutInflater inflater = null;
    
    public RiderListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
                
        inflater = (LayoutInflater)activity.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Both fields point at the caller's list; filtering never writes to it and only replaces
        // filteredData.
        originalData = d;
        
        filteredData = d;
        }

    public int getCount() {
        return filteredData.size();
    }
     
    public Object getItem(int position) {
        return filteredData.get(position);
    }
     
    /**
     * Same lookup as getItem but typed; position is in the filtered list, so it points at a
     * different rider after each filter.
     */
    public HashMap<String, String> getRiderDetails(int position) {
        return this.filteredData.get(position);
    }
     
    public long getItemId(int position) {
        return position;
    }
     
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
         
        if(convertView==null){
            vi = inflater.inflate(R.layout.list_riders, null);
        }
       
        // Rows reuse the header ids txtCol2Title and txtCol4Title for the overall and class
        // position cells.
        TextView overall = (TextView) vi.findViewById(R.id.txtCol2Title);
        TextView classPosition = (TextView) vi.findViewById(R.id.txtCol4Title);
        TextView riderNumber = (TextView) vi.findViewById(R.id.txtRiderNumber);
        TextView riderName = (TextView) vi.findViewById(R.id.txtRiderName);
        TextView riderClass = (TextView) vi.findViewById(R.id.txtRiderClass);
        TextView lap = (TextView) vi.findViewById(R.id.txtLapTitle);
        TextView lapTime = (TextView) vi.findViewById(R.id.txtLapTimeTitle);
        HashMap<String, String> rider = filteredData.get(position);
         
        overall.setText(rider.get("overall"));
        classPosition.setText(rider.get("classPosition"));
        riderNumber.setText(rider.get("riderNumber"));
        riderName.setText(rider.get("riderName"));
        riderClass.setText(rider.get("riderClass"));
        lap.setText(rider.get("lap"));
        lapTime.setText(rider.get("lapTime"));
         
        return vi;
    }

    public Filter getFilter()
    {
        // A new Filter is made per call. The platform runs performFiltering off the UI thread and
        // publishResults on it, so filteredData is only reassigned on the UI thread.
        return new Filter()
        {
            protected FilterResults performFiltering(CharSequence charSequence)
            {
                FilterResults results = new FilterResults();
                // A null or empty query restores the full list by handing back originalData
                // itself.
                if ((charSequence == null) || (charSequence.length() == 0))
                {
                    results.values = originalData;
                    results.count = originalData.size();
                    return results;
                }
                
                // Only a query equal to the String "Top 10" takes this branch. It keeps riders
                // whose overall parses below 11, so "10" is kept and "11" is dropped. A missing or
                // non-numeric overall throws NumberFormatException.
                if (charSequence.equals("Top 10"))
                {
                    ArrayList<HashMap<String, String>> filterResultsData = new ArrayList<HashMap<String, String>>();
                    Iterator<HashMap<String, String>> topIterator = originalData.iterator();
                    while (topIterator.hasNext())
                    {
                        HashMap<String, String> rider = topIterator.next();
                        if (Integer.parseInt(rider.get("overall")) < 11) {
                            filterResultsData.add(rider);
                        }
                    }
                    results.values = filterResultsData;
                    results.count = filterResultsData.size();
                    
                    return results;
                }
                
                ArrayList<HashMap<String, String>> filterResultsData = new ArrayList<HashMap<String, String>>();
                Iterator<HashMap<String, String>> riderIterator = originalData.iterator();
                // Lowercased with the default locale.
                String query = charSequence.toString().toLowerCase();
                while (riderIterator.hasNext()) {
                    HashMap<String, String> data = riderIterator.next();
                    // A substring match on name, number or class, tried both lowercased and as
                    // given; the query is lowercased too, e.g. "ab" and "AB" both match "Abbot".
                    // A missing riderName, riderNumber or riderClass throws.
                    if ((data.get("riderName").toLowerCase().contains(query)) || (data.get("riderNumber").toLowerCase().contains(query)) || (data.get("riderClass").toLowerCase().contains(query)) || 
                            (data.get("riderNumber").contains(charSequence)) || (data.get("riderClass").contains(charSequence)) || 
                            (data.get("riderName").contains(charSequence))) {
                        filterResultsData.add(data);
                    }
                }
                results.values = filterResultsData;
                results.count = filterResultsData.size();
                
                return results;
            }
            
            protected void publishResults(CharSequence charSequence, FilterResults filterResults)
            {
                // Unchecked cast; each branch of performFiltering sets values to an ArrayList of
                // rider maps, either originalData or a list built there.
                filteredData = (ArrayList)filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
