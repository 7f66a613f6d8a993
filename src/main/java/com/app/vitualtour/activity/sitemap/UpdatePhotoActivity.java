/*
 * Edits the name and image of an existing point and stores the change in Realm. The point id, its
 * current name and its image path come in through the intent, and the preview shows that image at
 * start. Tapping the update card runs PhotoCaptureActivity with request code 100, and an OK result
 * replaces mPointImage and the preview. Save checks the name and image and writes them onto the
 * point, clearing its multires flag. It then resets the point's virtual tour too, if one exists.
 */
package com.app.vitualtour.activity.sitemap;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.app.vitualtour.R;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.RealmController;
import com.app.vitualtour.realm.VirtualTourBean;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import io.realm.Realm;

public class UpdatePhotoActivity extends AppCompatActivity {

    TextView mBackTv;
    String mPropertyId;
    private TextView mSaveTv;
    private EditText mPhotoNameEt;
    String mPointId;
    String mPointName;
    String mPointImage;
    CardView mUpdateImageCv;
    VrPanoramaView mPreviewIv;
    VrPanoramaView.Options option;
    /**
     * The shared Realm from RealmController, used for both write transactions in Save.
     */
    Realm mRealm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_photo);

        mRealm = RealmController.getInstance().getRealm();
        mBackTv = findViewById(R.id.back_tv);
        mBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // propertId is passed on to the capture screen, and pointId selects the record to update
        // at save time.
        mPropertyId = getIntent().getStringExtra("propertId");
        mPointId = getIntent().getStringExtra("pointId");
        mPointName = getIntent().getStringExtra("pointName");
        // Path of the current image; it is what gets saved unless a new capture replaces it.
        mPointImage = getIntent().getStringExtra("pointImage");

        mSaveTv = findViewById(R.id.save_tv);
        mPhotoNameEt = findViewById(R.id.photo_name_et);

        // The field starts with the current name, so saving without editing keeps it.
        mPhotoNameEt.setText(mPointName);

        mSaveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A name that is empty after trimming, or a null image path, stops the save with a
                // toast before anything is written.
                if (mPhotoNameEt.getText().toString().trim().isEmpty()) {
                    Toast.makeText(UpdatePhotoActivity.this, "Photo Name must be entered.", Toast.LENGTH_SHORT).show();
                } else if (mPointImage == null) {
                    Toast.makeText(UpdatePhotoActivity.this, "Image must be selected.", Toast.LENGTH_SHORT).show();
                } else {

                    // The point is fetched by id only now, after validation, so a failed check
                    // writes nothing.
                    PointsBean point = RealmController.getInstance().getPointtoUpdate(mPointId);

                    // The setters run inside the transaction because Realm allows changes to
                    // stored objects only within one. copyToRealmOrUpdate then writes the object
                    // over the record with the same primary key.
                    mRealm.beginTransaction();
                    point.setmImageName(mPhotoNameEt.getText().toString());
                    point.setmImageURL(mPointImage);
                    point.setMultires(false);
                    mRealm.copyToRealmOrUpdate(point);
                    mRealm.commitTransaction();

                    // After an image or name change, the point and an existing tour for it are
                    // set back to not multires (the tour also offline), so it is not shown from
                    // stale data and Optimize tiles it anew.
                    VirtualTourBean virtualTour = RealmController.getInstance().checkVirtualTourexist(point.getmPointId());
                    if (virtualTour != null) {
                        mRealm.beginTransaction();
                        virtualTour.setStatus("offline");
                        virtualTour.setMultires(false);
                        mRealm.copyToRealmOrUpdate(virtualTour);
                        mRealm.commitTransaction();
                    }

                    // No result is set; the edit is carried only by the Realm writes above.
                    finish();

                }

            }
        });

        mPreviewIv = findViewById(R.id.preview_iv);
        option = new VrPanoramaView.Options();
        option.inputType = VrPanoramaView.Options.TYPE_MONO;
        mPreviewIv.loadImageFromBitmap(BitmapFactory.decodeFile(mPointImage), option);

        mUpdateImageCv = findViewById(R.id.update_image_cv);
        mUpdateImageCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(UpdatePhotoActivity.this, PhotoCaptureActivity.class);
                intent.putExtra("propertId", mPropertyId);
                // Unlike the type selection screen, this sends no photoType extra.
                startActivityForResult(intent, 100);

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100 && resultCode == RESULT_OK) {
            mPointImage = data.getStringExtra("result_File");
            mPreviewIv.loadImageFromBitmap(BitmapFactory.decodeFile(mPointImage), option);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The panorama preview ends with the screen.
        mPreviewIv.shutdown();
    }
}
