/*
 * Shows a property's floor plans in a zoomable pin view and lets the user place, move, update and
 * delete photo dots and the lines joining them on the selected floor, storing every change through
 * Realm. The floor spinner sets mCurrentBean, and the image, tap, long-press and result handlers
 * all read or write that floor. The floor image comes from a cached file, a Glide download or a
 * local path. A single tap records a source coordinate in sCoord. It then either opens photo-type
 * selection, whose result adds a dot at that spot, or finishes a move armed from the long-press
 * dialog. Order number 1000 marks unordered dots and floors: the virtual-tour button renumbers
 * such dots before opening the tour screen, and deleting a dot closes the gap it leaves in the
 * numbering.
 */
package com.app.vitualtour.activity.sitemap;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.app.vitualtour.JSActivity;
import com.app.vitualtour.R;
import com.app.vitualtour.activity.orderslink.AddOrderActivity;
import com.app.vitualtour.activity.orderslink.SetLinesActivity;
import com.app.vitualtour.adapter.CustomAdapter;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.LineBeans;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.PropertyBean;
import com.app.vitualtour.realm.RealmController;
import com.app.vitualtour.realm.VirtualTourBean;
import com.app.vitualtour.utils.FileUtils;
import com.app.vitualtour.view.GifSizeFilter;
import com.app.vitualtour.view.PinViewDisplay;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SiteMapActivity extends AppCompatActivity {
    /**
     * Property whose floors are shown, loaded in onCreate from the "id" intent extra and read by
     * every handler for its property id.
     */
    PropertyBean mBean;
    private Realm mRealm;
    Spinner mFloorSp;
    TextView mBackTv;
    List<FloorBean> mlistFloor = new ArrayList<>();
    private CardView mAddFloorCv;
    CardView mAddOrderCv,mVirtualTourCv;
    CardView mAddImageCd,mLinkPhotoCv;
    private TextView mPropertyTv;
    /**
     * Floor picked in the spinner. Image loading, tap, long-press, picker results and the tour
     * launch all use it, so they need a selection to exist first.
     */
    FloorBean mCurrentBean;
    CustomAdapter mSpinnerAdapter;
    PinViewDisplay mTouchableIv;
    /**
     * Request code for the image picker; photo-type selection uses the literal 105 instead, and
     * onActivityResult tells the two apart by these values.
     */
    private static final int REQUEST_CODE_CHOOSE = 24;
    /**
     * Folder under the cache dir, per property, where downloaded floor images are looked for by
     * their last path segment.
     */
    File baseFolder;
    /**
     * Source-image coordinate of the last single tap, kept so the 105 result can place the new dot
     * where the user tapped.
     */
    PointF sCoord;
    private TextView mCreateTourTv;
    /**
     * Dot armed by the "Move Dot" dialog; while it is non-null, the next single tap moves it
     * instead of adding a new dot.
     */
    PointsBean mCurrentBeantoMove=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sitemap);
        mBackTv = findViewById(R.id.back_tv);
        mBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mFloorSp = findViewById(R.id.floor_sp);

        mRealm = RealmController.getInstance().getRealm();
        // The launching intent must carry the property id under "id"; the activity reads its
        // extras directly, so starting it without them fails here.
        mBean = RealmController.getInstance().getProperty(getIntent().getExtras().getString("id"));

        mAddFloorCv = findViewById(R.id.add_floor_cv);
        mAddFloorCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(SiteMapActivity.this,"");
            }
        });
        mLinkPhotoCv=findViewById(R.id.link_cv);
        mLinkPhotoCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(SiteMapActivity.this,SetLinesActivity.class);
                intent.putExtra("id",mBean.getmPropertyId());
                startActivity(intent);
            }
        });

        mVirtualTourCv=findViewById(R.id.virtual_tour_cv);
        mVirtualTourCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dots left at order 1000 are numbered before the tour opens, so the tour sees a
                // full sequence for every floor of the property.
                final List<FloorBean> floorbeanList=RealmController.getInstance().getFloorByPropSitemap(mBean.getmPropertyId());
                for (FloorBean mCurrentFloor:floorbeanList) {
                    mRealm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Unordered dots of this floor; each gets the next number after the
                            // highest real order already used.
                            RealmResults<PointsBean> pointsBeans=realm.where(PointsBean.class).equalTo("mFloorId",mCurrentFloor.getmId()).equalTo("mOrderNumber",1000).findAll();
                            // Highest order among the floor's numbered dots; null when none exist,
                            // which the next check turns into 1.
                            Number number=realm.where(PointsBean.class).equalTo("mFloorId",mCurrentFloor.getmId()).notEqualTo("mOrderNumber",1000).max("mOrderNumber");
                            if (number==null){
                                number=1;
                            }
                            int offset=1;
                            for (PointsBean pointvalues:pointsBeans) {
                                // For example, with max order 3 and two unordered dots they become
                                // 4 and 5. With no numbered dots the base is 1, so the first
                                // becomes 2.
                                pointvalues.setmOrderNumber(number.intValue()+offset);
                                offset=offset+1;
                            }


                        }
                    });
                }
                Intent jsIntent=new Intent(SiteMapActivity.this,JSActivity.class);
                Bundle bundle=new Bundle();
                bundle.putString("mPropertyId",mBean.getmPropertyId());
                bundle.putString("images",mBean.getmImage());
                // Passes the pin view's current pixel size, so the tour screen can work in the
                // same frame as the plan drawn here.
                bundle.putInt("width",mTouchableIv.getWidth());
                bundle.putInt("height",mTouchableIv.getHeight());
                // Reads the selected floor's id, so a floor must have been selected before this
                // button is pressed.
                bundle.putString("currentFloor",mCurrentBean.getmId());
                jsIntent.putExtras(bundle);
                startActivity(jsIntent);
            }
        });

        mAddOrderCv = findViewById(R.id.add_order_cv);
        mAddOrderCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(SiteMapActivity.this,AddOrderActivity.class);
                intent.putExtra("id",mBean.getmPropertyId());
                startActivity(intent);
            }
        });

        mPropertyTv = findViewById(R.id.prop_name_tv);
        mPropertyTv.setText(mBean.getmName());

        // Cache location is <cacheDir>/<propertyId>/Photo; the spinner handler checks it before
        // downloading a floor image.
        baseFolder = new File(getCacheDir() + "/" + mBean.getmPropertyId(), "Photo");

        mlistFloor= RealmController.getInstance().getFloorByPropSitemap(mBean.getmPropertyId());
        // A property with no floors gets five default floors, each stored at order 1000 in its own
        // transaction.
        if (mlistFloor.isEmpty()||mlistFloor==null) {

            FloorBean groundFloor = new FloorBean();
            groundFloor.setmId("Floor" + UUID.randomUUID());
            groundFloor.setmName("Ground Floor");
            groundFloor.setOrder(1000);
            groundFloor.setmPropertyId(mBean.getmPropertyId());
            mRealm.beginTransaction();
            mRealm.insertOrUpdate(groundFloor);
            mRealm.commitTransaction();

            FloorBean firstFloor = new FloorBean();
            firstFloor.setmId("Floor" + UUID.randomUUID());
            firstFloor.setmName("1st Floor");
            firstFloor.setOrder(1000);
            firstFloor.setmPropertyId(mBean.getmPropertyId());
            mRealm.beginTransaction();
            mRealm.insertOrUpdate(firstFloor);
            mRealm.commitTransaction();

            FloorBean secondFloor = new FloorBean();
            secondFloor.setmId("Floor" + UUID.randomUUID());
            secondFloor.setmName("2nd Floor");
            secondFloor.setOrder(1000);
            secondFloor.setmPropertyId(mBean.getmPropertyId());
            mRealm.beginTransaction();
            mRealm.insertOrUpdate(secondFloor);
            mRealm.commitTransaction();

            FloorBean thirdFloor = new FloorBean();
            thirdFloor.setmId("Floor" + UUID.randomUUID());
            thirdFloor.setmName("3rd Floor");
            thirdFloor.setOrder(1000);
            thirdFloor.setmPropertyId(mBean.getmPropertyId());
            mRealm.beginTransaction();
            mRealm.insertOrUpdate(thirdFloor);
            mRealm.commitTransaction();

            FloorBean basement = new FloorBean();
            basement.setmId("Floor" + UUID.randomUUID());
            basement.setmName("Basement");
            basement.setOrder(1000);
            basement.setmPropertyId(mBean.getmPropertyId());
            mRealm.beginTransaction();
            mRealm.insertOrUpdate(basement);
            mRealm.commitTransaction();
        }
        // The adapter wraps the same list the selection handler indexes into, so position i always
        // maps to mlistFloor.get(i).
        mSpinnerAdapter = new CustomAdapter(this, mlistFloor);
        mFloorSp.setAdapter(mSpinnerAdapter);
        mFloorSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                mCurrentBean = mlistFloor.get(i);
                // Chooses the image source by the floor image value: a remote URL, a local path,
                // the online image name, or a blank placeholder when none is set.
                if (mCurrentBean!=null && mCurrentBean.getmFloorImage()!=null){
                    if (mCurrentBean.getmFloorImage().startsWith("https://")) {
                        // The file name is the text after the last '/', e.g. ".../plans/b.png"
                        // gives "b.png", looked up in baseFolder.
                        String fileName= mCurrentBean.getmFloorImage().substring(mCurrentBean.getmFloorImage().lastIndexOf('/') + 1);
                        File images = new File(baseFolder.getAbsoluteFile(), fileName);
                        if (images.exists()) {
                            // A cached copy exists, so it is shown from disk and the floor's dots
                            // and lines are drawn over it right away.
                            mTouchableIv.setImage(ImageSource.uri(images.toString()));
                            mTouchableIv.updatePoints(mCurrentBean.getmListPoint());
                            mTouchableIv.updateLines(mCurrentBean.getmListLines());
                        } else {
                            // No cached copy: the plan is fetched, and loadFloorPlanFromCloud
                            // draws the dots and lines only once the bitmap arrives.
                            System.gc();
                            loadFloorPlanFromCloud(mCurrentBean.getmFloorImage());
                        }
                    }else {
                        if (mCurrentBean.getmFloorImage().startsWith("https://")) {
                            Glide.with(SiteMapActivity.this)
                                    .asBitmap()
                                    .load(mCurrentBean.getmFloorImage())
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            mTouchableIv.setImage(ImageSource.cachedBitmap(resource));
                                            mTouchableIv.updatePoints(mCurrentBean.getmListPoint());
                                            mTouchableIv.updateLines(mCurrentBean.getmListLines());
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }
                                    });
                        }
                       else {
                            // A non-remote value is used as a local URI, with the floor's dots and
                            // lines drawn on it at once.
                            mTouchableIv.setImage(ImageSource.uri(mCurrentBean.getmFloorImage()));
                            mTouchableIv.updatePoints(mCurrentBean.getmListPoint());
                            mTouchableIv.updateLines(mCurrentBean.getmListLines());
                        }
                    }
                }else if (mCurrentBean.getmFloorImage()==null){
                    // With no floor image set, the floor's online image is tried next, using the
                    // same last-segment cache lookup as above.
                    if (mCurrentBean.getmOnlineImage()!=null){
                        String fileName= mCurrentBean.getmOnlineImage().substring(mCurrentBean.getmOnlineImage().lastIndexOf('/') + 1);
                        File images = new File(baseFolder.getAbsoluteFile(), fileName);
                        if (images.exists()) {
                            mTouchableIv.setImage(ImageSource.uri(images.toString()));
                            mTouchableIv.updatePoints(mCurrentBean.getmListPoint());
                            mTouchableIv.updateLines(mCurrentBean.getmListLines());
                        } else { // not cached: load from cloud
                            loadFloorPlanFromCloud(mCurrentBean.getmOnlineImage());
                        }
                    }else{
                        // The view is reset and given a transparent drawable, so a floor with no
                        // image still shows its dots and lines without the previous floor's plan.
                        mTouchableIv.reset();
                        mTouchableIv.setImage(ImageSource.resource(R.drawable.trans));
                        mTouchableIv.updatePoints(mCurrentBean.getmListPoint());
                        mTouchableIv.updateLines(mCurrentBean.getmListLines());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mAddImageCd = findViewById(R.id.add_image_cd);
        mAddImageCd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is only offered when floors exist, since its result is stored on the
                // selected floor.
                if (mlistFloor.isEmpty()) {
                    Toast.makeText(SiteMapActivity.this, "Please Add Floor.", Toast.LENGTH_SHORT).show();
                } else {
                    // Single-image picker that also allows a camera capture through the app's file
                    // provider; the chosen path comes back in onActivityResult under
                    // REQUEST_CODE_CHOOSE.
                    Matisse.from(SiteMapActivity.this)
                            .choose(MimeType.ofImage())
                            .countable(true)
                            .capture(true)
                            .captureStrategy(
                                    new CaptureStrategy(true, "com.app.vitualtour.fileprovider", "test"))
                            .theme(R.style.Matisse_Dracula)
                            .maxSelectable(1)
                            .addFilter(new GifSizeFilter(320, 320, 5 * Filter.K * Filter.K))
                            .gridExpectedSize(
                                    getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .imageEngine(new GlideEngine())
                            .showPreview(false)
                            .forResult(REQUEST_CODE_CHOOSE);
                }
            }
        });

        mCreateTourTv = findViewById(R.id.create_tour_tv);
        mCreateTourTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only makes the pin view visible; the view is found further down and is used here
                // only when the button is tapped.
                mTouchableIv.setVisibility(View.VISIBLE);
            }
        });

        mTouchableIv = findViewById(R.id.touchble_image);

        final GestureDetector gestureDetector = new GestureDetector(SiteMapActivity.this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps are ignored until the view has an image loaded, because the view-to-source
                // conversion needs image dimensions.
                if (mTouchableIv.isReady()) {
                    // The tap is converted from screen pixels to image pixels, so the stored
                    // position stays fixed on the plan at any zoom.
                    sCoord = mTouchableIv.viewToSourceCoord(e.getX(), e.getY());

                    if(mCurrentBeantoMove==null){

                    // No move is pending: the user picks a photo type first, and the dot is
                    // created when request 105 returns.
                    Intent intent = new Intent(SiteMapActivity.this, PhotoTypeSelectionActivity.class);
                    intent.putExtra("propertId",mBean.getmPropertyId());
                    startActivityForResult(intent, 105);
                }
                else{
                        mRealm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Lines of this property that start or end at the moving dot,
                                // matched by point id on either end.
                                RealmResults<LineBeans> linesOfPoint=realm.where(LineBeans.class).equalTo("mPropertyId",mBean.getmPropertyId()).beginGroup().equalTo("mFirstPointId",mCurrentBeantoMove.getmPointId()).or().equalTo("mSecondPointId",mCurrentBeantoMove.getmPointId()).endGroup().findAll();
                                for (LineBeans line:linesOfPoint) {
                                    // The line end whose coordinates equal the dot's old position
                                    // is moved. This comparison needs the old X/Y, so the lines
                                    // are updated before the dot itself.
                                    if (line.getStartX() == mCurrentBeantoMove.getX() && line.getStartY() == mCurrentBeantoMove.getY()) {
                                        line.setStartX(sCoord.x);
                                        line.setStartY(sCoord.y);
                                    } else {
                                        line.setEndX(sCoord.x);
                                        line.setEndY(sCoord.y);
                                    }
                                }
                            }
                        });
                        // The dot gets its new position only after its lines have been matched
                        // against the old one.
                        mRealm.beginTransaction();
                        mCurrentBeantoMove.setY(sCoord.y);
                        mCurrentBeantoMove.setX(sCoord.x);
                        mRealm.copyToRealmOrUpdate(mCurrentBeantoMove);
                        mRealm.commitTransaction();
                        mTouchableIv.invalidate();
                        // Clearing the armed dot means the following tap adds a dot again instead
                        // of moving this one.
                        mCurrentBeantoMove=null;

                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                super.onLongPress(event);
                PointF tap = new PointF(event.getX(), event.getY());
                // Long press hit-tests in view pixels: each dot's source position is converted to
                // the screen and compared with the press point.
                RealmList<PointsBean> listPoint = (RealmList<PointsBean>) mCurrentBean.getmListPoint();

                for (int i = 0; i < listPoint.size(); i++) {
                    PointF viewPoint = mTouchableIv.sourceToViewCoord(listPoint.get(i).getX(), listPoint.get(i).getY());
                    // The first dot whose circle contains the press opens the options dialog;
                    // later overlapping dots are not checked.
                    if (isPointInCircle(viewPoint.x, viewPoint.y, mTouchableIv.getRadius(), tap.x, tap.y)) {
                        Log.d("as",listPoint.get(i).getmImageName());
                        showPointOptionDialog(listPoint.get(i));
                        break;
                    }
                }
            }
        });


        mTouchableIv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Returns true when (x, y) lies within radius r of (x0, y0). The cheap box test rejects far
     * points first, then squared distance is compared with r squared. Example: centre (100,100)
     * and r = 20, tap (114,114) gives 196+196 = 392 ≤ 400, so it is inside; tap (115,115) gives
     * 450, so it is outside although it is in the box.
     */
    public boolean isPointInCircle(double x0, double y0, double r, double x, double y) {
        double distanceSquared;
        boolean inside;

        if (isInRectangle(x0, y0, r, x, y)) {
            distanceSquared = (x0 - x) * (x0 - x) + (y0 - y) * (y0 - y);
            inside = distanceSquared <= r * r;
        } else {
            inside = false;
        }

        return inside;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            List<String> result = Matisse.obtainPathResult(data);
            Matisse.obtainResult(data);
            try {
                // Only the first picked path is used. maxSelectable(1) makes it the only one. It is
                // copied before the transaction opens, and only a copied cache path is stored on
                // the current floor.
                String image = FileUtils.copyToCache(this, new File(result.get(0)));
                if (image != null) {
                    mRealm.beginTransaction();
                    mCurrentBean.setmFloorImage(image);
                    mRealm.commitTransaction();
                    // The view shows the new image, but the floor's dots are not redrawn by this
                    // step.
                    mTouchableIv.setImage(ImageSource.uri(mCurrentBean.getmFloorImage()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if (requestCode == 105 && resultCode ==RESULT_OK) {
            // Extras returned by photo-type selection describe the photo linked to the new dot
            // placed at sCoord.
            String photoUrl = data.getStringExtra("PhotoUrl");
            String photoName = data.getStringExtra("PhotoName");
            String color = data.getStringExtra("Colors");
            String type=data.getStringExtra("Type");
            RealmList<PointsBean> listPoints=(RealmList<PointsBean>) mCurrentBean.getmListPoint();
            PointsBean beanPoint=new PointsBean();
            beanPoint.setmPointId("Point_"+UUID.randomUUID());
            beanPoint.setmFloorId(mCurrentBean.getmId());
            beanPoint.setY(sCoord.y);
            beanPoint.setmIsSelected(false);
            beanPoint.setX(sCoord.x);
            // A new dot is numbered after the existing ones; with three dots on the floor it gets
            // 4.
            beanPoint.setmOrderNumber(listPoints.size()+1);
            beanPoint.setmPropertyId(mBean.getmPropertyId());
            beanPoint.setmImageURL(photoUrl);
            beanPoint.setmImageName(photoName);
            beanPoint.setmImageType(type);
            beanPoint.setMultires(false);
            beanPoint.setmImageColor(color);
            // The dot's stair flag is set only when the chosen colour string equals this exact
            // value.
            if(color.equals("#ff09ee")){
                beanPoint.setmIsStrair(true);
            }else{
                beanPoint.setmIsStrair(false);
            }
            // 1000 is the "unordered" sentinel. If getMaxFloorOrder returns it, the floor becomes 1.
            // Otherwise the floor gets the returned value plus 1. The floor's order is set only
            // while it still holds 1000.
            int floorOrder=RealmController.getInstance().getMaxFloorOrder(mBean.getmPropertyId());
            if(floorOrder!=1000){
                floorOrder=floorOrder+1;
            }else{
                floorOrder=1;
            }

            // Adding the dot and possibly setting the floor's order share one transaction, so both
            // are stored together.
            mRealm.beginTransaction();
            listPoints.add(beanPoint);
            mCurrentBean.setmListPoint(listPoints);
            if(mCurrentBean.getOrder()==1000) {
                mCurrentBean.setOrder(floorOrder);
            }
            mRealm.commitTransaction();
            // The view is handed the updated list and redrawn, so the new dot appears without
            // reselecting the floor.
            mTouchableIv.updatePoints(listPoints);
            mTouchableIv.invalidate();
        }
    }

    /**
     * Item index maps to the array order: 0 deletes, 1 opens the photo update screen, 2 arms a
     * move.
     */
    public void showPointOptionDialog(final PointsBean currentBean) {
        String[] optionsChoice = {"Delete Dot", "Update Dot","Move Dot"};
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("SiteMap");
        alertDialog.setItems(optionsChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    deleteDots(currentBean);
                }else if (which == 2) {
                    //Move Dots
                    new AlertDialog.Builder(SiteMapActivity.this)
                            .setTitle("Move Dot")
                            .setMessage("Are you sure want to move current dot to new position? if yes then Click on site map to move current dot.")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only arms the move; the next single tap on the plan supplies
                                    // the new position.
                                    mCurrentBeantoMove=currentBean;
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                } else if (which == 1) {
                    //Update Dot
                    Intent updatePhotoIntent=new Intent(SiteMapActivity.this,UpdatePhotoActivity.class);
                    // The update screen receives the dot's id, name and image plus the property
                    // id.
                    updatePhotoIntent.putExtra("pointId",currentBean.getmPointId());
                    updatePhotoIntent.putExtra("pointName",currentBean.getmImageName());
                    updatePhotoIntent.putExtra("pointImage",currentBean.getmImageURL());
                    updatePhotoIntent.putExtra("propertId",mBean.getmPropertyId());
                    startActivity(updatePhotoIntent);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Dialog for naming a new floor. It cannot be dismissed by back or outside taps, so only
     * Cancel or a valid Add closes it.
     */
    public void showDialog(Activity activity, String msg) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_add_floor);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        final EditText floorNameEt = dialog.findViewById(R.id.floor_name_et);
        CardView cancelcv = dialog.findViewById(R.id.cancel_cv);
        CardView addcv = dialog.findViewById(R.id.add_cv);

        cancelcv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        addcv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only names are rejected with a toast and the dialog stays
                // open.
                if (floorNameEt.getText().toString().trim().isEmpty()) {
                    Toast.makeText(SiteMapActivity.this, "Floor Name must be entered.", Toast.LENGTH_SHORT).show();
                } else {
                    FloorBean fbean = new FloorBean();
                    // New floors get a random id and the unordered order 1000, matching the
                    // default floors made in onCreate.
                    fbean.setmId("Floor" + UUID.randomUUID());
                    fbean.setmName(floorNameEt.getText().toString());
                    fbean.setmPropertyId(mBean.getmPropertyId());
                    fbean.setOrder(1000);
                    mRealm.beginTransaction();
                    mRealm.insertOrUpdate(fbean);
                    mRealm.commitTransaction();
                    // The adapter refresh is posted to the spinner's message queue, so it runs
                    // after the commit and this click handling finish.
                    mFloorSp.post(new Runnable() {
                        @Override
                        public void run() {
                            mSpinnerAdapter.notifyDataSetChanged();
                            mFloorSp.invalidate();
                        }
                    });
                    dialog.cancel();
                }
            }
        });
        dialog.show();
    }

    /**
     * Deletes a dot after confirmation, together with its lines and its virtual-tour entry, then
     * shifts the order numbers of later dots down.
     */
    public void deleteDots(final PointsBean currentBean) {

        new AlertDialog.Builder(SiteMapActivity.this)
                .setTitle("Delete Dots")
                .setMessage("Are you sure want to Delete Dot?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Order, floor and id are read before the delete because a Realm object
                        // can no longer be read once it is deleted.
                        final int OrderNum = currentBean.getmOrderNumber();
                        final String floorId = currentBean.getmFloorId();
                        final String pointId=currentBean.getmPointId();
                        RealmResults<LineBeans> lineBeans= RealmController.getInstance().getLinesOfPoint(currentBean.getmPointId(), mBean.getmPropertyId());
                        mRealm.beginTransaction();
                        // Lines attached to the dot are removed first, so no line is left pointing
                        // to a dot that no longer exists.
                        lineBeans.deleteAllFromRealm();
                        mRealm.commitTransaction();
                        mRealm.beginTransaction();
                        currentBean.deleteFromRealm();
                        mRealm.commitTransaction();
                        // A virtual-tour entry keyed by the dot's id is removed too when one
                        // exists.
                        VirtualTourBean virtualTourBean=RealmController.getInstance().checkVirtualTourexist(pointId);
                        if (virtualTourBean!=null){
                            mRealm.beginTransaction();
                            virtualTourBean.deleteFromRealm();
                            mRealm.commitTransaction();
                        }
                        // Unordered dots (1000) leave no gap, so only a numbered dot triggers
                        // renumbering.
                        if(OrderNum!= 1000){
                            List<PointsBean> mlistFloorPoint= RealmController.getInstance().getpointforUpdate(floorId,OrderNum);
                            Log.d("mlistFloorPoint", mlistFloorPoint.size()+"");
                            mRealm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // Numbered dots after the deleted one, in ascending order. For
                                    // example, deleting order 2 turns 3 and 4 into 2 and 3.
                                    RealmResults<PointsBean> realmResultpoint=realm.where(PointsBean.class).equalTo("mFloorId", floorId).notEqualTo("mOrderNumber", 1000).sort("mOrderNumber").greaterThan("mOrderNumber", OrderNum).findAll();
                                    int offset=0;
                                    for (PointsBean point : realmResultpoint) {
                                        point.setmOrderNumber(OrderNum + offset);
                                        offset = offset + 1;
                                    }
                                }
                            });
                        }
                        mTouchableIv.invalidate();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
    /**
     * Inclusive bounding-box test for the square of side 2r centred on (x0, y0), used as the quick
     * check before the distance test.
     */
    boolean isInRectangle(double x0, double y0, double r, double x, double y) {

        return x >= x0 - r && x <= x0 + r &&
                y >= y0 - r && y <= y0 + r;
    }

    /**
     * Loads a floor plan that is not cached. Pins and lines are drawn once the bitmap arrives, so
     * they line up with it; a floor chosen since the load began keeps its own image.
     */
    private void loadFloorPlanFromCloud(String url) {
        // The floor id is captured when the request starts and compared with the selected floor
        // when the bitmap arrives.
        final String floorId = mCurrentBean.getmId();
        Glide.with(SiteMapActivity.this)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (!floorId.equals(mCurrentBean.getmId())) {
                            return;
                        }
                        // The bitmap is shown directly from memory; this path never writes it to
                        // baseFolder.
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
