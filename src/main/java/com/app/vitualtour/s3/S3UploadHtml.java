/*
 * Uploads one HTML file for a property to an S3 bucket and hands its public address to the
 * listener. The background step returns an empty string at once, so the upload is started in
 * onPostExecute on the main thread, behind a progress dialog shown in onPreExecute. The transfer
 * listener dismisses the dialog either when the upload completes, after which it calls
 * onFileUpload, or on error, after which it shows a short message.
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

public class S3UploadHtml extends AsyncTask<String, Void, String> {
    File htmlFile;
    public  Context mActivity;
    String mPropertyId;
    ProgressDialog mProgress;
    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    OnFileUploaded listener;
    /**
     * The preferences are opened here and read later for the access keys, bucket name and user id.
     */
    public S3UploadHtml(Context mContext,File file,String propertyId,OnFileUploaded listener) {
        super();
        this.sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        this.mActivity=mContext;
        this.htmlFile=file;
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
        // The key keeps the file's own name under userId/propertyId, for example
        // 'u1/p9/tour.html', and the object gets public read access.
        TransferObserver transferObserver = transferUtility.upload(sharedpreferences.getString("AMAZON_BUCKET_NAME", null),
                sharedpreferences.getString("User_id", "test_user") + "/" + mPropertyId + "/"+htmlFile.getName(), htmlFile, CannedAccessControlList.PublicRead);


        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only completion calls the listener. Other states are only logged; onError
                // closes the dialog with a message.
                if (state.name().equalsIgnoreCase(TransferState.COMPLETED.name())) {
                    // The address is built from the same user id, property id and file name as the
                    // key, so it names the object just uploaded.
                    final String fileUrl="https://cdn.tourhost.example/" + sharedpreferences.getString("User_id", "test_user") + "/" + mPropertyId + "/" + htmlFile.getName();
                    mProgress.dismiss();
                    listener.onFileUpload(fileUrl);

                }
                Log.w("Upload Data", "ID " + id + " - State " + state.name());

            }
            @Override public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) { float progressPercent = bytesCurrent / bytesTotal * 100;    }
            // The dialog cannot be cancelled, so an error closes it, with a message.
            @Override public void onError(int id, Exception ex) {  Log.e("Upload Error  ", ""+ex); mProgress.dismiss(); Toast.makeText(mActivity, "Upload failed, please try again", Toast.LENGTH_SHORT).show();   }
        });

    }

    /**
     * Nothing runs off the main thread; the empty result only leads on to onPostExecute.
     */
    @Override
    protected String doInBackground(String... params) {
        return "";
    }
}
