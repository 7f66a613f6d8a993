/*
 * Shows one property's floor plans, chosen from a spinner, and lets the user number pins by
 * tapping them. The "id" intent extra selects the property, and its floors fill the spinner.
 * Choosing a floor loads that floor's image from the cache folder, a local URI or the network,
 * then draws its points and lines on the pin view. A confirmed single tap on a pin whose order
 * number is 1000 writes the floor's next number to Realm at once. The Clear button, after a Yes,
 * sets every pin on the current floor back to 1000. mCurrentBean and mListPoint are shared by
 * these handlers and stay null until a floor is selected.
 */
package com.app.vitualtour.activity.orderslink;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.vitualtour.R;
import com.app.vitualtour.adapter.CustomAdapter;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.PropertyBean;
import com.app.vitualtour.realm.RealmController;
import com.app.vitualtour.view.PinViewDisplay;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AddOrderActivity extends AppCompatActivity
{

    TextView mClearTV, mSaveTv, mBackTv;
    Spinner mFloorSp;
    PropertyBean mBean;
    /**
     * Floor last picked in the spinner; the tap, clear and image-load callbacks all read it, and
     * it is null before the first selection.
     */
    FloorBean mCurrentBean;

    /**
     * Realm from RealmController used for the order-number writes; transactions on it must not
     * overlap (see showAlert).
     */
    Realm mRealm;

    /**
     * Folder under the app cache, named by property id, where downloaded floor images are looked
     * up by file name.
     */
    File baseFolder;

    //list of floors
    List<FloorBean> mlistFloor = new ArrayList<>();

    /**
     * Points of the selected floor; the tap handler walks this list to find the pin that was hit.
     */
    private RealmList<PointsBean> mListPoint;

    //object of custom adapter
    CustomAdapter mSpinnerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_orders);


        // Order numbers are committed as each pin is tapped, so Save only has to close the screen.
        mSaveTv = findViewById(R.id.create_tour_tv);
        mSaveTv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });


        mClearTV = findViewById(R.id.clear_tv);
        mClearTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                showAlert(AddOrderActivity.this,"Are you sure want to clear order?");


            }
        });

        mRealm = RealmController.getInstance().getRealm();

        // The intent must carry an "id" extra naming a stored property; both the extras and the
        // returned bean are dereferenced without checks.
        mBean = RealmController.getInstance().getProperty(getIntent().getExtras().getString("id"));

        // For property id P the folder is <cacheDir>/P/Photo.
        baseFolder = new File(getCacheDir() + "/" + mBean.getmPropertyId(), "Photo");


        mBackTv = findViewById(R.id.back_tv);
        mBackTv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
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
        mSpinnerAdapter = new CustomAdapter(AddOrderActivity.this, mlistFloor);
        mFloorSp.setAdapter(mSpinnerAdapter);



        mTouchableIv = findViewById(R.id.touchble_image);
        // A transparent placeholder gives the view an image before any floor is chosen, so it is
        // ready even for a floor without a plan.
        mTouchableIv.setImage(ImageSource.resource(R.drawable.trans));


        mFloorSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {

                // The position i indexes mlistFloor directly, so the adapter must list floors in
                // the same order as mlistFloor.
                mCurrentBean = mlistFloor.get(i);

                // Held as a RealmList so tapped points can be changed inside a Realm transaction.
                mListPoint = (RealmList<PointsBean>) mCurrentBean.getmListPoint();

                // Sources are tried in order: an https mFloorImage is looked up in the cache
                // folder by its last path segment and downloaded if absent; any other mFloorImage
                // is used as a local URI; otherwise mOnlineImage is tried the same
                // cache-then-download way.
                if (mCurrentBean != null && mCurrentBean.getmFloorImage() != null) {
                    if (mCurrentBean.getmFloorImage().startsWith("https://")) {
                        // For an image URL ending in "/floors/plan.png", s is "plan.png", which is
                        // checked as baseFolder/plan.png.
                        String s = mCurrentBean.getmFloorImage().substring(mCurrentBean.getmFloorImage().lastIndexOf('/') + 1);
                        File file = new File(baseFolder.getAbsoluteFile(), s);
                        if (file.exists()) {
                            mTouchableIv.setImage(ImageSource.uri(file.toString()));
                            mTouchableIv.updatePoints(mCurrentBean.getmListPoint());
                            mTouchableIv.updateLines(mCurrentBean.getmListLines());

                        } else { // if not load from cloud


                            System.gc();
                            // When downloading, pins and lines are drawn in the load callback
                            // instead of here, once the bitmap is in the view.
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
                    // With neither image field set, the floor's pins and lines are still drawn,
                    // over the transparent drawable.
                    mTouchableIv.reset();

                    mTouchableIv.setImage(ImageSource.resource(R.drawable.trans));
                    mTouchableIv.updatePoints(mCurrentBean.getmListPoint());
                    mTouchableIv.updateLines(mCurrentBean.getmListLines());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });



        // Only confirmed single taps act, so a double tap does not number pins; the detector
        // receives every touch through the listener set below.
        final GestureDetector gestureDetector = new GestureDetector(this,

                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onContextClick(MotionEvent e) {
                        return super.onContextClick(e);
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {

                        // mListPoint is set only when a spinner item is selected. A property with
                        // no pinned floor selects none, yet shows the ready blank image.
                        if (mTouchableIv.isReady() && mListPoint != null) {

                            // Each pin is mapped from image coordinates to screen coordinates at
                            // the current zoom and pan, then tested against the tap using the
                            // view's pin radius.
                            for (int i = 0; i < mListPoint.size(); i++) {

                                PointF vPoint = mTouchableIv.sourceToViewCoord(mListPoint.get(i).getX(), mListPoint.get(i).getY());

                                PointF eventPoint = new PointF(e.getX(), e.getY());

                                if (isPointInCircle(vPoint.x, vPoint.y, mTouchableIv.getRadius(), eventPoint.x, eventPoint.y)) {

                                    // Only pins at 1000 receive a number, so tapping an already
                                    // numbered pin leaves it unchanged.
                                    if (mListPoint.get(i).getmOrderNumber() == 1000) {

                                        // If getMaxNumber returns 3 for this pin's floor, the
                                        // tapped pin becomes 4.
                                        int max = RealmController.getInstance().getMaxNumber(mListPoint.get(i).getmFloorId());

                                        Log.d("number", max + "");


                                        // The write is committed before invalidate, which then
                                        // redraws the view.
                                        mRealm.beginTransaction();
                                        mListPoint.get(i).setmOrderNumber(max + 1);
                                        mRealm.copyToRealmOrUpdate(mListPoint.get(i));
                                        mRealm.commitTransaction();

                                        mTouchableIv.invalidate();
                                    }
                                }
                            }
                        }
                        // The tap is consumed whether or not a pin was hit.
                        return true;
                    }

                });

        // Every touch on the image goes to the gesture detector, and its return value decides
        // whether the event is consumed.
        mTouchableIv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Having Gesture Detector events
                return gestureDetector.onTouchEvent(event);
            }
        });


    }

    /**
     * Returns true when the point lies on or inside the circle. A bounding-box check rejects far
     * points before the squared-distance test. With center (100,100) and radius 20, tap (112,116)
     * gives 144+256 = 400 ≤ 400, so it is inside. Tap (115,115) passes the box but gives 450 >
     * 400, so it is outside.
     */
    public boolean isPointInCircle(double circleCenterPointX, double circleCenterPointY, double circleRadius, double pointX, double pointY)
    {
        // Point is in rectangle which circumscribes the circle.
        if (isInRectangle(circleCenterPointX, circleCenterPointY, circleRadius, pointX, pointY))
        {
            // Calculating the distance between the center of the circle with the current point
            double distanceSquare = (circleCenterPointX - pointX) * (circleCenterPointX - pointX) + (circleCenterPointY - pointY) * (circleCenterPointY - pointY);

            // If the distance is less than, the square of the radius of point inside the circle
            if (distanceSquare <= circleRadius * circleRadius)
                return true;
        }
        return false;
    }

    /**
     * Inclusive square of side 2·radius centred on the circle.
     */
    boolean isInRectangle(double centerX, double centerY, double radius, double x, double y)
    {
        return x >= centerX - radius && x <= centerX + radius &&
                y >= centerY - radius && y <= centerY + radius;
    }

    /**
     * Floor-plan view showing pins and lines; it converts image coordinates to screen coordinates
     * and supplies the pin radius for hit tests.
     */
    PinViewDisplay mTouchableIv;

    /**
     * Asks for confirmation first; only the Yes button changes stored data.
     */
    public void showAlert(Context context, String msg)
    {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                .setTitle("Clear Order")
                .setMessage(msg);

        // Setting Positive "Yes" Button
        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // executeTransaction cannot begin while a transaction is already open on
                        // this Realm, so any open one is committed first.
                        if (mRealm.isInTransaction())
                        {
                            mRealm.commitTransaction();
                        }
                        mRealm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // With no floor selected there is no order to clear.
                                if (mCurrentBean == null) {
                                    return;
                                }
                                // Resets every pin on the current floor, numbered or not; pins on
                                // other floors keep their numbers.
                                for (PointsBean pointsBean : mCurrentBean.getmListPoint()) {
                                    pointsBean.setmOrderNumber(1000);
                                }
                            }
                        });



                        // Redraws the view so the pins show their reset state.
                        mTouchableIv.invalidate();


                    }
                });

        // Setting Negative "NO" Button
        alertDialogBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    // No only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });

        // Showing Alert Message
        alertDialogBuilder.show();
    }

    /**
     * Loads a floor plan that is not cached. Pins and lines are drawn once the bitmap arrives, so
     * they line up with it; a floor chosen since the load began keeps its own image.
     */
    private void loadFloorPlanFromCloud(String url) {
        // The floor id is captured so that a bitmap arriving after the user picked another floor
        // is dropped.
        final String floorId = mCurrentBean.getmId();
        Glide.with(AddOrderActivity.this)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // mCurrentBean is read when the bitmap is delivered, not when it was
                        // requested.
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
