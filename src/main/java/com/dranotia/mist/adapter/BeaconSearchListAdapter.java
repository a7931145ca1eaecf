/*
 * Backs a list of beacon search results drawn from a caller-supplied beacon list. getFilter
 * rebuilds the visible list from a search key and refreshes the view; getCount, getItem and
 * getView read only that filtered list, never the full one. A key with no matches yields a single
 * placeholder beacon named "No result for (key)", which getView greys out without its icon and
 * whose clicks are ignored. Clicking a real row hides the keyboard and passes the beacon to the
 * fragment listener.
 */
package com.dranotia.mist.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranotia.android.MSTVirtualBeacon;
import com.dranotia.mist.R;
import com.dranotia.mist.Utility;
import com.dranotia.mist.listeners.FragmentListener;

import java.util.ArrayList;

public class BeaconSearchListAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater = null;
    ArrayList<MSTVirtualBeacon> mstVirtualBeaconList;
    /**
     * Starts empty, so nothing shows until getFilter is called with a non-empty key.
     */
    ArrayList<MSTVirtualBeacon> mstVirtualBeaconSearchList = new ArrayList<>();
    FragmentListener fragmentListener;

    public BeaconSearchListAdapter(Context context, ArrayList<MSTVirtualBeacon> mstVirtualBeaconList,
                                   FragmentListener fragmentListener){
        this.mContext = context;
        this.mstVirtualBeaconList = mstVirtualBeaconList;
        this.fragmentListener = fragmentListener;

        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Returns 0 when Utility.isEmpty reports the filtered list empty.
        return Utility.isEmpty(mstVirtualBeaconSearchList) ? 0 : mstVirtualBeaconSearchList.size();
    }

    @Override
    public Object getItem(int position) {
        return mstVirtualBeaconSearchList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Rows are reused when convertView is given, but the child views are looked up again on
        // every call.
        if (convertView == null)
            vi = inflater.inflate(R.layout.floor_name_list_item, null);

        TextView floorNameTextView = (TextView) vi.findViewById(R.id.floorNameTextView);
        ImageView imageView = (ImageView) vi.findViewById(R.id.imageView);
        final MSTVirtualBeacon mstVirtualBeacon = (MSTVirtualBeacon) getItem(position);
        floorNameTextView.setText(mstVirtualBeacon.getName());

        if(mstVirtualBeacon.getName().startsWith("No result for (")){
            floorNameTextView.setTextColor(mContext.getResources().getColor(R.color.colorBorder));
            imageView.setVisibility(View.INVISIBLE);
        }else{
            floorNameTextView.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
            imageView.setVisibility(View.VISIBLE);
        }

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mstVirtualBeacon.getName().startsWith("No result for (")){
                    // This cast requires the adapter's context to be an Activity.
                    Utility.hideSoftKeyboard((Activity) mContext);
                    fragmentListener.performFragmentAction("seach_list_click_event", mstVirtualBeacon);
                }
            }
        });

        return vi;
    }

    public void getFilter(String searchKey) {
        // An empty key only clears the list and adds no placeholder, so the list shows nothing.
        mstVirtualBeaconSearchList.clear();
        if (!Utility.isEmptyString(searchKey)) {
            for (MSTVirtualBeacon mstVirtualBeacon : mstVirtualBeaconList) {
                if (checkMSTVirtualBeaconName(searchKey, mstVirtualBeacon)){
                    mstVirtualBeaconSearchList.add(mstVirtualBeacon);
                }
            }

            // Example: the key "xyz" with no matches leaves one row reading No result for (xyz).
            if(mstVirtualBeaconSearchList.size() <= 0){
                MSTVirtualBeacon mstVirtualBeacon = new MSTVirtualBeacon();
                mstVirtualBeacon.setName("No result for (" + searchKey + ")");
                mstVirtualBeaconSearchList.add(mstVirtualBeacon);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match: the key "lob" matches a beacon named "Main Lobby"; beacons
     * with no name never match.
     */
    public boolean checkMSTVirtualBeaconName(String searchKey, MSTVirtualBeacon mstVirtualBeacon){
        return (!Utility.isEmptyString(searchKey) && !Utility.isEmpty(mstVirtualBeacon)
                && !Utility.isEmptyString(mstVirtualBeacon.getName()) && mstVirtualBeacon.getName().toLowerCase().contains(searchKey.toLowerCase()));
    }
}
