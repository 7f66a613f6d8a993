/*
 * Uploads a single property image from a local path to S3 and reports its public address through
 * onPropertyUploaded. The work is split across the AsyncTask steps: onPreExecute shows a blocking
 * dialog, doInBackground returns at once, and onPostExecute creates the client and starts the
 * transfer. The transfer's listener closes the dialog either when the upload completes or when it
 * fails.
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

import java.io.File;

public class S3UploadPropertyImage extends AsyncTask<String, Void, String> {
    String mPropertyImage;
    public  Context mActivity;
    String mPropertyId;
    ProgressDialog mProgress;
    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    OnPropertyImageUploaded listener;
    /**
     * imagePath is kept as a string and turned into a File only when the upload starts.
     */
    public S3UploadPropertyImage(Context mContext, String imagePath, String propertyId, OnPropertyImageUploaded listener) {
        super();
        this.sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        this.mActivity=mContext;
        this.mPropertyImage=imagePath;
        this.mPropertyId=propertyId;
        this.listener=listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgress = new ProgressDialog(mActivity);
        mProgress.setTitle("Please Wait..");
        mProgress.setMessage("Uploading Files...");
        mProgress.setCancelable(false);
        mProgress.show();
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        mProgress.setProgress(0);

        // The file name from the path becomes the last part of the key. For example, the path
        // '/photos/front.jpg' for property p9 gives 'userId/p9/front.jpg'.
        File imageFile=new File(mPropertyImage);
        /* Starts the Uploading */
        BasicAWSCredentials credentials = new BasicAWSCredentials(sharedpreferences.getString("ACCESS_KEY_ID",null), sharedpreferences.getString("SECRET_ACCESS_KEY",null));
        ClientConfiguration configuration = new ClientConfiguration();
        configuration.setSocketTimeout(2*60*1000); // 2 minute socket timeout
        AmazonS3 s3 = new AmazonS3Client(credentials, configuration);
        s3.setRegion(Region.getRegion(Regions.EU_WEST_2));
        TransferUtility transferUtility = new TransferUtility(s3, mActivity);
        // Any upload that the transfer utility still has on record is cancelled before this one
        // starts.
        transferUtility.cancelAllWithType(TransferType.UPLOAD);
        // The object is stored with public read access, so the address built on completion can be
        // opened directly.
        TransferObserver transferObserver = transferUtility.upload(sharedpreferences.getString("AMAZON_BUCKET_NAME", null),
                sharedpreferences.getString("User_id", "test_user") + "/" + mPropertyId + "/"+imageFile.getName(), imageFile, CannedAccessControlList.PublicRead);


        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only completion notifies the listener; onError closes the dialog with a message.
                if (state.name().equalsIgnoreCase(TransferState.COMPLETED.name())) {
                    // Built from the same user id, property id and file name as the key, so it
                    // names the uploaded object.
                    final String mImage="https://cdn.tourhost.example/" + sharedpreferences.getString("User_id", "test_user") + "/" + mPropertyId + "/" + imageFile.getName();
                    mProgress.dismiss();
                    listener.onPropertyUploaded(mImage);

                }

                Log.w("Upload Data", "ID " + id + " - State " + state.name());

            }
            @Override public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) { float progressPercent = bytesCurrent / bytesTotal * 100;    }
            // Errors close the dialog with a message, with no listener call.
            @Override public void onError(int id, Exception ex) {  Log.e("Upload Error  ", ""+ex); mProgress.dismiss(); Toast.makeText(mActivity, "Upload failed, please try again", Toast.LENGTH_SHORT).show();   }
        });

    }

    /**
     * Returns at once; the empty result only leads on to onPostExecute.
     */
    @Override
    protected String doInBackground(String... params) {
        return "";
    }
}
