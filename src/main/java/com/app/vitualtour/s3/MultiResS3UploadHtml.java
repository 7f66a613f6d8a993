/*
 * Uploads one HTML file for a property to S3 and passes its public URL to an
 * OnMultiResFileUploaded listener. The background step does nothing. onPostExecute runs on the
 * main thread, reads the credentials, bucket and user id from shared preferences, starts a
 * TransferUtility upload and attaches a transfer listener. A non-cancellable progress dialog
 * opened in onPreExecute stays up until the transfer completes or fails.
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

public class MultiResS3UploadHtml extends AsyncTask<String, Void, String> {

    /**
     * Private preferences file that holds the credentials, bucket name and user id used for the
     * upload.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    public Context mActivity;
    File htmlFile;
    SharedPreferences sharedpreferences;
    ProgressDialog mProgress;
    String mPropertyId;
    OnMultiResFileUploaded listener;

    public MultiResS3UploadHtml(Context mActivity, File htmlFile, String mPropertyId, OnMultiResFileUploaded listener) {
        sharedpreferences = mActivity.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        this.mActivity = mActivity;
        this.htmlFile = htmlFile;
        this.mPropertyId = mPropertyId;
        this.listener = listener;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Created here so that it already exists when onPostExecute runs, since the transfer
        // callbacks dismiss it.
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

        BasicAWSCredentials awsCreds = new BasicAWSCredentials(sharedpreferences.getString("ACCESS_KEY_ID", null), sharedpreferences.getString("SECRET_ACCESS_KEY", null));
        ClientConfiguration configuration = new ClientConfiguration();
        // Socket timeout of 120000 ms, two minutes, for the upload connection.
        configuration.setSocketTimeout(120000);
        AmazonS3 s3Client = new AmazonS3Client(awsCreds,configuration);
        s3Client.setRegion(Region.getRegion(Regions.EU_WEST_2));
        TransferUtility transferUtility = new TransferUtility(s3Client, mActivity);
        // Cancels the upload transfers this utility still tracks before this one starts, so this
        // upload runs alone.
        transferUtility.cancelAllWithType(TransferType.UPLOAD);
        // The key is userId/propertyId/optimized/fileName, using test_user when no user id is
        // saved. The object is publicly readable.
        TransferObserver observer = transferUtility.upload(
                sharedpreferences.getString("AMAZON_BUCKET_NAME", null),
                sharedpreferences.getString("User_id", "test_user") + "/" + mPropertyId + "/optimized/" + htmlFile.getName(),
                htmlFile,
                CannedAccessControlList.PublicRead
        );

        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state.name().equalsIgnoreCase(TransferState.COMPLETED.name())) {
                    // The URL repeats the upload key after a fixed host prefix, so it names the
                    // object just written.
                    String fileUrl = "https://bucket.storage.example/" + sharedpreferences.getString("User_id", "test_user") + "/" + mPropertyId + "/optimized/" + htmlFile.getName();
                    mProgress.dismiss();
                    listener.onMultiResFileUpload(fileUrl);
                }
                // Every state change is logged, but only COMPLETED calls the listener; onError
                // closes the dialog with a message.
                Log.w("Upload Data", "ID " + id + " - State " + state.name());
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                long percentage = (bytesCurrent / bytesTotal);
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e("Upload Error  ", "" + ex);
                // The listener is not called on this path, so the caller receives neither a URL
                // nor the error.
                mProgress.dismiss();
                Toast.makeText(mActivity, "Upload failed, please try again", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected String doInBackground(String... params) {


        // Returns an empty string at once; the upload itself starts in onPostExecute on the main
        // thread.
        return "";
    }


}
