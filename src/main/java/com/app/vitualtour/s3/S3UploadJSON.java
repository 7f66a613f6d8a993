/*
 * Uploads one JSON file to an S3 bucket under the user's folder and passes its public address to
 * the listener when the transfer completes. onPreExecute shows a dialog that cannot be cancelled,
 * doInBackground returns at once, and onPostExecute builds the S3 client and starts the upload on
 * the main thread. Only the completed state calls the listener; an error closes the dialog and
 * shows a message instead.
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

public class S3UploadJSON extends AsyncTask<String, Void, String> {
    File jsonFile;
    public  Context mActivity;
    ProgressDialog mProgress;
    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    OnFileUploaded listener;
     String mPropertyId;
    public S3UploadJSON(Context mContext, File file, String propId, OnFileUploaded listener) {
        super();
        // The preferences opened here supply the keys, the bucket name and the user id when the
        // upload starts.
        this.sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        this.mActivity=mContext;
        this.jsonFile=file;
        this.listener=listener;
        this.mPropertyId=propId;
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
        // Unlike the other uploaders here, this key has no property folder: it is userId/fileName,
        // for example 'u1/tour.json', with public read access.
        TransferObserver transferObserver = transferUtility.upload(sharedpreferences.getString("AMAZON_BUCKET_NAME", null),
                sharedpreferences.getString("User_id", "test_user") + "/" +jsonFile.getName(), jsonFile, CannedAccessControlList.PublicRead);


        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Other states, such as in progress or paused, only reach the log line below.
                if (state.name().equalsIgnoreCase(TransferState.COMPLETED.name())) {
                    // The address mirrors the key, so it also leaves out the property id.
                    final String fileUrl="https://cdn.tourhost.example/" + sharedpreferences.getString("User_id", "test_user") + "/"+jsonFile.getName();
                    mProgress.dismiss();
                    listener.onFileUpload(fileUrl);
                }
                Log.w("Upload Data", "ID " + id + " - State " + state.name());

            }
            @Override public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) { float progressPercent = bytesCurrent / bytesTotal * 100;    }
            // A failure closes the dialog with a message; the listener is not called.
            @Override public void onError(int id, Exception ex) {  Log.e("Upload Error  ", ""+ex); mProgress.dismiss(); Toast.makeText(mActivity, "Upload failed, please try again", Toast.LENGTH_SHORT).show();   }
        });

    }

    /**
     * Returns at once; all the upload work happens in onPostExecute on the main thread.
     */
    @Override
    protected String doInBackground(String... params) {
        return "";
    }
}
