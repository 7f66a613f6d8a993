/*
 * Shows one property's floor plans in a PinViewLines view, one floor at a time, chosen from a
 * spinner. The "id" extra selects the property, and its floors fill the spinner. Choosing a floor
 * hands that floor and the property id to the view, then loads the plan from the cache folder, a
 * local URI or the network before drawing the floor's points and lines. Each time the screen
 * resumes, all points in the Realm lose their mIsSelected flag in one transaction. Save and Back
 * both just close the screen.
 */
package com.app.vitualtour.activity.orderslink;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.app.vitualtour.R;
import com.app.vitualtour.adapter.CustomAdapter;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.PropertyBean;
import com.app.vitualtour.realm.RealmController;
import com.app.vitualtour.view.PinViewLines;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetLinesActivity extends AppCompatActivity {
    TextView mSaveTv, mBackTv;

    Spinner mFloorSp;

    //list of floors
    List<FloorBean> mlistFloor = new ArrayList<>();

    //object of custom adapter
    CustomAdapter mSpinnerAdapter;

    /**
     * Floor last picked in the spinner; the image-load callback compares against it, and it is
     * null before the first selection.
     */
    FloorBean mCurrentBean;

    PropertyBean mBean;

    /**
     * Folder <cacheDir>/<propertyId>/Photo, where downloaded floor images are looked up by file
     * name.
     */
    File baseFolder;

    /**
     * View that receives the current floor and property id along with the image, points and lines.
     */
    PinViewLines mTouchableIv;

    Realm mRealm;

    private RealmList<PointsBean> mListPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lines_orders);

        // This screen writes nothing on exit, so Save only closes it.
        mSaveTv = findViewById(R.id.create_tour_tv);
        mSaveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The intent must carry an "id" extra naming a stored property; the extras and the
        // returned bean are used without checks.
        mBean = RealmController.getInstance().getProperty(getIntent().getExtras().getString("id"));
        baseFolder = new File(getCacheDir() + "/" + mBean.getmPropertyId(),"Photo");

        mRealm=RealmController.getInstance().getRealm();



        mBackTv = findViewById(R.id.back_tv);
        mBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        });

        mFloorSp = findViewById(R.id.floor_sp);

        /*
         * to get list of floor by property id
         * @params property it
         * to get floors list from realm
         * */
        mlistFloor = RealmController.getInstance().getFloorByProp(mBean.getmPropertyId());

        //to set the adapter using floor list
        mSpinnerAdapter = new CustomAdapter(SetLinesActivity.this, mlistFloor);
        mFloorSp.setAdapter(mSpinnerAdapter);


        mTouchableIv = findViewById(R.id.touchble_image);


        mFloorSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The position i indexes mlistFloor directly, so the adapter must keep the same
                // order as mlistFloor.
                mCurrentBean = mlistFloor.get(i);
                mListPoint = (RealmList<PointsBean>) mCurrentBean.getmListPoint();

                // Floor and property are handed to the view on every selection, before the image
                // is chosen, including when the plan is then downloaded.
                mTouchableIv.setCurrentFloor(mCurrentBean);
                mTouchableIv.setCurrentPropertyId(mBean.getmPropertyId());


                // Sources are tried in order: an https mFloorImage from the cache folder, else
                // downloaded; any other mFloorImage as a local URI; then mOnlineImage, cache
                // first, else downloaded; with neither, a blank image.
                if (mCurrentBean != null && mCurrentBean.getmFloorImage() != null) {
                    if (mCurrentBean.getmFloorImage().startsWith("https://")) {
                        // For an image URL ending in "/floors/plan.png", the cached file looked
                        // for is baseFolder/plan.png.
                        String s = mCurrentBean.getmFloorImage().substring(mCurrentBean.getmFloorImage().lastIndexOf('/') + 1);
                        File file = new File(baseFolder.getAbsoluteFile(), s);
                        if (file.exists()) {
                            mTouchableIv.setImage(ImageSource.uri(file.toString()));
                            mTouchableIv.updatePoints(mCurrentBean.getmListPoint());
                            mTouchableIv.updateLines(mCurrentBean.getmListLines());

                        } else { // if not load from cloud

                            System.gc();
                            // Pins and lines are drawn in the load callback once the bitmap
                            // arrives, not here.
                            loadFloorPlanFromCloud(mCurrentBean.getmFloorImage());
                        }
                    } else { // local image
                        mTouchableIv.setImage(ImageSource.uri(mCurrentBean.getmFloorImage()));
                        mTouchableIv.updatePoints(mCurrentBean.getmListPoint());
                        mTouchableIv.updateLines(mCurrentBean.getmListLines());
                    }
                } else if (mCurrentBean.getmFloorImage() == null && mCurrentBean.getmOnlineImage() != null) {

                    String s = mCurrentBean.getmOnlineImage().substring(mCurrentBean.getmOnlineImage().lastIndexOf('/') + 1);
                    File file = new File(baseFolder.getAbsoluteFile(), s);
                    if (file.exists()) {
                        mTouchableIv.setImage(ImageSource.uri(file.toString()));
                        mTouchableIv.updatePoints(mCurrentBean.getmListPoint());
                        mTouchableIv.updateLines(mCurrentBean.getmListLines());
                    } else { // not cached: load from cloud
                        loadFloorPlanFromCloud(mCurrentBean.getmOnlineImage());
                    }
                } else {
                    // With no image field set, pins and lines are still drawn, over the
                    // transparent drawable.
                    mTouchableIv.reset();

                    mTouchableIv.setImage(ImageSource.resource(R.drawable.trans));
                    mTouchableIv.updatePoints(mCurrentBean.getmListPoint());
                    mTouchableIv.updateLines(mCurrentBean.getmListLines());
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // executeTransaction cannot begin while a transaction is open on this Realm, so any open
        // one is committed first.
        if (mRealm.isInTransaction())
        {
            mRealm.commitTransaction();
        }
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm)
            {
                // The query has no floor or property filter, so selection is cleared on every
                // point in this Realm, each time the screen returns to the foreground, including
                // its first start.
                RealmResults<PointsBean> selectedPoints = mRealm.where(PointsBean.class).equalTo("mIsSelected", true).findAll();
                for (PointsBean pointsBean : selectedPoints) {
                    pointsBean.setmIsSelected(false);
                }
            }
        });
    }

    /**
     * Loads a floor plan that is not cached. Pins and lines are drawn once the bitmap arrives, so
     * they line up with it; a floor chosen since the load began keeps its own image.
     */
    private void loadFloorPlanFromCloud(String url) {
        // The floor id is captured so a bitmap arriving after another floor was picked is dropped.
        final String floorId = mCurrentBean.getmId();
        Glide.with(SetLinesActivity.this)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // mCurrentBean is read at delivery time, so it reflects the latest spinner
                        // choice.
                        if (!floorId.equals(mCurrentBean.getmId())) {
                            return;
                        }
                        mTouchableIv.setImage(ImageSource.cachedBitmap(resource));
                        mTouchableIv.updatePoints(mCurrentBean.getmListPoint());
                        mTouchableIv.updateLines(mCurrentBean.getmListLines());
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }
}
