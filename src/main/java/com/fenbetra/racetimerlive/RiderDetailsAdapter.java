/*
 * Fills a five-column table with rows from the list_riders_details layout, each row a map with
 * keys col1 to col5. The header text views passed to the constructor are only read for their
 * measured widths. Each getView copies those widths onto the matching row columns so the body
 * lines up under the header.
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

public class RiderDetailsAdapter extends BaseAdapter
{
    // Declare Variables
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private TextView col1Title;
    private TextView col2Title;
    private TextView col3Title;
    private TextView col4Title;
    private TextView col5Title;
    /**
     * Shared by all instances of this class; the latest constructor call decides which activity's
     * inflater is used.
     */
    private static LayoutInflater inflater = null;
    
    public RiderDetailsAdapter(Activity a,
            ArrayList<HashMap<String, String>> d,
            TextView c1,
            TextView c2,
            TextView c3,
            TextView c4,
            TextView c5) {
        // The header views must already be laid out when rows are built, since getMeasuredWidth is
        // zero before a view's first measure pass, which would give zero-width columns.
        col1Title = c1;
        col2Title = c2;
        col3Title = c3;
        col4Title = c4;
        col5Title = c5;
        
        this.activity=a;
        this.data=d;
        
        inflater = (LayoutInflater)activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
        }

    public long getItemId(int position) {
        return position;
        }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
         
        if(convertView==null){
            vi = inflater.inflate(R.layout.list_riders_details, null);
            }
       
        TextView col1 = (TextView) vi.findViewById(R.id.txtCol1Title);
        TextView col2 = (TextView) vi.findViewById(R.id.txtCol2Title);
        TextView col3 = (TextView) vi.findViewById(R.id.txtCol3Title);
        TextView col4 = (TextView) vi.findViewById(R.id.txtCol4Title);
        TextView col5 = (TextView) vi.findViewById(R.id.txtCol5Title);
        HashMap<String, String> row = data.get(position);
        ViewGroup.LayoutParams params;
        
        col1.setText(row.get("col1"));
        col2.setText(row.get("col2"));
        col3.setText(row.get("col3"));
        col4.setText(row.get("col4"));
        col5.setText(row.get("col5"));
         
        // Match each row column's width to the measured header column
        params = col1.getLayoutParams();
        // The LayoutParams object is edited in place, and the list applies it when it lays out the
        // returned row. For example, a header col1 measured at 80 px gives each row's first column
        // a width of 80 px.
        params.width = this.col1Title.getMeasuredWidth();
        
        params = col2.getLayoutParams();
        params.width = this.col2Title.getMeasuredWidth();
        
        params = col3.getLayoutParams();
        params.width = this.col3Title.getMeasuredWidth();
        
        params = col4.getLayoutParams();
        params.width = this.col4Title.getMeasuredWidth();
        
        params = col5.getLayoutParams();
        params.width = this.col5Title.getMeasuredWidth();
         
        
         
        return vi;
        }
    }
