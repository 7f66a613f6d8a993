/*
 * Lets the user name a new photo, pick one of five types and capture an image for it, then hands
 * the result back to the screen that started it. Choosing a type sets mColor and mType and
 * launches PhotoCaptureActivity with request code 100; a type is chosen on the segmented control
 * or by tapping that type's card. The capture's result supplies the image path in mPhotoUrl and a
 * mono panorama preview. Save returns RESULT_OK with PhotoUrl, PhotoName, Colors and Type, but
 * only once a name is entered and an image path is set.
 */
package com.app.vitualtour.activity.sitemap;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.app.vitualtour.R;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import info.hoang8f.android.segmented.SegmentedGroup;

public class PhotoTypeSelectionActivity extends AppCompatActivity {

    TextView mBackTv;
    private RadioButton mOutsideRb;
    private RadioButton mRoomRb;
    private RadioButton mStairsRb;
    private RadioButton mWindowRb;
    private RadioButton mDoorRb;
    /**
     * Filled by the checked-change listener and returned unchanged as the Colors and Type extras.
     */
    String mColor = "";
    String mType = "";
    private SegmentedGroup mSegmentControll;
    private TextView mSaveTv;
    private EditText mPhotoNameEt;
    String mName = "";
    /**
     * Null until a capture returns RESULT_OK, and Save treats null as no image chosen.
     */
    String mPhotoUrl = null;
    CardView mOutSideCv;
    CardView mRoomCv;
    CardView mStairsCv;
    CardView mWindowCv;
    CardView mDoorCv;
    private SegmentedGroup mSegmentGp;
    VrPanoramaView mPreviewIv;
    VrPanoramaView.Options option;
    String mPropertyId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_selection_type);

        mBackTv = findViewById(R.id.back_tv);
        mBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The property id is only relayed to the capture screen, under the same key.
        mPropertyId = getIntent().getStringExtra("propertId");

        mSegmentControll = findViewById(R.id.segmented2);
        mSegmentControll.setTintColor(getResources().getColor(R.color.colorPrimary));

        mSaveTv = findViewById(R.id.save_tv);
        mPhotoNameEt = findViewById(R.id.photo_name_et);

        mSaveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is checked after trimming, but PhotoName carries the untrimmed text, so
                // a name typed as "  Hall " is returned with its spaces.
                if (mPhotoNameEt.getText().toString().trim().isEmpty()) {
                    Toast.makeText(PhotoTypeSelectionActivity.this, "Photo Name must be entered.", Toast.LENGTH_SHORT).show();
                } else if (mPhotoUrl == null) {
                    Toast.makeText(PhotoTypeSelectionActivity.this, "Image must be selected.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("PhotoUrl", mPhotoUrl);
                    intent.putExtra("PhotoName", mPhotoNameEt.getText().toString());
                    intent.putExtra("Colors", mColor);
                    intent.putExtra("Type", mType);
                    // RESULT_OK with these extras is what the caller receives; leaving through
                    // mBackTv finishes without setting a result.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        mPreviewIv = findViewById(R.id.preview_iv);
        option = new VrPanoramaView.Options();
        // TYPE_MONO makes the preview treat the captured file as a single panorama image rather
        // than a stereo pair.
        option.inputType = VrPanoramaView.Options.TYPE_MONO;

        mOutsideRb = findViewById(R.id.outside_rb);
        mRoomRb = findViewById(R.id.room_rb);
        mStairsRb = findViewById(R.id.stairs_rb);
        mWindowRb = findViewById(R.id.window_rb);
        mDoorRb = findViewById(R.id.door_rb);

        // This is the same view as mSegmentControll, looked up a second time, and the listener is
        // attached through this reference.
        mSegmentGp = findViewById(R.id.segmented2);
        mSegmentGp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Example: tapping the stairs card checks mStairsRb, which arrives here with the
                // stairs id. That sets Stairs and its colour and starts capture with photoType
                // Stairs. An id outside these five keeps the previous type and colour but still
                // starts capture.
                if (checkedId == R.id.outside_rb) {
                    mColor = "#1fff09";
                    mType = "Outside";
                } else if (checkedId == R.id.room_rb) {
                    mColor = "#ff0000";
                    mType = "Room";
                } else if (checkedId == R.id.stairs_rb) {
                    mColor = "#ff09ee";
                    mType = "Stairs";
                } else if (checkedId == R.id.window_rb) {
                    mColor = "#fff009";
                    mType = "Window";
                } else if (checkedId == R.id.door_rb) {
                    mColor = "#0a09ff";
                    mType = "Door";
                }
                Intent intent = new Intent(PhotoTypeSelectionActivity.this, PhotoCaptureActivity.class);
                intent.putExtra("photoType", mType);
                intent.putExtra("propertId", mPropertyId);
                // Every change of the checked type opens a fresh capture, so switching type after
                // a capture asks for a new image, and a later OK result overwrites mPhotoUrl.
                startActivityForResult(intent, 100);
            }
        });

        mOutSideCv = findViewById(R.id.outside_cv);
        mRoomCv = findViewById(R.id.room_cv);
        mStairsCv = findViewById(R.id.stairs_cv);
        mWindowCv = findViewById(R.id.window_cv);
        mDoorCv = findViewById(R.id.door_cv);

        // The cards only check their radio button, and the capture itself starts from the group's
        // listener. A radio button that is already checked does not report a change again, so
        // retapping the current type's card opens no capture.
        mDoorCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoorRb.setChecked(true);
            }
        });
        mWindowCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWindowRb.setChecked(true);
            }
        });
        mStairsCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStairsRb.setChecked(true);
            }
        });
        mOutSideCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOutsideRb.setChecked(true);
            }
        });
        mRoomCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRoomRb.setChecked(true);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a cancelled capture, leaves the previous path and preview as
        // they were.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            mPhotoUrl = data.getStringExtra("result_File");
            // result_File is read as a file path and decoded into a bitmap before it is shown.
            mPreviewIv.loadImageFromBitmap(BitmapFactory.decodeFile(mPhotoUrl), option);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The panorama preview ends with the screen.
        mPreviewIv.shutdown();
    }
}
