/*
 * Adapts a list of floors for a spinner and shows each floor's name in both the closed spinner and
 * its drop-down. Both views come from rowview, which reuses a recycled row and its tagged holder
 * when one is given.
 */
package com.app.vitualtour.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.vitualtour.R;
import com.app.vitualtour.realm.FloorBean;

import java.util.List;

public class CustomAdapter extends ArrayAdapter<FloorBean> {

    LayoutInflater inflater;

    public CustomAdapter(Activity context, List<FloorBean> floors) {

        // The floor list becomes the adapter's data and is read back through getItem by position.
        super(context, R.layout.item_spinner, floors);

    }

    /**
     * Returns view for the  component
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return rowview(convertView, position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return rowview(convertView, position);
    }

    private View rowview(View convertView, int position) {

        FloorBean rowItem = getItem(position);

        viewHolder holder;

        View rowview = convertView;

        // A new row is inflated only when no recycled view is given. The holder is tagged onto it
        // so that later reuse skips findViewById.
        if (rowview == null) {

            holder = new viewHolder();
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowview = inflater.inflate(R.layout.item_spinner, null, false);

            holder.txtTitle = rowview.findViewById(R.id.textViewSpinnerItem);
            rowview.setTag(holder);
        } else {
            holder = (viewHolder) rowview.getTag();
        }
        // Set on every call, since a reused row still shows the name from its previous position.
        holder.txtTitle.setText(rowItem.getmName());

        return rowview;
    }


    private class viewHolder {
        TextView txtTitle;

    }
}
