/*
 * Uploads the local floor images of one property to an S3 bucket, one at a time, and records each
 * uploaded file's public address on its FloorBean in Realm. onPostExecute loads the property's
 * floors and starts uploadImage at index 0. Each call either skips a floor that has no local image
 * or already has an online image, or uploads it and moves on from the transfer listener once the
 * upload completes. After the last index, the progress dialog is dismissed and the listener
 * receives the multires flag given to the constructor. The fields mlistFloor and extension carry
 * state from one step to the next.
 */
package com.app.vitualtour.s3;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.RealmController;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;

public class S3UploadFloor extends AsyncTask<String, Void, String> {

    public  Context mActivity;
    String mPropertyId;
    private Realm realm;
    ProgressDialog mProgress;
    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    /**
     * Holds the suffix of the floor now being uploaded, from its last dot. The completion callback
     * reads it again to build the stored address, which works because the chain runs only one
     * upload at a time.
     */
    String extension;
    private OnFloorUploaded listener;
    /**
     * Set in onPostExecute. uploadImage indexes it and compares pos with size()-1 to find the last
     * floor, so it must be loaded before uploadImage is called.
     */
    RealmResults<FloorBean> mlistFloor;
    boolean isMultires;
    /**
     * The private preferences read here hold the access keys, the bucket name and the user id. The
     * Realm passed in is used for the writes on completion, and isMultirespro is only handed back
     * to the listener.
     */
    public S3UploadFloor(Context mContext, String propertyId, Realm realm, OnFloorUploaded listener,boolean isMultirespro) {
        super();
        this.sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        this.mActivity=mContext;
        this.realm = realm;
        this.mPropertyId=propertyId;
        this.listener=listener;
        this.isMultires=isMultirespro;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog cannot be cancelled, so it stays up until a completion path or onError
        // dismisses it.
        mProgress = new ProgressDialog(mActivity);
        mProgress.setTitle("Please Wait..");
        mProgress.setMessage("Uploading Image...");
        mProgress.setCancelable(false);
        mProgress.show();
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        mProgress.setProgress(0);
        // The list is read on the main thread after the empty background step, so the uploads and
        // Realm writes below all start from main-thread code. When the list is empty, nothing is
        // uploaded: the dialog closes and the listener is called at once.
        mlistFloor = RealmController.getInstance().getFloorByProp(mPropertyId);
        if (!mlistFloor.isEmpty()) {
            uploadImage(0);

        } else {
            mProgress.dismiss();
            listener.onFloorUploaded(isMultires);
        }
    }
    /**
     * Handles the floor at pos and chains to pos+1, so pos must be a valid index of mlistFloor.
     * For example, with three floors where only index 1 needs uploading: index 0 is skipped, index
     * 1 uploads, and its COMPLETED callback calls index 2, which is skipped and ends the chain.
     */
    public void uploadImage(final int pos) {

        final FloorBean fb = mlistFloor.get(pos);

        if ( fb.getmFloorImage()!=null) {

            // A floor that already has an online address is treated as uploaded and is skipped.
            if (fb.getmOnlineImage()== null) {

                File file = new File(fb.getmFloorImage());
                // The path must contain a dot, because the extension is taken from the last one:
                // '/photos/plan.png' gives '.png'.
                extension = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));

                /* Starts the Uploading */
                BasicAWSCredentials credentials = new BasicAWSCredentials(sharedpreferences.getString("ACCESS_KEY_ID",null), sharedpreferences.getString("SECRET_ACCESS_KEY",null));
                ClientConfiguration configuration = new ClientConfiguration();
                configuration.setSocketTimeout(2*60*1000); // 2 minute socket timeout
                AmazonS3 s3 = new AmazonS3Client(credentials, configuration);
                s3.setRegion(Region.getRegion(Regions.EU_WEST_2));
                TransferUtility transferUtility = new TransferUtility(s3, mActivity);
                // Cancels every upload the transfer utility still has on record before this one
                // starts.
                transferUtility.cancelAllWithType(TransferType.UPLOAD);
                // The object key is userId/propertyId/floorId plus the extension, for example
                // 'u1/p9/42.png', stored with public read access. The default user id is used when
                // none is stored.
                TransferObserver transferObserver = transferUtility.upload(sharedpreferences.getString("AMAZON_BUCKET_NAME", null),
                        sharedpreferences.getString("User_id", "test_user") + "/" + mPropertyId + "/"+fb.getmId()+extension, file, CannedAccessControlList.PublicRead);


                transferObserver.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // Only COMPLETED moves the chain forward. Other states are only logged;
                        // onError ends the chain, closing the dialog with a message.
                        if (state.name().equalsIgnoreCase(TransferState.COMPLETED.name())) {
                            try {
                                // Realm does not allow nested transactions, so any open one is
                                // committed before a new one begins.
                                if (realm.isInTransaction())
                                    realm.commitTransaction();
                                realm.beginTransaction();
                                // The saved address uses the same parts as the upload key, so it
                                // points at the file just sent.
                                fb.setmOnlineImage("https://cdn.tourhost.example/" + sharedpreferences.getString("User_id", "test_user") + "/" + mPropertyId + "/" + fb.getmId()+extension);
                                realm.copyToRealmOrUpdate(fb);
                                realm.commitTransaction();
                                if(mlistFloor.size()-1==pos)
                                {
                                    mProgress.dismiss();
                                    listener.onFloorUploaded(isMultires);
                                }else{
                                    uploadImage(pos+1);
                                }

                            } catch (Exception e) {
                                // A failure here is only logged, so the dialog stays shown and the
                                // chain does not advance.
                                Log.d("error", e.toString());
                            }

                        }
                        Log.w("Upload Data", "ID " + id + " - State " + state.name());

                    }
                    @Override public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) { float progressPercent = bytesCurrent / bytesTotal * 100;    }
                    @Override public void onError(int id, Exception ex) {  Log.e("Upload Error  ", ""+ex); mProgress.dismiss(); Toast.makeText(mActivity, "Upload failed, please try again", Toast.LENGTH_SHORT).show();   }
                });
            }
            else
            {
                // Skipped floors advance at once, recursing in the same call until a floor needs
                // uploading or the list ends.
                if(mlistFloor.size()-1==pos)
                {
                    mProgress.dismiss();
                    listener.onFloorUploaded(isMultires);
                }else{
                    uploadImage(pos+1);
                }
            }
        }else{
            if(mlistFloor.size()-1==pos)
            {
                mProgress.dismiss();
                listener.onFloorUploaded(isMultires);
            }else{
                uploadImage(pos+1);
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return "";
    }
}
