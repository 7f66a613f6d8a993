/*
 * Each call inflates a new row and looks up the point's floor in Realm through RealmController to
 * build the label.
 */
package com.app.vitualtour.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.app.vitualtour.R;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.RealmController;

import java.util.List;

/**
 * Lists points as "name- floor name" and checks the row whose point id equals selectedPointId.
 */
public class MySimpleArrayAdapter extends ArrayAdapter<PointsBean> {
    private final Context context;
    private final List<PointsBean> values;
    private final String selectedPointId;

    public MySimpleArrayAdapter(Context context, List<PointsBean> values, String selectedPointId) {
        super(context, R.layout.text_dialog, values);
        this.context = context;
        this.values = values;
        this.selectedPointId = selectedPointId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated every time, and convertView is not reused.
        View rowView = inflater.inflate(R.layout.text_dialog, parent, false);
        CheckedTextView textView = rowView.findViewById(R.id.textDialog);

        // This is one Realm lookup per row rendered. The point's floor id must resolve to a stored
        // floor, because its name is read without a null check.
        FloorBean floor = RealmController.getInstance().getFloorById(values.get(position).getmFloorId());

        // Example: a point named Kitchen on a floor named Ground shows as "Kitchen- Ground".
        textView.setText(values.get(position).getmImageName() + "- " + floor.getmName());

        // A null selectedPointId leaves every row unchecked.
        textView.setChecked(values.get(position).getmPointId().equals(selectedPointId));

        return rowView;
    }
}
