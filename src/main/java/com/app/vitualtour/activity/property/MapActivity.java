/*
 * Configures osmdroid, then reads all properties from Realm once, in onCreate, and adds one marker
 * per property to the map's overlays. Nothing re-reads the list while the screen stays open. The
 * map view's resume and pause follow the activity's, so the map is active only while the screen
 * is.
 */
package com.app.vitualtour.activity.property;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.vitualtour.R;
import com.app.vitualtour.realm.PropertyBean;
import com.app.vitualtour.realm.RealmController;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.util.List;

/**
 * Shows every stored property as a marker at its coordinates, titled with its name and address,
 * centred on the first property.
 */
public class MapActivity extends AppCompatActivity {
    private TextView mBackTv;
    private MapView mMapView;
    List<PropertyBean> mListProperty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid reads its settings and the tile server's user agent before the map is inflated.
        Context ctx = getApplicationContext();
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        Configuration.getInstance().setUserAgentValue(getPackageName());
        setContentView(R.layout.activity_map);
        mBackTv = findViewById(R.id.back_tv);
        mBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mMapView = findViewById(R.id.map_view);
        mMapView.setMultiTouchControls(true);
        // The zoom is set before the centre, so the map opens at zoom 15 on the first property.
        mMapView.getController().setZoom(15.0);

        mListProperty = RealmController.getInstance().getAllProperties();
        for (int i = 0; i < mListProperty.size(); i++) {
            PropertyBean bean = mListProperty.get(i);
            Marker marker = new Marker(mMapView);
            // Coordinates are used as stored, in degrees.
            marker.setPosition(new GeoPoint(bean.getMlatitude(), bean.getMlongitude()));
            marker.setTitle(bean.getmName());
            marker.setSnippet(bean.getmAddress());
            mMapView.getOverlays().add(marker);
        }
        // With no properties, no centre is set and the map keeps osmdroid's default view.
        if (!mListProperty.isEmpty()) {
            mMapView.getController().setCenter(new GeoPoint(mListProperty.get(0).getMlatitude(), mListProperty.get(0).getMlongitude()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // osmdroid's MapView needs the activity's resume and pause forwarded to it.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }
}
