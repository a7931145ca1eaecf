/*
 * Supplies list rows from a list of place models, and each row is either a section header or a
 * place entry. getView inflates a row only when no recycled view is passed in. It caches the row's
 * child views in a ViewHolder stored as the row's tag, then rebinds the item at that position.
 * Header rows show the header text and hide the content and divider. Entry rows show the content
 * and divider, with a background picked by position for "DEMO" items and black for all others.
 */
package com.dranotia.mist.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranotia.mist.R;
import com.dranotia.mist.model.PlaceNameModel;

import java.util.ArrayList;

public class SwipeListAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    Context mContext;
    /**
     * Holds the caller's list object itself rather than a copy, so getCount and getItem read its
     * current contents on every call.
     */
    ArrayList<PlaceNameModel> placeNameModelArrayList;

    public SwipeListAdapter(Context context, ArrayList<PlaceNameModel> arrayList) {
        mContext = context;
        // The inflater is fetched once here and reused for every new row that getView creates.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        placeNameModelArrayList = arrayList;
    }

    @Override
    public int getCount() {
        return placeNameModelArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return placeNameModelArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes whenever its position in the
        // list changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // child lookups are done once and cached. A recycled row already carries its holder in its
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.places_list_item, null);
            holder.headerTextView = rowView.findViewById(R.id.headerTextView);
            holder.placeNameTextView = rowView.findViewById(R.id.placeNameTextView);
            holder.dividerTextView = rowView.findViewById(R.id.dividerTextView);
            holder.contentLinearLayout = rowView.findViewById(R.id.contentLinearLayout);
            holder.gradiantLinearLayout = rowView.findViewById(R.id.gradiantLinearLayout);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        PlaceNameModel placeNameModel = (PlaceNameModel) getItem(position);
        // The header name is compared ignoring case, so "demo" also takes this branch. Positions 1
        // to 4 map to the airport, retail, hotel and museum backgrounds in that order, and any
        // other position leaves the background as it was.
        if (placeNameModel.getsHeaderName().equalsIgnoreCase("DEMO")) {
            if (position == 1) {
                holder.contentLinearLayout.setBackgroundResource(R.drawable.airportcell);

            } else if (position == 2) {
                holder.contentLinearLayout.setBackgroundResource(R.drawable.retailcell);

            } else if (position == 3) {
                holder.contentLinearLayout.setBackgroundResource(R.drawable.hotelcell);

            } else if (position == 4) {
                holder.contentLinearLayout.setBackgroundResource(R.drawable.museumcell);
            }

        } else {
            holder.contentLinearLayout.setBackgroundColor(Color.BLACK);
        }

        // Entry rows inset the divider by the divider_margin dimension and header rows reset it to
        // zero. Both branches assign it because a recycled row may still hold the other value.
        LinearLayout.LayoutParams dividerParams = (LinearLayout.LayoutParams)holder.dividerTextView.getLayoutParams();
        if(!placeNameModel.isShowHeader()) {
            dividerParams.leftMargin = (int) mContext.getResources().getDimension(R.dimen.divider_margin);
        }else{
            dividerParams.leftMargin = 0;
        }
        holder.dividerTextView.setLayoutParams(dividerParams);

        // Both branches set the visibility of all three views and the header tag, so a recycled
        // row never keeps those from its previous item.
        if (placeNameModel.isShowHeader()) {
            holder.contentLinearLayout.setVisibility(View.GONE);
            holder.headerTextView.setVisibility(View.VISIBLE);
            holder.headerTextView.setTag("true");
            holder.dividerTextView.setVisibility(View.GONE);
        } else {
            holder.contentLinearLayout.setVisibility(View.VISIBLE);
            holder.headerTextView.setVisibility(View.GONE);
            // The header tag is "true" for header rows and for DEMO entry rows, and "false" for
            // every other entry row, even though the header view is hidden here.
            if (placeNameModel.getsHeaderName().equalsIgnoreCase("DEMO")) {
                holder.headerTextView.setTag("true");
            } else {
                holder.headerTextView.setTag("false");
            }
            holder.dividerTextView.setVisibility(View.VISIBLE);
        }

        // Both texts are bound whatever the row type.
        holder.placeNameTextView.setText(placeNameModel.getsPlaceName());
        holder.headerTextView.setText(placeNameModel.getsHeaderName());
        return rowView;
    }

    /**
     * Caches one inflated row's child views so rebinding a recycled row skips the findViewById
     * lookups.
     */
    public class ViewHolder {
        TextView headerTextView;
        TextView placeNameTextView;
        TextView dividerTextView;
        LinearLayout contentLinearLayout, gradiantLinearLayout;
    }
}
