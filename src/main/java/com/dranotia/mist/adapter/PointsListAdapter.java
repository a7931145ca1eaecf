/*
 * Backs a list of map points, each a string map with keys such as display_name, int_address, type
 * and levelId. getFilter rebuilds the visible list from a search key, then notifies the view and
 * asks the adapter listener to resize the list; getCount, getItem and getView read only that
 * filtered list. getView labels each row by point type and level and hands the clicked point to
 * the listener.
 */
package com.dranotia.mist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranotia.mist.R;
import com.dranotia.mist.Utility;
import com.dranotia.mist.listeners.AdapterListener;

import java.util.ArrayList;
import java.util.HashMap;

public class PointsListAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater = null;
    ArrayList<HashMap<String, String>> pointsArrayList = new ArrayList<>();
    /**
     * Empty until the first getFilter call, so the list starts with no rows.
     */
    ArrayList<HashMap<String, String>> pointsArraySearchList = new ArrayList<>();
    AdapterListener adapterListener;
    public PointsListAdapter(Context context, ArrayList<HashMap<String, String>> pointsArrayList,
                             AdapterListener adapterListener){
        this.pointsArrayList = pointsArrayList;
        this.mContext = context;
        this.adapterListener = adapterListener;

        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return pointsArraySearchList.size();
    }

    @Override
    public Object getItem(int position) {
        return pointsArraySearchList.get(position);
    }

    public void getFilter(String searchKey) {
        pointsArraySearchList.clear();

        // An empty key keeps every point; otherwise only points passing checkPointName are kept.
        for(HashMap<String, String> point : pointsArrayList){
            if(!Utility.isEmptyString(searchKey)){
                if (checkPointName(searchKey, point)){
                    pointsArraySearchList.add(point);
                }
            }else{
                pointsArraySearchList.add(point);
            }
        }

        // The placeholder is added whenever nothing is kept, including an empty source list with
        // an empty key, which gives No result for (). Its other fields are empty strings so
        // getView can read type and levelId without meeting null.
        if(pointsArraySearchList.size() <= 0){
            HashMap<String, String> point = new HashMap<String, String>();
            point.put("display_name", "No result for (" + searchKey + ")");
            point.put("lat", "");
            point.put("lon", "");
            point.put("type", "");
            point.put("vbid", "");
            point.put("levelId", "");
            pointsArraySearchList.add(point);
        }

        notifyDataSetChanged();
        if (adapterListener != null)
            adapterListener.performAdapterAction("setListViewHeight", true);
    }

    /**
     * Matches case-insensitively on display_name or int_address; each point checked must hold both
     * keys, since a missing one would throw on toLowerCase.
     */
    public boolean checkPointName(String searchKey, HashMap<String, String> point) {
        return (!Utility.isEmptyString(searchKey) && !Utility.isEmpty(point)
                && (point.get("display_name").toLowerCase().contains(searchKey.toLowerCase())
                || point.get("int_address").toLowerCase().contains(searchKey.toLowerCase())));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        PointsViewHolder holder;

        // The holder is created once per inflated row and stored as its tag, so reused rows skip
        // the findViewById lookups.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.points_list_item, null);
            holder = new PointsViewHolder();
            holder.pointsLinearLayout = (LinearLayout) vi.findViewById(R.id.pointsLinearLayout);
            holder.displayNameTextView = (TextView) vi.findViewById(R.id.displayNameTextView);
            holder.addressTextView = (TextView) vi.findViewById(R.id.addressTextView);

            vi.setTag(holder);
        } else {
            holder = (PointsViewHolder) vi.getTag();
        }

        final HashMap<String, String> map = (HashMap<String, String>) getItem(position);
        // Labels: type vb gives VBLE: Name; otherwise an empty levelId gives Name alone, and
        // levelId 2 gives Name (Level 2).
        if(map.get("type").equals("vb")){
            holder.displayNameTextView.setText("VBLE: " + map.get("display_name"));
        }else if(Utility.isEmptyString(map.get("levelId"))){
            holder.displayNameTextView.setText(map.get("display_name"));
        }else{
            holder.displayNameTextView.setText(map.get("display_name") + " (Level " + map.get("levelId") + ")");
        }

        // The address line is hidden on every row and addressTextView is never filled.
        holder.addressTextView.setVisibility(View.GONE);

        if(map.get("display_name").startsWith("No result for (")){
            // Disabling the placeholder's layout keeps taps on it from reaching the click
            // listener.
            holder.pointsLinearLayout.setEnabled(false);
        }else{
            holder.pointsLinearLayout.setEnabled(true);
        }
        holder.pointsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapterListener.performAdapterAction("show_floor_point", map);
            }
        });

        return vi;
    }

    /**
     * Static, so a holder keeps no reference to the adapter; one exists per inflated row.
     */
    public static class PointsViewHolder{
        LinearLayout pointsLinearLayout;
        TextView displayNameTextView;
        TextView addressTextView;
    }
}
