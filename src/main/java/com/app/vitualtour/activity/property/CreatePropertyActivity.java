/*
 * Collects a property's details and one picked or photographed image, then writes a new property
 * to Realm. Tapping the image asks for storage permissions; once they are granted, the Matisse
 * picker opens and its result comes back through onActivityResult, which fills the path and uri
 * lists and shows a preview. The save card validates the fields in order, builds the bean, copies
 * the chosen image into the app cache and commits it in one transaction.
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
import com.app.vitualtour.realm.PropertyBean;
import com.app.vitualtour.realm.RealmController;
import com.app.vitualtour.utils.FileUtils;
import com.app.vitualtour.view.GifSizeFilter;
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
import java.util.UUID;

/**
 * Form for a new property: name, address, coordinates and an image. Save stores it under a fresh
 * id and closes; the property list rebuilds on resume and shows it.
 */
public class CreatePropertyActivity extends AppCompatActivity {
    private TextView mBackTv;
    private TextView mNameTv, mAddressTv, mLatitudeTv, mLongitudeTv;
    private Realm mRealm;
    private CardView mAddProperty;
    private ImageView mPropertyIv;
    /**
     * Matches the picker's result in onActivityResult; other request codes are ignored.
     */
    private static final int REQUEST_CODE_CHOOSE = 23;
    /**
     * File paths of the picked image, of which only the first is used. It is replaced on each
     * result and cleared when a new pick starts, so cancelling a new pick leaves it empty and Save
     * refuses.
     */
    List<String> paths = new ArrayList<>();
    /**
     * Content uris of the pick, used only for the preview.
     */
    List<Uri> uris = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_property);
        // The Realm held by RealmController; every write below goes through it.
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
        // Keeps the address keyboard on plain text so that it offers the Done action set above.
        mAddressTv.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mPropertyIv = findViewById(R.id.property_iv);

        mAddProperty = findViewById(R.id.add_property_card);

        mPropertyIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permissions are checked on each tap; the picker opens only from
                // permissionlistener's granted callback.
                TedPermission.with(CreatePropertyActivity.this)
                        .setPermissionListener(permissionlistener)
                        .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .check();

            }
        });

        mAddProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fields are checked in this order, and the first empty one (whitespace counts as
                // empty) shows a message and stops the save.
                if (mNameTv.getText().toString().trim().isEmpty()) {
                    Toast.makeText(CreatePropertyActivity.this, "Property name must be entered.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mAddressTv.getText().toString().trim().isEmpty()) {
                    Toast.makeText(CreatePropertyActivity.this, "Property address must be entered.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mLatitudeTv.getText().toString().trim().isEmpty()) {
                    Toast.makeText(CreatePropertyActivity.this, "Latitude must be entered.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mLongitudeTv.getText().toString().trim().isEmpty()) {
                    Toast.makeText(CreatePropertyActivity.this, "Longitude must be entered.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The list reads every property's image path, so a property is not stored without
                // one.
                if (paths.isEmpty()) {
                    Toast.makeText(CreatePropertyActivity.this, "Property image must be selected.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The bean is filled unmanaged, so a bad number is refused before any transaction opens.
                PropertyBean bean = new PropertyBean();
                // A random UUID gives each new property its own id, so copyToRealmOrUpdate adds a
                // row instead of replacing one.
                bean.setmPropertyId("Property" + UUID.randomUUID());
                bean.setmName(mNameTv.getText().toString().trim());
                bean.setmAddress(mAddressTv.getText().toString().trim());
                // New properties start with no floors.
                bean.setmNumFloor(0);
                try {
                    // Any text that Double.parseDouble accepts is stored without a range check;
                    // text like "12,5" throws and is refused below.
                    bean.setMlatitude(Double.parseDouble(mLatitudeTv.getText().toString().trim()));
                    bean.setMlongitude(Double.parseDouble(mLongitudeTv.getText().toString().trim()));
                } catch (NumberFormatException e) {
                    Toast.makeText(CreatePropertyActivity.this, "Latitude and longitude must be numbers.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stores a cache copy under a new UUID name with the picked file's extension, so
                // the property does not depend on the picked file staying in place.
                bean.setmImage(FileUtils.copyToCache(CreatePropertyActivity.this, new File(paths.get(0))));
                // New properties are unpaid until a subscription purchase sets the flag.
                bean.setPaid(false);
                // Begin and commit wrap the insert, since Realm writes need an open transaction.
                mRealm.beginTransaction();
                mRealm.copyToRealmOrUpdate(bean);
                mRealm.commitTransaction();
                finish();

            }
        });
    }

    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // Done before the picker opens, so the lists only ever hold the latest pick.
            paths.clear();
            uris.clear();
            // Opens a picker for one image, with camera capture through the app's FileProvider
            // authority; the result returns to onActivityResult under REQUEST_CODE_CHOOSE.
            Matisse.from(CreatePropertyActivity.this)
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
            // The message lists the permissions that were refused.
            Toast.makeText(CreatePropertyActivity.this, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick changes neither the lists nor the preview here.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            paths = Matisse.obtainPathResult(data);
            uris = Matisse.obtainResult(data);
            // maxSelectable(1) makes the first uri the chosen image.
            mPropertyIv.setImageURI(uris.get(0));
        }
    }
}
