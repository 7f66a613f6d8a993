/*
 * Shows the stored properties as a list and imports new properties, with their floors, points,
 * lines and tour points, from the server into Realm on the first run or after a failed fetch.
 * onCreate starts LoadTours, which reports back through onTourDownload. That method stores each
 * new property tree, queues floor images for GetImages and rebuilds the list. onResume and
 * onDeleteClick also rebuild the adapter from RealmController, so the list shows the database as
 * it stands after each of these steps. The LOAD_TOURS_FAILED preference carries one launch's
 * result into the next and decides whether the fetch runs again.
 */
package com.app.vitualtour.activity.property;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.vitualtour.R;
import com.app.vitualtour.adapter.PropertyAdapter;
import com.app.vitualtour.async.GetImages;
import com.app.vitualtour.async.LoadTours;
import com.app.vitualtour.async.OnToursDownloaded;
import com.app.vitualtour.model.ImageDownloadBean;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.LineBeans;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.PropertyBean;
import com.app.vitualtour.realm.RealmController;
import com.app.vitualtour.realm.VirtualTourBean;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropertyActivity extends AppCompatActivity implements PropertyAdapter.OnItemClickListener, OnToursDownloaded {
    /**
     * Replaced, not edited, by each reload from RealmController, and the adapter gets the new list
     * each time.
     */
    List<PropertyBean> mListProperty;
    private RecyclerView mPropertyRv;
    private TextView mMapTv, mCreatePropertyTv;
    /**
     * Realm instance taken from RealmController in onCreate; every write in this class opens and
     * commits its own transaction on it.
     */
    private Realm mRealm;
    private PropertyAdapter mPropertyAdapter;
    SharedPreferences sharedpreferences;
    /**
     * Name of the preferences file that holds the fetch flag and the three stored values below.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String ACCESS_KEY_ID = "ACCESS_KEY_ID";
    public static final String SECRET_ACCESS_KEY = "SECRET_ACCESS_KEY";
    public static final String AMAZON_BUCKET_NAME = "AMAZON_BUCKET_NAME";
    /**
     * One dialog reused throughout: the user cannot cancel it, GetImages receives it during image
     * download, and LoginOperation uses it too.
     */
    ProgressDialog prgDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property);

        // Called first, ahead of every RealmController.getInstance call in this class.
        RealmController.with(this);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        prgDialog = new ProgressDialog(this);
        prgDialog.setCancelable(false);

        // The server fetch runs while no access key is stored, or when the last fetch failed. The
        // key is written a few lines below on every launch, so after one good fetch it happens no
        // more unless the preferences are cleared.
        if (sharedpreferences.getString(ACCESS_KEY_ID, null) == null || sharedpreferences.getBoolean("LOAD_TOURS_FAILED", false)) {
            new LoadTours(this, this).execute();
        }
        // These three values come from string resources and overwrite whatever is stored, on every
        // launch. Because the check above reads before this write, the very first launch still
        // sees null and fetches.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(ACCESS_KEY_ID, getResources().getString(R.string.ACCESS_KEY_ID));
        editor.putString(SECRET_ACCESS_KEY, getResources().getString(R.string.SECRET_ACCESS_KEY));
        editor.putString(AMAZON_BUCKET_NAME, getResources().getString(R.string.AMAZON_BUCKET_NAME));
        editor.apply();

        // permitAll lifts every StrictMode thread check for the main thread, so disk or network
        // calls made on it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.
                ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mRealm = RealmController.getInstance().getRealm();
        mPropertyRv = findViewById(R.id.property_rv);
        mPropertyRv.setLayoutManager(new LinearLayoutManager(this));
        mMapTv = findViewById(R.id.map_tv);
        mMapTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PropertyActivity.this, MapActivity.class);
                startActivity(intent);
            }
        });
        mCreatePropertyTv = findViewById(R.id.create_property_tv);
        mCreatePropertyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PropertyActivity.this, CreatePropertyActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds a new list and adapter each time the screen returns, so properties created, edited or
     * imported on other screens appear without further calls.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mListProperty = new ArrayList<>();
        mListProperty = RealmController.getInstance().getAllProperties();
        mPropertyAdapter = new PropertyAdapter(this, mListProperty, this);
        mPropertyRv.setAdapter(mPropertyAdapter);

    }

    /**
     * Passes only the property id under "bean"; ViewPropertyActivity reads that extra and looks
     * the property up again.
     */
    @Override
    public void onItemClick(String id) {
        Intent intent = new Intent(this, ViewPropertyActivity.class);
        intent.putExtra("bean", id);
        startActivity(intent);
    }

    /**
     * Asks for confirmation, and only Yes deletes; No just closes the dialog.
     */
    @Override
    public void onDeleteClick(final String id) {
        new AlertDialog.Builder(this)
                .setTitle("Delete Property")
                .setMessage("Are you sure want to Delete Property?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The property is fetched again by id and removed in its own transaction
                        // before the list is read back.
                        PropertyBean bean = RealmController.getInstance().getProperty(id);
                        mRealm.beginTransaction();
                        bean.deleteFromRealm();
                        mRealm.commitTransaction();
                        // A fresh query and a new adapter replace the old ones rather than
                        // removing a single row.
                        mListProperty = RealmController.getInstance().getAllProperties();
                        mPropertyAdapter = new PropertyAdapter(PropertyActivity.this, mListProperty, PropertyActivity.this);
                        mPropertyRv.setAdapter(mPropertyAdapter);
                    }
                })
                .setNegativeButton("No", null)
                .show();

    }

    /**
     * Receives the body that LoadTours fetched, where an empty string marks a failed fetch. The
     * body must be a JSON array of properties, each with a Floor array, and each floor with
     * Points, Lines and VirtualTour arrays. A missing required key throws and ends the whole
     * import through the catch below.
     */
    @Override
    public void onTourDownload(String response) {
        // The flag is true exactly when the response is empty: "" stores true and any other body
        // stores false. The catch below may set it back to true.
        sharedpreferences.edit().putBoolean("LOAD_TOURS_FAILED", response.equals("")).apply();
        if (!response.equals("")) {
            try {
                ArrayList<ImageDownloadBean> downloadBeans = new ArrayList<>();
                JSONArray jsonarray = new JSONArray(response);
                for (int i = 0; i < jsonarray.length(); i++) {

                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    // Properties already in the database are skipped together with all their
                    // floors, so a repeat fetch only adds new ones and does not overwrite local
                    // edits.
                    PropertyBean bean = RealmController.getInstance().getProperty(jsonobject.getString("mPropertyId"));
                    if (bean == null) {
                        PropertyBean propertyBean = new PropertyBean();
                        propertyBean.setmPropertyId(jsonobject.getString("mPropertyId"));
                        propertyBean.setmAddress(jsonobject.getString("mAddress"));
                        propertyBean.setmName(jsonobject.getString("mName"));
                        // The floor count starts at 0 whatever the server sends; isPaid is
                        // optional and reads false when absent.
                        propertyBean.setmNumFloor(0);
                        propertyBean.setMlatitude(jsonobject.getDouble("mlatitude"));
                        propertyBean.setMlongitude(jsonobject.getDouble("mlongitude"));
                        propertyBean.setmImage(jsonobject.getString("mImage"));
                        propertyBean.setPaid(jsonobject.optBoolean("isPaid"));
                        // Each object is written in its own short transaction, so anything
                        // committed before a failing entry stays stored. On the next fetch such a
                        // property already exists and is skipped by the null check above.
                        mRealm.beginTransaction();
                        mRealm.copyToRealmOrUpdate(propertyBean);
                        mRealm.commitTransaction();
                        JSONArray floorArray = jsonobject.getJSONArray("Floor");
                        for (int j = 0; j < floorArray.length(); j++) {
                            JSONObject floorObject = floorArray.getJSONObject(j);
                            FloorBean floorBean = new FloorBean();
                            floorBean.setmId(floorObject.getString("mId"));
                            floorBean.setmName(floorObject.getString("mName"));
                            floorBean.setmPropertyId(floorObject.getString("mPropertyId"));
                            floorBean.setmOnlineImage(floorObject.optString("mFloorImage", null));
                            // Floors without "order" get 1000. A missing floor image is stored as
                            // null, which later keeps that floor out of the download list.
                            floorBean.setOrder(floorObject.optInt("order", 1000));
                            mRealm.beginTransaction();
                            // copyToRealmOrUpdate stores a managed copy and leaves floorBean
                            // itself unmanaged, so the same object can be filled further and saved
                            // again below.
                            mRealm.copyToRealmOrUpdate(floorBean);
                            mRealm.commitTransaction();

                            // Points are collected in a plain RealmList and attached in one
                            // update, which replaces the floor's stored point list; each point
                            // starts unselected.
                            RealmList<PointsBean> listPoint = new RealmList<>();
                            JSONArray pointArray = floorObject.getJSONArray("Points");
                            for (int k = 0; k < pointArray.length(); k++) {
                                JSONObject pointObject = pointArray.getJSONObject(k);
                                PointsBean bean1 = new PointsBean();
                                bean1.setmPointId(pointObject.getString("mPointId"));
                                bean1.setmFloorId(pointObject.getString("mFloorId"));
                                bean1.setY(pointObject.getInt("y"));
                                bean1.setmIsSelected(false);
                                bean1.setX(pointObject.getInt("x"));
                                bean1.setmOrderNumber(pointObject.getInt("mOrderNumber"));
                                bean1.setmPropertyId(pointObject.getString("mPropertyId"));
                                bean1.setmImageURL(pointObject.getString("mImageURL"));
                                bean1.setmImageName(pointObject.getString("mImageName"));
                                bean1.setmImageType(pointObject.getString("mImageType"));
                                bean1.setmImageColor(pointObject.getString("mImageColor"));
                                bean1.setmIsStrair(pointObject.getBoolean("mIsStrair"));
                                // Stair links are optional and become null when absent, while
                                // mIsStrair itself is required.
                                bean1.setmConnectedFloorId(pointObject.optString("mConnectedFloorId", null));
                                bean1.setmStrairPointId(pointObject.optString("mStrairPointId", null));
                                bean1.setMultires(pointObject.getBoolean("isMultires"));
                                listPoint.add(bean1);
                            }
                            mRealm.beginTransaction();
                            floorBean.setmListPoint(listPoint);
                            mRealm.copyToRealmOrUpdate(floorBean);
                            mRealm.commitTransaction();

                            JSONArray lineArray = floorObject.getJSONArray("Lines");
                            RealmList<LineBeans> listLine = new RealmList<>();
                            for (int k = 0; k < lineArray.length(); k++) {
                                JSONObject lineObject = lineArray.getJSONObject(k);
                                LineBeans lineBeans = new LineBeans();
                                lineBeans.setmFloorId(lineObject.getString("mFloorId"));
                                lineBeans.setmPropertyId(lineObject.getString("mPropertyId"));
                                lineBeans.setmLineId(lineObject.getString("mLineId"));
                                lineBeans.setmFirstPointId(lineObject.getString("mFirstPointId"));
                                lineBeans.setmSecondPointId(lineObject.getString("mSecondPointId"));
                                lineBeans.setStartX(lineObject.getInt("startX"));
                                lineBeans.setStartY(lineObject.getInt("startY"));
                                lineBeans.setEndX(lineObject.getInt("endX"));
                                lineBeans.setEndY(lineObject.getInt("endY"));
                                lineBeans.setmLineColor(lineObject.getString("mLineColor"));
                                lineBeans.setToOrder(lineObject.getInt("toOrder"));
                                lineBeans.setFromOrder(lineObject.getInt("fromOrder"));
                                listLine.add(lineBeans);
                            }
                            mRealm.beginTransaction();
                            // floorBean still holds the point list set above, so this second
                            // update keeps the points while adding the lines.
                            floorBean.setmListLines(listLine);
                            mRealm.copyToRealmOrUpdate(floorBean);
                            mRealm.commitTransaction();

                            // Tour points are not attached to the floor; each one is upserted as
                            // its own record.
                            JSONArray tourArray = floorObject.getJSONArray("VirtualTour");
                            for (int k = 0; k < tourArray.length(); k++) {
                                JSONObject tourObject = tourArray.getJSONObject(k);
                                VirtualTourBean bean1 = new VirtualTourBean();
                                bean1.setmPointId(tourObject.getString("mPointId"));
                                bean1.setmPropertyId(tourObject.getString("mPropertyId"));
                                // JSON numbers are read as double and narrowed to float, e.g.
                                // 12.345678901 becomes about 12.345679.
                                bean1.setX((float) tourObject.getDouble("x"));
                                bean1.setY((float) tourObject.getDouble("y"));
                                bean1.setOffsetX((float) tourObject.getDouble("OffsetX"));
                                bean1.setOffsetY((float) tourObject.getDouble("OffsetY"));
                                bean1.setPitch((float) tourObject.getDouble("Pitch"));
                                bean1.setPitchRadians((float) tourObject.getDouble("PitchRadians"));
                                bean1.setDistance((float) tourObject.getDouble("Distance"));
                                bean1.setAngle((float) tourObject.getDouble("Angle"));
                                bean1.setYaw((float) tourObject.getDouble("Yaw"));
                                bean1.setYawRadians((float) tourObject.getDouble("YawRadians"));
                                bean1.setmImageURL(tourObject.getString("mImageURL"));
                                bean1.setmImageName(tourObject.getString("mImageName"));
                                bean1.setStatus(tourObject.getString("Status"));
                                bean1.setmRotateCount(tourObject.getInt("mRotateCount"));
                                bean1.setmIsStrair(tourObject.getBoolean("mIsStrair"));
                                bean1.setmStrairPointId(tourObject.optString("mStrairPointId", null));
                                bean1.setmFloorId(tourObject.getString("mFloorId"));
                                bean1.setMultires(tourObject.getBoolean("isMultires"));
                                // commit any transaction still open before starting a new one
                                if (mRealm.isInTransaction()) {
                                    mRealm.commitTransaction();
                                }

                                mRealm.beginTransaction();
                                mRealm.copyToRealmOrUpdate(bean1);
                                mRealm.commitTransaction();
                            }
                        }
                        // Floors are read back from the database by property id, so images are
                        // collected only for properties imported in this call, one entry for each
                        // floor that has an online image.
                        List<FloorBean> listFloor = RealmController.getInstance().getFloorByProp(propertyBean.getmPropertyId());
                        for (int j = 0; j < listFloor.size(); j++) {
                            if (listFloor.get(j).getmOnlineImage() != null) {
                                ImageDownloadBean imageDownloadBean = new ImageDownloadBean();
                                imageDownloadBean.setImageURL(listFloor.get(j).getmOnlineImage());
                                imageDownloadBean.setPropertyId(listFloor.get(j).getmPropertyId());
                                downloadBeans.add(imageDownloadBean);
                            }
                        }

                    }
                }
                // Downloads start only when at least one floor had an image. A dialog that is
                // already showing is cancelled and shown again, then GetImages receives the whole
                // list, 0 and the dialog.
                if (!downloadBeans.isEmpty()) {
                    if (prgDialog.isShowing())
                        prgDialog.cancel();
                    prgDialog.show();
                    new GetImages(this, downloadBeans, 0, prgDialog).execute();
                }
                // The list is rebuilt even when every property in the response was skipped.
                mListProperty = new ArrayList<>();
                mListProperty = RealmController.getInstance().getAllProperties();
                mPropertyAdapter = new PropertyAdapter(this, mListProperty, this);
                mPropertyRv.setAdapter(mPropertyAdapter);

            } catch (Exception e) {
                Log.d("e", e.toString());
                // A list that cannot be read, e.g. cut off partway, is fetched again next launch.
                sharedpreferences.edit().putBoolean("LOAD_TOURS_FAILED", true).apply();
            }
        }
    }

    /**
     * Fetches a JSON object from a fixed address and stores three string values from it in the
     * preferences, showing the shared dialog while it runs. doInBackground returns the trimmed
     * body, or "" when the connection fails; onPostExecute parses it on the main thread.
     */
    private class LoginOperation extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            prgDialog.setMessage("Loading...");
            prgDialog.show();
        }

        @Override
        protected String doInBackground(String... cred) {
            try {
                String resp = "";
                URL url = new URL("https://assets.example/js/Credential.json");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                StringBuilder s = new StringBuilder();
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.connect();
                // Any status other than 200 leaves resp as "", which onPostExecute then fails to
                // parse.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        // read the response body
                        BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine drops line endings, so each line gets "\n" back and the
                            // final trim removes the last one. A read error partway keeps the
                            // lines read so far.
                            s.append(line + "\n");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    resp = s.toString().trim();
                }
                return resp;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before parsing, so it closes even when parsing fails.
            prgDialog.dismiss();
            super.onPostExecute(result);
            try {
                // An empty or malformed result, or any missing key, throws before apply runs; the
                // error is only logged and the stored values stay as they were.
                JSONObject jObject = new JSONObject(result);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString(ACCESS_KEY_ID, jObject.getString("ACCESS_KEY_ID"));
                editor.putString(SECRET_ACCESS_KEY, jObject.getString("SECRET_ACCESS_KEY"));
                editor.putString(AMAZON_BUCKET_NAME, jObject.getString("AMAZON_BUCKET_NAME"));
                editor.apply();
            } catch (Exception e) {
                Log.d("e", e.toString());
            }
        }
    }

}
