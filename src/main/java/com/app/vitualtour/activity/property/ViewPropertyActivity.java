/*
 * Shows one stored property, chosen by the id in the "bean" extra, and lets the user edit its
 * name, address, coordinates and image, or go on to the site map for it. Changing the image takes
 * two steps: a storage permission check, then a picker whose result arrives in onActivityResult
 * and fills paths and uris. The update button validates the fields, writes them to the property in
 * one Realm transaction, copies the first picked file into the cache as the new image, and closes
 * the screen.
 */
package com.app.vitualtour.activity.property;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.app.vitualtour.R;
import com.app.vitualtour.activity.sitemap.SiteMapActivity;
import com.app.vitualtour.realm.PropertyBean;
import com.app.vitualtour.realm.RealmController;
import com.app.vitualtour.utils.FileUtils;
import com.app.vitualtour.view.GifSizeFilter;
import com.bumptech.glide.Glide;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewPropertyActivity extends AppCompatActivity {
    /**
     * Looked up once in onCreate by id; the update handler edits this same object inside a
     * transaction.
     */
    PropertyBean mBean;
    private TextView mTitleTv, mBackTv;
    private TextView mNameTv, mAddressTv, mLatitudeTv, mLongitudeTv;
    private Realm mRealm;
    private CardView mUpdateProperty, mCreateTour;
    private ImageView mPropertyIv;
    /**
     * Request code that ties the picker result in onActivityResult to the launch in the permission
     * listener.
     */
    private static final int REQUEST_CODE_CHOOSE = 23;
    /**
     * Filled only by onActivityResult and cleared each time the picker opens; an empty list leaves
     * the image unchanged on update.
     */
    List<String> paths = new ArrayList<>();
    List<Uri> uris = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_property);
        // Needs the extras bundle to be present; PropertyActivity supplies the id under "bean".
        mBean = RealmController.getInstance().getProperty(getIntent().getExtras().getString("bean"));
        mTitleTv = findViewById(R.id.title_tv);
        mTitleTv.setText(mBean.getmName());
        mRealm = RealmController.getInstance().getRealm();
        mBackTv = findViewById(R.id.back_tv);
        mBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mNameTv = findViewById(R.id.name_et);
        mAddressTv = findViewById(R.id.address_et);
        mLatitudeTv = findViewById(R.id.latitude_et);
        mLongitudeTv = findViewById(R.id.longitude_et);
        mAddressTv.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mAddressTv.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mPropertyIv = findViewById(R.id.property_iv);

        Glide.with(this).load(mBean.getmImage()).into(mPropertyIv);
        mNameTv.setText(mBean.getmName());
        mAddressTv.setText(mBean.getmAddress());
        // Coordinates are turned into text by string concatenation, e.g. 51.5 shows as "51.5".
        mLatitudeTv.setText(mBean.getMlatitude() + "");
        mLongitudeTv.setText(mBean.getMlongitude() + "");

        mUpdateProperty = findViewById(R.id.add_property_card);

        mPropertyIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only after both storage permissions are granted, through
                // permissionlistener.
                TedPermission.with(ViewPropertyActivity.this)
                        .setPermissionListener(permissionlistener)
                        .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .check();

            }
        });

        mUpdateProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks stop at the first empty field, in the order name, address, latitude,
                // longitude; text made only of whitespace counts as empty.
                if (mNameTv.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ViewPropertyActivity.this, "Property name must be entered.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mAddressTv.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ViewPropertyActivity.this, "Property address must be entered.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mLatitudeTv.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ViewPropertyActivity.this, "Latitude must be entered.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mLongitudeTv.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ViewPropertyActivity.this, "Longitude must be entered.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The numbers are parsed before the transaction opens, so text that is not a
                // number is refused with no transaction left open.
                double latitude, longitude;
                try {
                    // Double.parseDouble ignores surrounding whitespace itself, so " 12.5 " is
                    // accepted even though the text is not trimmed here.
                    latitude = Double.parseDouble(mLatitudeTv.getText().toString());
                    longitude = Double.parseDouble(mLongitudeTv.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(ViewPropertyActivity.this, "Latitude and longitude must be numbers.", Toast.LENGTH_SHORT).show();
                    return;
                }
                mRealm.beginTransaction();
                mBean.setmAddress(mAddressTv.getText().toString().trim());
                mBean.setmName(mNameTv.getText().toString().trim());
                // Saving always resets the floor count to 0.
                mBean.setmNumFloor(0);
                mBean.setMlatitude(latitude);
                mBean.setMlongitude(longitude);

                // Only the first picked path is used, and the value FileUtils.copyToCache returns
                // becomes the stored image.
                if (!paths.isEmpty()) {
                    mBean.setmImage(FileUtils.copyToCache(ViewPropertyActivity.this, new File(paths.get(0))));
                }
                mRealm.insertOrUpdate(mBean);
                mRealm.commitTransaction();
                finish();

            }
        });

        mCreateTour = findViewById(R.id.create_tour);
        mCreateTour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the property id under "id" and finishes this screen, so going back from
                // the site map skips it.
                Intent intent = new Intent(ViewPropertyActivity.this, SiteMapActivity.class);
                intent.putExtra("id", mBean.getmPropertyId());
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * On each grant the earlier picks are cleared, then the picker opens for one image, with
     * camera capture through the app's file provider.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            paths.clear();
            uris.clear();
            Matisse.from(ViewPropertyActivity.this)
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

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            Toast.makeText(ViewPropertyActivity.this, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Only results for REQUEST_CODE_CHOOSE with RESULT_OK are used; a cancelled pick leaves the
     * lists empty, since they were cleared when the picker opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            paths = Matisse.obtainPathResult(data);
            uris = Matisse.obtainResult(data);
            // The preview shows the picked image at once, but the database changes only when
            // update is pressed.
            mPropertyIv.setImageURI(uris.get(0));
        }
    }
}
