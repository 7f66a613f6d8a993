/*
 * Drives an editor and publisher for a multi-floor panorama tour. On start it syncs each
 * floor-plan point from Realm into a tour bean and numbers the beans. It then renders them into a
 * generated HTML page, shown in an AgentWeb WebView through a WebViewAssetLoader mapped onto the
 * property's cache folder. The rotation buttons read the page's state through its getPushState
 * function, change the stored rotation of the current scene and rebuild the page. Publishing is a
 * chain of asynchronous tasks whose callbacks are implemented here: images, floors, the page, the
 * property image, the downloaded tour list and the merged tour JSON go up in turn, ending in a
 * dialog that copies the page URL or an iframe snippet. There is one chain for single
 * equirectangular images and one for tiled multires images, both gated on a paid property or a
 * subscription found by the billing client, and both reading the shared fields set in onCreate.
 */
package com.app.vitualtour;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.webkit.WebViewAssetLoader;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.app.vitualtour.async.LoadTours;
import com.app.vitualtour.async.MultiResImageLoader;
import com.app.vitualtour.async.MultiResLoadTours;
import com.app.vitualtour.async.OnMultiResToursDownloaded;
import com.app.vitualtour.async.OnToursDownloaded;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.LineBeans;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.PropertyBean;
import com.app.vitualtour.realm.RealmController;
import com.app.vitualtour.realm.VirtualTourBean;
import com.app.vitualtour.s3.MultiResImageS3Uploader;
import com.app.vitualtour.s3.MultiResS3UploadHtml;
import com.app.vitualtour.s3.OnConversionCompleted;
import com.app.vitualtour.s3.OnFileUploaded;
import com.app.vitualtour.s3.OnFloorUploaded;
import com.app.vitualtour.s3.OnMultiResFileUploaded;
import com.app.vitualtour.s3.OnMultiResPropertyImageUploaded;
import com.app.vitualtour.s3.OnPropertyImageUploaded;
import com.app.vitualtour.s3.OnTaskCompleted;
import com.app.vitualtour.s3.S3MultiResUploadJSON;
import com.app.vitualtour.s3.S3MultiResUploadPropertyImage;
import com.app.vitualtour.s3.S3UploadFloor;
import com.app.vitualtour.s3.S3UploadHtml;
import com.app.vitualtour.s3.S3UploadJSON;
import com.app.vitualtour.s3.S3UploadPropertyImage;
import com.app.vitualtour.s3.SingleImageS3Uploader;
import com.app.vitualtour.utils.ConnectionDetector;
import com.app.vitualtour.view.AdvancedWebView;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebSettingsImpl;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.IAgentWebSettings;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides the WebView listener, this class implements the callback interfaces of the asynchronous
 * tasks and passes itself as the listener to each task it starts. Results therefore come back to
 * this instance, which starts the next step of whichever chain is running.
 */
public class JSActivity extends AppCompatActivity implements AdvancedWebView.Listener, OnTaskCompleted, OnFileUploaded,
        OnPropertyImageUploaded, OnFloorUploaded, OnToursDownloaded, OnConversionCompleted,
        OnMultiResFileUploaded, OnMultiResToursDownloaded, OnMultiResPropertyImageUploaded {

    /**
     * Rotation controls. The left buttons subtract 5, 30 or 90 from the current scene's stored
     * rotate count and the right buttons add the same steps. mRecord only swaps its icon when
     * tapped.
     */
    ImageView mRightFiveIv, mRightthirtyIv, mRightNintyIv, mLeftFiveIv, mLeftthirtyIv, mLeftNintyIv, mRecord;
    /**
     * mReset sets the rotate count back to 0 and mBackTv closes the activity. publish_tv is
     * relabelled "Download" once a subscription purchase or a paid property is found.
     */
    TextView mReset, mBackTv, publish_tv;
    /**
     * mOptimizeCv starts the multires publish chain and publish_tour_cv starts the equirectangular
     * one. For an unpaid, unsubscribed property, both open SubScriptionActivity instead.
     */
    CardView mOptimizeCv, publish_tour_cv;
    /**
     * Maps the "/file/" path on the loader's https host onto cacheDir/<propertyId>, so the
     * generated page and local photos load over https. shouldInterceptRequest in mWebViewClient
     * consults it for every request.
     */
    WebViewAssetLoader assetLoader;
    /**
     * The property being edited, loaded from Realm in onCreate; its isPaid flag lets publishing
     * skip the subscription check. The JSON builders and upload callbacks read a fresh copy into a
     * local variable of the same name instead.
     */
    PropertyBean mBean;
    /**
     * Plan points of the floor that uploadData is currently syncing; reassigned on each floor.
     */
    RealmResults<PointsBean> mlistPoint;
    private ConnectionDetector cd;
    /**
     * Taken from the launching intent's "width" and "height" extras; 0 when an extra is absent.
     */
    int width = 0, height = 0;
    /**
     * Intent extra "currentFloor"; null when the extra is missing.
     */
    String mCurrentFloorId = "";
    Realm mRealm;
    /**
     * Fallback scene for the rotation buttons when the page reports no current scene. It is null
     * until a render sets it to the first tour bean of the first floor that has any. It is only
     * assigned while null, so later renders keep it.
     */
    String mCurrentPointID = null;
    boolean isFirstTime = true;
    /**
     * The cacheDir/<propertyId>/Photo folder. The preview page reaches its files under
     * "/file/Photo/" through assetLoader.
     */
    File baseFolder;
    /**
     * Floor that the current loop in uploadData or a render method is working on. Each loop
     * overwrites it, so afterwards it holds the last floor processed, if there was any.
     */
    FloorBean mCurrentFloor;
    /**
     * Tour beans of the floor being rendered, in the order getvirtualPointsByFloor returns them.
     */
    List<VirtualTourBean> mlistTours;
    /**
     * Counter behind the ascending global order numbers. uploadData restarts it at 0 before
     * numbering, so the first number handed out is 1.
     */
    int globalorder = 0;
    /**
     * Base64 of the last viewer state read by a rotation button while the page reported a scene;
     * empty until then. When it is non-empty, calculation sends it, without line breaks, as the
     * URL fragment of the reloaded page.
     */
    String base64 = "";
    /**
     * Private preferences. Only "User_id" is read from them, to build the remote image paths, with
     * "test_user" used when it is absent.
     */
    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Page URLs from the equirectangular and multires HTML uploads. Each is kept until its chain's
     * JSON upload finishes and is then offered in the copy dialog.
     */
    String TourURL = "";
    String TourURLMultiRes = "";
    /**
     * WebView wrapper built in onCreate. Its JS entry point runs getPushState, and its WebView
     * loads each regenerated page.
     */
    protected AgentWeb mAgentWeb;
    private String mPropertyId;
    /**
     * Last HTML produced by calculation or calculationforUpload; both write it to the same
     * tour/a.html file.
     */
    private String mHtmlContentToUpload;
    /**
     * Last multires HTML, written under the optimized/tour folder of the property's cache.
     */
    private String mHtmlMultires;
    /**
     * Billing connection opened in onCreate; it fills result once setup has finished.
     */
    private BillingClient billingClient;


    /**
     * Purchase updates are ignored here. Subscription state is read only through queryPurchases in
     * onBillingSetupFinished.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
    };
    /**
     * Cached subscription purchases, null until billing setup finishes. The publish and optimize
     * handlers treat a non-empty purchase list as permission to publish an unpaid property.
     */
    Purchase.PurchasesResult result;

    /**
     * Removes the folder with an external "rm -r" process and waits for it, so the caller's new
     * files are not deleted. Failures are ignored, and nothing happens when the path does not exist.
     */
    public static void deleteFiles(String path) {

        File file = new File(path);

        if (file.exists()) {
            String deleteCmd = "rm -r " + path;
            Runtime runtime = Runtime.getRuntime();
            try {
                // waitFor blocks the calling thread until rm exits, and that is the UI thread when
                // a click handler calls this. The exit code is discarded.
                runtime.exec(deleteCmd).waitFor();
            } catch (IOException | InterruptedException e) {
            }
        }
    }

    /**
     * Supplies the settings singleton handed to the AgentWeb builder in onCreate.
     */
    public IAgentWebSettings getAgentWebSettings() {
        return AgentWebSettingsImpl.getInstance();
    }

    /**
     * Steps run in a set order. Extras and assetLoader come first, then the billing connection and
     * button wiring, then the WebView. The Realm handle and property come last, because uploadData
     * ends in calculation, which needs mRealm, mPropertyId and mAgentWeb to load the first page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_js);

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        width = getIntent().getIntExtra("width", 0);
        height = getIntent().getIntExtra("height", 0);
        // mPropertyId selects the cache folder, the Realm queries and the remote paths used
        // throughout, so the launching intent is expected to carry it.
        mCurrentFloorId = getIntent().getStringExtra("currentFloor");
        mPropertyId = getIntent().getStringExtra("mPropertyId");

        // With this handler, a request for "/file/tour/a.html" on the loader's host is answered
        // from the file GenerateHTMLFile writes, and "/file/Photo/x.jpg" is answered from
        // baseFolder.
        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/file/", new WebViewAssetLoader.InternalStoragePathHandler(
                        JSActivity.this, new File(getCacheDir() + "/" + mPropertyId))).build();
        // enablePendingPurchases is called before build because the billing library's builder
        // requires it. The listener passed here ignores all updates.
        billingClient = BillingClient.newBuilder(JSActivity.this).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build();
        // Setup completes asynchronously. Only after onBillingSetupFinished has run does result
        // hold the subscription list that the click handlers read.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // queryPurchases("subs") reads the subscriptions the billing library has cached on
                // the device.
                result = billingClient.queryPurchases("subs");
                // Any subscription in the list relabels the button, whatever its product or
                // purchase state; with none, a paid property does. publish_tv and mBean are
                // assigned further down in onCreate, so this relies on the callback arriving after
                // onCreate has run.
                if (!result.getPurchasesList().isEmpty()) {
                    publish_tv.setText("Download");
                } else {
                    if (mBean.isPaid()) {
                        publish_tv.setText("Download");
                    }
                }
            }


            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        // Checked only before the direct multires tile upload. The equirectangular chain starts
        // without a connectivity test.
        cd = new ConnectionDetector(getApplicationContext());

        publish_tv = findViewById(R.id.publish_tv);
        mOptimizeCv = findViewById(R.id.optimize_cv);
        // Starts the multires chain, and the paid and subscribed branches below run the same code.
        // A point returned by getImageNotMultires has its cache folder deleted and is converted by
        // MultiResImageLoader, with this activity as listener. With no such point, the tiles go
        // straight to MultiResImageS3Uploader. Otherwise SubScriptionActivity opens with request
        // code 145 and isMultiRes true.
        mOptimizeCv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (mBean.isPaid()) {

                    // Only the single bean returned here is handed to the loader on this tap. Its
                    // folder cacheDir/<propertyId>/<pointId> is removed first, and deleteFiles
                    // waits for the removal to finish before the loader starts.
                    VirtualTourBean tourBean = RealmController.getInstance().getImageNotMultires(mPropertyId);
                    if (tourBean != null) {
                        File folder = new File(getCacheDir() + "/" + mPropertyId + "/" + tourBean.getmPointId());
                        String path = folder.getAbsolutePath();
                        deleteFiles(path);

                        // The pending count from Realm is narrowed to int and passed as the
                        // loader's last argument.
                        int totalImages = RealmController.getInstance().getPendingMultiresImages(mPropertyId).intValue();
                        new MultiResImageLoader(JSActivity.this, mRealm, mBean.getmPropertyId(),
                                tourBean.getmImageURL(), tourBean.getmPointId(), JSActivity.this, totalImages).execute();

                    } else {
                        // The direct upload is skipped with a toast when ConnectionDetector
                        // reports no connection; the conversion path above runs without this
                        // check.
                        if (cd.isConnectingToInternet()) {
                            new MultiResImageS3Uploader(JSActivity.this, mPropertyId, mRealm, JSActivity.this).execute();
                        } else {
                            Toast.makeText(JSActivity.this,
                                    "Please check you internet connectivity and try again"
                                    , Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    // An unpaid property may still publish when the billing client found at least
                    // one subscription.
                    if (!result.getPurchasesList().isEmpty()) {

                        VirtualTourBean tourBean = RealmController.getInstance().getImageNotMultires(mPropertyId);
                        if (tourBean != null) {
                            File folder = new File(getCacheDir() + "/" + mPropertyId + "/" + tourBean.getmPointId());
                            String path = folder.getAbsolutePath();
                            deleteFiles(path);

                            int totalImages = RealmController.getInstance().getPendingMultiresImages(mPropertyId).intValue();
                            new MultiResImageLoader(JSActivity.this, mRealm, mBean.getmPropertyId(),
                                    tourBean.getmImageURL(), tourBean.getmPointId(), JSActivity.this, totalImages).execute();

                        } else {
                            if (cd.isConnectingToInternet()) {
                                new MultiResImageS3Uploader(JSActivity.this, mPropertyId, mRealm, JSActivity.this).execute();
                            } else {
                                Toast.makeText(JSActivity.this,
                                        "Please check you internet connectivity and try again"
                                        , Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else {
                        // Request code 145 is matched in onActivityResult, which reads isMultiRes
                        // back from the returned intent to resume the matching chain.
                        Intent service = new Intent(JSActivity.this, SubScriptionActivity.class);
                        service.putExtra("PropertyID", mPropertyId);
                        service.putExtra("isMultiRes", true);
                        startActivityForResult(service, 145);
                    }


                }
            }
        });
        publish_tour_cv = findViewById(R.id.publish_tour_cv);
        // Starts the equirectangular chain. With this activity as listener, later steps come back
        // through onTaskCompleted, which starts S3UploadFloor in the non-multires case, and
        // through onFloorUploaded, which builds and uploads the page. For an unpaid, unsubscribed
        // property, SubScriptionActivity opens instead with isMultiRes false.
        publish_tour_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mBean.isPaid()) {
                    // A non-null result from getOfflineImages sends the images up first; null
                    // starts directly at the floor upload.
                    if (RealmController.getInstance().getOfflineImages(mPropertyId) != null) {

                        new SingleImageS3Uploader(JSActivity.this, mPropertyId, mRealm, JSActivity.this).execute();

                    } else {

                        new S3UploadFloor(JSActivity.this, mPropertyId, mRealm, JSActivity.this, false).execute();

                    }

                } else {

                    // Same branches as the paid case, reached when the billing client found a
                    // subscription.
                    if (!result.getPurchasesList().isEmpty()) {
                        if (RealmController.getInstance().getOfflineImages(mPropertyId) != null) {

                            new SingleImageS3Uploader(JSActivity.this, mPropertyId, mRealm, JSActivity.this).execute();

                        } else {

                            new S3UploadFloor(JSActivity.this, mPropertyId, mRealm, JSActivity.this, false).execute();

                        }
                    } else {

                        // Request code 145 with isMultiRes false makes onActivityResult resume the
                        // equirectangular chain.
                        Intent service = new Intent(JSActivity.this, SubScriptionActivity.class);
                        service.putExtra("PropertyID", mPropertyId);
                        service.putExtra("isMultiRes", false);
                        startActivityForResult(service, 145);
                    }


                }

            }
        });
        mRightFiveIv = findViewById(R.id.right_five_iv);
        mRightthirtyIv = findViewById(R.id.right_thirty_iv);
        mRightNintyIv = findViewById(R.id.right_ninty_iv);

        mLeftNintyIv = findViewById(R.id.left_ninty_iv);
        mLeftthirtyIv = findViewById(R.id.left_thirty_iv);
        mLeftFiveIv = findViewById(R.id.left_five_iv);

        mReset = findViewById(R.id.reset_btn);
        mRecord = findViewById(R.id.record);

        // Every rotation handler follows one pattern. quickCallJs runs the page's getPushState and
        // passes its return value here as a string, which is parsed as a JSON object. With an
        // empty or missing currentScene, the bean for mCurrentPointID is rotated; otherwise the
        // scene id is the text before "-P" in currentScene. The count changes inside one Realm
        // transaction, then calculation rebuilds and reloads the page. This button's step is -5.
        mLeftFiveIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mAgentWeb.getJsAccessEntrace().quickCallJs("getPushState", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        try {
                            // A value that is not a JSON object throws here. The catch below only
                            // prints the stack trace, so nothing is rotated.
                            JSONObject mJsonObject = new JSONObject(s);
                            // optString returns "" for a missing key, so an absent and an empty
                            // currentScene both take this branch. In that case base64 keeps
                            // whatever state an earlier tap stored.
                            if (mJsonObject.optString("currentScene").equals("")) {
                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(mCurrentPointID);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(tourBean.getmRotateCount() - 5);
                                mRealm.commitTransaction();
                                calculation();

                            } else {
                                String value = mJsonObject.getString("currentScene");

                                // split treats "-P" as a regex with no special characters. For
                                // "p17-P2" the id is "p17", and a value without "-P" is used
                                // whole.
                                String[] array = value.split("-P");
                                String id = array[0];

                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(id);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(tourBean.getmRotateCount() - 5);
                                mRealm.commitTransaction();

                                // The whole state string is encoded, not just the scene id.
                                // Base64.DEFAULT inserts a line break every 76 characters, and
                                // calculation strips these before using the text as the URL
                                // fragment.
                                byte[] data = s.getBytes("UTF-8");
                                base64 = Base64.encodeToString(data, Base64.DEFAULT);


                                calculation();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            }
        });
        // Same pattern with a step of -30. A count of 10 becomes -20, because nothing here wraps
        // counts into 0 to 359.
        mLeftthirtyIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mAgentWeb.getJsAccessEntrace().quickCallJs("getPushState", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                        try {
                            JSONObject mJsonObject = new JSONObject(s);
                            if (mJsonObject.optString("currentScene").equals("")) {
                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(mCurrentPointID);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(tourBean.getmRotateCount() - 30);
                                mRealm.commitTransaction();
                                calculation();

                            } else {
                                String value = mJsonObject.getString("currentScene");

                                String[] array = value.split("-P");
                                String id = array[0];

                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(id);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(tourBean.getmRotateCount() - 30);
                                mRealm.commitTransaction();

                                byte[] data = s.getBytes("UTF-8");
                                base64 = Base64.encodeToString(data, Base64.DEFAULT);
                                calculation();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });


            }
        });
        // Step of -90. The count is added directly to the hotspot yaw sum in calculation, so it
        // moves every hotspot yaw of that scene by -90.
        mLeftNintyIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mAgentWeb.getJsAccessEntrace().quickCallJs("getPushState", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        try {
                            JSONObject mJsonObject = new JSONObject(s);
                            if (mJsonObject.optString("currentScene").equals("")) {
                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(mCurrentPointID);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(tourBean.getmRotateCount() - 90);
                                mRealm.commitTransaction();
                                calculation();

                            } else {
                                String value = mJsonObject.getString("currentScene");

                                String[] array = value.split("-P");
                                String id = array[0];

                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(id);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(tourBean.getmRotateCount() - 90);
                                mRealm.commitTransaction();

                                byte[] data = s.getBytes("UTF-8");
                                base64 = Base64.encodeToString(data, Base64.DEFAULT);
                                calculation();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            }
        });


        // Step of +5, applied to the scene the page reports or, failing that, to mCurrentPointID.
        mRightFiveIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mAgentWeb.getJsAccessEntrace().quickCallJs("getPushState", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        try {
                            JSONObject mJsonObject = new JSONObject(s);
                            if (mJsonObject.optString("currentScene").equals("")) {
                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(mCurrentPointID);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(tourBean.getmRotateCount() + 5);
                                mRealm.commitTransaction();
                                calculation();

                            } else {
                                String value = mJsonObject.getString("currentScene");

                                String[] array = value.split("-P");
                                String id = array[0];

                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(id);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(tourBean.getmRotateCount() + 5);
                                mRealm.commitTransaction();

                                byte[] data = s.getBytes("UTF-8");
                                base64 = Base64.encodeToString(data, Base64.DEFAULT);
                                calculation();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            }
        });

        // Step of +30. A count of 350 becomes 380, and the yaw sum carries that unchanged.
        mRightthirtyIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                mAgentWeb.getJsAccessEntrace().quickCallJs("getPushState", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        try {
                            JSONObject mJsonObject = new JSONObject(s);
                            if (mJsonObject.optString("currentScene").equals("")) {
                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(mCurrentPointID);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(tourBean.getmRotateCount() + 30);
                                mRealm.commitTransaction();
                                calculation();
                            } else {
                                String value = mJsonObject.getString("currentScene");
                                String[] array = value.split("-P");
                                String id = array[0];
                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(id);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(tourBean.getmRotateCount() + 30);
                                mRealm.commitTransaction();
                                byte[] data = s.getBytes("UTF-8");
                                base64 = Base64.encodeToString(data, Base64.DEFAULT);
                                calculation();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });


        // Step of +90. Four taps store 360, not 0, since nothing here wraps the count.
        mRightNintyIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mAgentWeb.getJsAccessEntrace().quickCallJs("getPushState", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        try {
                            JSONObject mJsonObject = new JSONObject(s);
                            if (mJsonObject.optString("currentScene").equals("")) {
                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(mCurrentPointID);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(tourBean.getmRotateCount() + 90);
                                mRealm.commitTransaction();
                                calculation();

                            } else {
                                String value = mJsonObject.getString("currentScene");

                                String[] array = value.split("-P");
                                String id = array[0];

                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(id);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(tourBean.getmRotateCount() + 90);
                                mRealm.commitTransaction();

                                byte[] data = s.getBytes("UTF-8");
                                base64 = Base64.encodeToString(data, Base64.DEFAULT);
                                calculation();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });


            }
        });


        // Sets the rotate count to exactly 0 instead of adding a step. The scene lookup and the
        // rebuild are the same as for the rotation buttons.
        mReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mAgentWeb.getJsAccessEntrace().quickCallJs("getPushState", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        try {
                            JSONObject mJsonObject = new JSONObject(s);
                            if (mJsonObject.optString("currentScene").equals("")) {
                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(mCurrentPointID);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(0);
                                mRealm.commitTransaction();
                                calculation();

                            } else {
                                String value = mJsonObject.getString("currentScene");

                                String[] array = value.split("-P");
                                String id = array[0];

                                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(id);

                                mRealm.beginTransaction();
                                tourBean.setmRotateCount(0);
                                mRealm.commitTransaction();

                                byte[] data = s.getBytes("UTF-8");
                                base64 = Base64.encodeToString(data, Base64.DEFAULT);
                                calculation();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            }
        });


        // Only swaps the icon to the stop drawable.
        mRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecord.setImageResource(R.drawable.stopicon);
            }
        });
        mBackTv = findViewById(R.id.back_tv);
        // Realm changes made so far stay saved on finish, since each one was committed in its own
        // transaction.
        mBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        LinearLayout webContainer = findViewById(R.id.web_content);


        // AgentWeb fills webContainer, and go(null) loads nothing yet; the first page comes from
        // calculation at the end of onCreate. The two clients are fields declared below,
        // initialised when the activity object is constructed, so they already exist here.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(webContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .closeIndicator()
                .setWebChromeClient(mWebChromeClient)
                .setWebViewClient(mWebViewClient)
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
                .setAgentWebWebSettings(getAgentWebSettings())
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
                .createAgentWeb()
                .ready()
                .go(null);
        // File access and DOM storage are on, but pages loaded from file URLs may neither read
        // other files nor reach other origins. Local content reaches the page through assetLoader
        // over https instead.
        mAgentWeb.getWebCreator().getWebView().getSettings().setAllowFileAccess(true);
        mAgentWeb.getWebCreator().getWebView().getSettings().setDomStorageEnabled(true);

        mAgentWeb.getWebCreator().getWebView().getSettings().setAllowUniversalAccessFromFileURLs(false);
        mAgentWeb.getWebCreator().getWebView().getSettings().setAllowFileAccessFromFileURLs(false);


        // All Realm writes in this class go through this one instance on the UI thread, each
        // inside its own begin and commit.
        mRealm = RealmController.getInstance().getRealm();

        // mBean is dereferenced right away for baseFolder, and later by the billing callback and
        // the click handlers, so the property must exist in Realm.
        mBean = RealmController.getInstance().getProperty(mPropertyId);
        baseFolder = new File(getCacheDir() + "/" + mBean.getmPropertyId(), "Photo");
        // A failure while syncing or numbering is printed and onCreate still finishes. The web
        // view then has no page if calculation was never reached.
        try {
            uploadData();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Syncs the plan into tour beans, numbers them, then renders. The first pass creates or
     * refreshes a VirtualTourBean for every point on every floor and marks its global order 560.
     * The second pass replaces 560 with final numbers, floor by floor: ascending for most points,
     * descending from the property's total for some stair points. It ends by calling calculation,
     * whose errors are only logged.
     */
    void uploadData() {
        globalorder = 0;

        RealmResults<FloorBean> mListFloor = RealmController.getInstance().getFloorByProp(mPropertyId);
        for (int i = 0; i < mListFloor.size(); i++) {
            mCurrentFloor = mListFloor.get(i);

            mlistPoint = RealmController.getInstance().getAllPointofFloor(mCurrentFloor.getmId());

            for (int j = 0; j < mlistPoint.size(); j++) {

                float x = mlistPoint.get(j).getX();
                float y = mlistPoint.get(j).getY();


                // Tour beans are keyed by point id. A missing bean is created with status
                // "offline" and with its geometry zeroed, since calculation recomputes offsets,
                // distance, yaw and pitch on every render.
                VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(mlistPoint.get(j).getmPointId());
                if (tourBean == null) {
                    VirtualTourBean newTourBean = new VirtualTourBean();
                    newTourBean.setmPointId(mlistPoint.get(j).getmPointId());
                    newTourBean.setX(x);
                    newTourBean.setY(y);
                    // Angle holds the point's order number; calculation publishes it, rounded, as
                    // the scene's "order".
                    newTourBean.setAngle(mlistPoint.get(j).getmOrderNumber());
                    newTourBean.setmPropertyId(mPropertyId);
                    newTourBean.setStatus("offline");
                    newTourBean.setmImageURL(mlistPoint.get(j).getmImageURL());
                    newTourBean.setmImageName(mlistPoint.get(j).getmImageName());
                    newTourBean.setmIsStrair(mlistPoint.get(j).ismIsStrair());
                    newTourBean.setmStrairPointId(mlistPoint.get(j).getmStrairPointId());
                    newTourBean.setmFloorId(mlistPoint.get(j).getmFloorId());
                    newTourBean.setmColor(mlistPoint.get(j).getmImageColor());
                    newTourBean.setmConnectedFloorId(mlistPoint.get(j).getmConnectedFloorId());
                    newTourBean.setMultires(mlistPoint.get(j).isMultires());
                    newTourBean.setDistance(0f);
                    newTourBean.setOffsetX(0f);
                    newTourBean.setOffsetY(0f);
                    newTourBean.setYaw(0f);
                    // 560 marks a point whose global order is not assigned yet
                    newTourBean.setmGlobalOrder(560);
                    newTourBean.setYawRadians(0f);
                    newTourBean.setPitch(0f);
                    newTourBean.setPitchRadians(0f);
                    // Each new bean is written in its own transaction, so a failure part way
                    // through leaves the earlier beans saved.
                    mRealm.beginTransaction();
                    mRealm.insertOrUpdate(newTourBean);
                    mRealm.commitTransaction();
                } else {
                    // An existing bean is updated in place. Its rotate count, status, stair flag
                    // and floor id are left as they are, so rotations made in an earlier session
                    // survive reopening the editor.
                    mRealm.beginTransaction();
                    tourBean.setX(x);
                    tourBean.setY(y);

                    // Resetting to 560 on every open means all global numbers are recomputed below
                    // rather than kept from the last session.
                    tourBean.setmGlobalOrder(560);
                    tourBean.setmImageURL(mlistPoint.get(j).getmImageURL());
                    tourBean.setmImageName(mlistPoint.get(j).getmImageName());
                    tourBean.setmColor(mlistPoint.get(j).getmImageColor());
                    tourBean.setmConnectedFloorId(mlistPoint.get(j).getmConnectedFloorId());
                    tourBean.setAngle(mlistPoint.get(j).getmOrderNumber());
                    tourBean.setmStrairPointId(mlistPoint.get(j).getmStrairPointId());
                    tourBean.setMultires(mlistPoint.get(j).isMultires());

                    mRealm.insertOrUpdate(tourBean);
                    mRealm.commitTransaction();

                }
            }
        }

        // Starting value for the descending numbers. With 10 tour beans for the property, the
        // first stair point numbered this way gets 10 and the next 9. Stair points thus start from
        // the top of the range while ordinary points count up from 1.
        int totalvirtual = RealmController.getInstance().getvirtualPoints(mPropertyId);

        // Floors are taken in getFloorByProp order. The first floor numbers its points directly,
        // and the last floor, when there are at least two, fills in whatever is still 560. Each
        // floor in between is numbered from the stair links of the floor before it.
        for (int floorCount = 0; floorCount < mListFloor.size(); floorCount++) {
            mCurrentFloor = mListFloor.get(floorCount);
            FloorBean previousFloor = null;
            // previousFloor stays null on the first floor, whose branch never reads it.
            if (floorCount != 0) {
                previousFloor = mListFloor.get(floorCount - 1);
            }


            RealmResults<VirtualTourBean> alltourMark = RealmController.getInstance().getAllPoint(mCurrentFloor.getmId());
            for (int pointCount = 0; pointCount < alltourMark.size(); pointCount++) {

                // First floor: ordinary points are numbered upward in getAllPoint order, and stair
                // points downward from totalvirtual. With points A, S (a stair) and B and a total
                // of 5, A gets 1, S gets 5 and B gets 2.
                if (alltourMark.get(pointCount) != null && floorCount == 0) {

                    if (!alltourMark.get(pointCount).ismIsStrair()) {

                        globalorder++;

                        mRealm.beginTransaction();
                        alltourMark.get(pointCount).setmGlobalOrder(globalorder);
                        mRealm.insertOrUpdate(alltourMark.get(pointCount));
                        mRealm.commitTransaction();
                    } else {


                        mRealm.beginTransaction();
                        alltourMark.get(pointCount).setmGlobalOrder(totalvirtual);
                        mRealm.insertOrUpdate(alltourMark.get(pointCount));
                        mRealm.commitTransaction();
                        totalvirtual--;
                    }

                } else if (alltourMark.get(pointCount) != null && floorCount == mListFloor.size() - 1) {

                    RealmResults<VirtualTourBean> currentFloorPoints = RealmController.getInstance().getAllPointofFloorGlob(mCurrentFloor.getmId());
                    for (int index = 0; index < currentFloorPoints.size(); index++) {


                        if (currentFloorPoints.get(index).getmGlobalOrder() == 560) {
                            globalorder++;
                            mRealm.beginTransaction();
                            currentFloorPoints.get(index).setmGlobalOrder(globalorder);
                            mRealm.insertOrUpdate(currentFloorPoints.get(index));
                            mRealm.commitTransaction();
                        }

                    }


                    // Numbers the loop's own point should the query above not have covered it.
                    if (alltourMark.get(pointCount).getmGlobalOrder() == 560) {
                        globalorder++;
                        mRealm.beginTransaction();
                        alltourMark.get(pointCount).setmGlobalOrder(globalorder);

                        mRealm.insertOrUpdate(alltourMark.get(pointCount));
                        mRealm.commitTransaction();
                    }

                } else {

                    RealmResults<VirtualTourBean> previousFloorPoints = RealmController.getInstance().getAllPointofFloorGlob(previousFloor.getmId());

                    RealmResults<VirtualTourBean> currentFloorPoints = RealmController.getInstance().getAllPointofFloorGlob(mCurrentFloor.getmId());
                    // Worked case: previous-floor points P1 (stair to C1) and P2 (no stair
                    // target), current points C1 and C2. C1 matches P1's stair id at the first
                    // comparison and takes the next ascending number. C2 matches neither; at the
                    // last comparison, with P2, it is still 560, so it takes totalvirtual, which
                    // is then decremented. C1 is passed over at that last check because it already
                    // has a number.
                    for (int index = 0; index < currentFloorPoints.size(); index++) {
                        for (int index1 = 0; index1 < previousFloorPoints.size(); index1++) {

                            // On a middle floor, a point that is the stair target of a point on
                            // the previous floor takes the next ascending number. A point still
                            // unassigned after the last pair matched none takes a descending number.
                            if (currentFloorPoints.get(index).getmPointId().equalsIgnoreCase(previousFloorPoints.get(index1).getmStrairPointId())) {

                                if (currentFloorPoints.get(index).getmGlobalOrder() == 560) {
                                    globalorder++;
                                    mRealm.beginTransaction();
                                    currentFloorPoints.get(index).setmGlobalOrder(globalorder);
                                    mRealm.insertOrUpdate(currentFloorPoints.get(index));
                                    mRealm.commitTransaction();
                                }
                            } else {


                                if (index1 == previousFloorPoints.size() - 1 && currentFloorPoints.get(index).getmGlobalOrder() == 560) {
                                    mRealm.beginTransaction();
                                    currentFloorPoints.get(index).setmGlobalOrder(totalvirtual);
                                    mRealm.insertOrUpdate(currentFloorPoints.get(index));
                                    mRealm.commitTransaction();
                                    totalvirtual--;
                                }

                            }


                        }
                    }

                    // When the previous floor has no points, the inner loop never runs, and this
                    // fallback gives each point on the floor the next ascending number as
                    // alltourMark is walked.
                    if (alltourMark.get(pointCount).getmGlobalOrder() == 560) {
                        globalorder++;
                        mRealm.beginTransaction();
                        alltourMark.get(pointCount).setmGlobalOrder(globalorder);
                        mRealm.insertOrUpdate(alltourMark.get(pointCount));
                        mRealm.commitTransaction();
                    }

                }


            }

        }


        // Render errors are logged under the tag "error" rather than thrown, so uploadData returns
        // normally.
        try {
            calculation();
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
    }

    /**
     * Rebuilds the preview page from Realm. For each floor, it collects the tour beans into a
     * "scenes" object keyed by point id. It computes each linked neighbour's offset, distance, yaw
     * and pitch relative to the scene, stores them on the neighbour beans and turns them into
     * hotspots. Finally it substitutes the floor map into the a.html template, writes the page to
     * cache and loads it; each rotation tap runs all of this again.
     */
    void calculation() throws Exception {
        globalorder = 0;

        RealmResults<FloorBean> mListFloor = RealmController.getInstance().getFloorByProp(mPropertyId);
        JSONObject mALLPoint = new JSONObject();

        // The buffer is sized by available() and filled by a single read. new String then decodes
        // it with the platform default charset, UTF-8 on Android.
        InputStream is = getAssets().open("a.html");
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        JSONObject ALLFloor = new JSONObject();
        String html = new String(buffer);

        // Floors are keyed in the output by name, so of two floors with the same name only the
        // later one remains in ALLFloor.
        for (int i = 0; i < mListFloor.size(); i++) {
            mCurrentFloor = mListFloor.get(i);

            JSONObject floorData = new JSONObject();

            floorData.put("id", mCurrentFloor.getmId());
            // A floor without an online plan image gets "" rather than null, because
            // JSONObject.put with a null value removes the key instead of storing it.
            floorData.put("mFloorImage", mCurrentFloor.getmOnlineImage() == null ? "" : mCurrentFloor.getmOnlineImage());

            JSONObject jsonObject = new JSONObject();

            mlistTours = RealmController.getInstance().getvirtualPointsByFloor(mPropertyId, mCurrentFloor.getmId());
            if (!mlistTours.isEmpty()) {
                // Set once, to the first bean of the first floor that has any, and kept on later
                // renders.
                if (mCurrentPointID == null) {
                    mCurrentPointID = mlistTours.get(0).getmPointId();
                }

                for (int j = 0; j < mlistTours.size(); j++) {

                    VirtualTourBean tourBean = mlistTours.get(j);

                    // Realm transactions cannot nest on one thread, so any transaction still open
                    // is committed before a new one begins.
                    if (mRealm.isInTransaction()) {
                        mRealm.commitTransaction();
                    }

                    // The scene's own geometry is zeroed here; its values as a neighbour are
                    // written below whenever a scene that links to it is processed. A bean's
                    // stored offsets and angles therefore come from whichever happened last: its
                    // own reset or a linked scene's pass.
                    mRealm.beginTransaction();
                    tourBean.setOffsetX(0f);
                    tourBean.setOffsetY(0f);
                    tourBean.setDistance(0f);
                    tourBean.setYaw(0f);
                    tourBean.setYawRadians(0f);
                    tourBean.setPitch(0f);
                    tourBean.setPitchRadians(0f);
                    mRealm.insertOrUpdate(tourBean);
                    mRealm.commitTransaction();

                    // The extension comes from the stored image path, so ".../Photo/p1.jpg" gives
                    // "jpg". MimeTypeMap returns an empty string when it finds none, leaving the
                    // remote name ending in a bare dot.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(new File(mlistTours.get(j).getmImageURL()).toString());

                    JSONObject obj = new JSONObject();
                    obj.put("type", "equirectangular");

                    File file = new File(mlistTours.get(j).getmImageURL());
                    // A photo still on the device is served through assetLoader by file name only,
                    // so it resolves only when the file sits in baseFolder. Otherwise the remote
                    // path is built from the stored user id, mPropertyId, the point id and the
                    // extension.
                    if (file.exists()) {

                        obj.put("panorama", "https://appassets.androidplatform.net/file/Photo/" + file.getName());
                    } else {
                        obj.put("panorama", "https://cdn.panohost.example/" + sharedpreferences.getString("User_id", "test_user") +
                                "/" + mPropertyId + "/" + mlistTours.get(j).getmPointId() + "." + extension);
                    }

                    // Math.round of the float Angle gives an int, so an order number of 3.0 is
                    // published as 3.
                    obj.put("order", Math.round(mlistTours.get(j).getAngle()));
                    obj.put("x", mlistTours.get(j).getX());
                    obj.put("y", mlistTours.get(j).getY());
                    obj.put("autoLoad", true);
                    obj.put("isStairs", mlistTours.get(j).ismIsStrair());
                    obj.put("mImageColor", mlistTours.get(j).getmColor());
                    obj.put("ConnectedFloorId", mlistTours.get(j).getmConnectedFloorId() == null ? "" : mlistTours.get(j).getmConnectedFloorId());
                    obj.put("globalOrder", mlistTours.get(j).getmGlobalOrder());

                    // Lines have no direction, so for each line touching this point the neighbour
                    // is whichever end is not this point.
                    List<LineBeans> mListLines = RealmController.getInstance().getLinkbetweenPoint(mlistTours.get(j).getmPointId(),
                            mlistTours.get(j).getmPropertyId());

                    List<VirtualTourBean> connectedPoints = new ArrayList<>();

                    for (int link = 0; link < mListLines.size(); link++) {
                        String pointID = "";
                        if (mListLines.get(link).getmFirstPointId().equals(mlistTours.get(j).getmPointId())) {
                            pointID = mListLines.get(link).getmSecondPointId();
                        } else if (mListLines.get(link).getmSecondPointId().equals(mlistTours.get(j).getmPointId())) {
                            pointID = mListLines.get(link).getmFirstPointId();
                        }
                        connectedPoints.add(RealmController.getInstance().checkVirtualTourexist(pointID));
                    }
                    // maxDistance ends as the largest neighbour distance; the == 0 test only lets
                    // the first neighbour set it.
                    float maxDistance = 0f;
                    for (int connectedPointIndex = 0; connectedPointIndex < connectedPoints.size(); connectedPointIndex++) {

                        VirtualTourBean currentLoop = connectedPoints.get(connectedPointIndex);
                        if (mRealm.isInTransaction()) {
                            mRealm.commitTransaction();
                        }
                        mRealm.beginTransaction();
                        // Offsets run from this scene to the neighbour. A scene at (100,100) and a
                        // neighbour at (130,140) give (30,40).
                        currentLoop.setOffsetX(currentLoop.getX() - mlistTours.get(j).getX());
                        currentLoop.setOffsetY(currentLoop.getY() - mlistTours.get(j).getY());

                        // For that example the distance is sqrt(30*30 + 40*40) = 50. The neighbour
                        // bean stores it so that the second loop can read it back.
                        float distance = (float) Math.sqrt((currentLoop.getOffsetX() * currentLoop.getOffsetX()) + (currentLoop.getOffsetY() * currentLoop.getOffsetY()));
                        if (maxDistance == 0 || distance >= maxDistance) {
                            maxDistance = distance;
                        }
                        currentLoop.setDistance(distance);
                        mRealm.insertOrUpdate(currentLoop);
                        mRealm.commitTransaction();
                    }
                    // A second pass is needed because pitch divides by maxDistance, which is known
                    // only after every distance has been measured.
                    for (int connectedPointIndex = 0; connectedPointIndex < connectedPoints.size(); connectedPointIndex++) {

                        VirtualTourBean currentLoop = connectedPoints.get(connectedPointIndex);

                        if (mRealm.isInTransaction()) {
                            mRealm.commitTransaction();
                        }
                        mRealm.beginTransaction();

                        // Yaw is atan2 converted to degrees, plus 180. For (30,40), atan2 is about
                        // 0.927 rad, or 53.13 degrees, so yaw is 233.13. Pitch scales distance
                        // into -25 to 0: with maxDistance 100, a distance of 50 gives -12.5 and
                        // the farthest neighbour gets 0. If every neighbour sits on the scene's
                        // own spot, maxDistance is 0 and pitch is NaN, which JSONObject.put
                        // rejects with an exception that ends the render.
                        currentLoop.setYawRadians((float) Math.atan2(currentLoop.getOffsetY(), currentLoop.getOffsetX()));
                        currentLoop.setYaw((float) (currentLoop.getYawRadians() * 180 / Math.PI) + 180);
                        currentLoop.setPitch((currentLoop.getDistance() / maxDistance) * 25 - 25);
                        currentLoop.setPitchRadians((float) (currentLoop.getPitch() / 180 * Math.PI));

                        mRealm.insertOrUpdate(currentLoop);
                        mRealm.commitTransaction();
                    }

                    JSONArray connectPointJson = new JSONArray();
                    for (int connectedPointIndex = 0; connectedPointIndex < connectedPoints.size(); connectedPointIndex++) {

                        VirtualTourBean currentLoop = connectedPoints.get(connectedPointIndex);


                        // A stair neighbour's hotspot targets the point named in its
                        // mStrairPointId, not the stair itself. If no bean exists for that id, no
                        // hotspot is added for this neighbour.
                        if (currentLoop.ismIsStrair()) {

                            VirtualTourBean mtourBeanStrair = RealmController.getInstance().checkVirtualTourexist(currentLoop.getmStrairPointId());

                            if (mtourBeanStrair != null) {

                                JSONObject obj1 = new JSONObject();
                                obj1.put("pitch", currentLoop.getPitch());
                                // The hotspot yaw adds another 180 and this scene's rotate count
                                // to the stored yaw. For example, 233.13 + 180 + 30 gives 443.13,
                                // which is written unwrapped.
                                obj1.put("yaw", (currentLoop.getYaw() + 180) + mlistTours.get(j).getmRotateCount());
                                obj1.put("type", "scene");
                                obj1.put("text", currentLoop.getmImageName());
                                obj1.put("sceneId", mtourBeanStrair.getmPointId());
                                obj1.put("targetPitch", "same");
                                obj1.put("targetYaw", "same");
                                connectPointJson.put(obj1);

                                // The scene's initial view faces its first neighbour, so only
                                // index 0 sets the scene's pitch and yaw. A stair at index 0 with
                                // no target bean leaves the scene without them.
                                if (connectedPointIndex == 0) {
                                    obj.put("pitch", currentLoop.getPitch());
                                    obj.put("yaw", (currentLoop.getYaw() + 180) + mlistTours.get(j).getmRotateCount());
                                }

                            }


                        } else {
                            // Ordinary neighbours link to their own point id. targetPitch and
                            // targetYaw are written as the literal string "same".
                            JSONObject obj1 = new JSONObject();
                            obj1.put("pitch", currentLoop.getPitch());
                            obj1.put("yaw", (currentLoop.getYaw() + 180) + mlistTours.get(j).getmRotateCount());
                            obj1.put("type", "scene");
                            obj1.put("text", currentLoop.getmImageName());
                            obj1.put("sceneId", currentLoop.getmPointId());
                            obj1.put("targetPitch", "same");
                            obj1.put("targetYaw", "same");
                            connectPointJson.put(obj1);
                            if (connectedPointIndex == 0) {
                                obj.put("pitch", currentLoop.getPitch());
                                obj.put("yaw", (currentLoop.getYaw() + 180) + mlistTours.get(j).getmRotateCount());
                            }
                        }

                    }
                    // Within a floor, scenes are keyed by point id; mALLPoint collects the same
                    // objects across all floors.
                    obj.put("hotSpots", connectPointJson);
                    jsonObject.put(mlistTours.get(j).getmPointId(), obj);
                    mALLPoint.put(mlistTours.get(j).getmPointId(), obj);

                }
            }


            floorData.put("scenes", jsonObject);

            ALLFloor.put(mCurrentFloor.getmName(), floorData);

        }

        Log.d("JSON", ALLFloor.toString());
        // The template's JSON_DATA placeholder is swapped, literally, for the floor data.
        mHtmlContentToUpload = html.replace("JSON_DATA", ALLFloor.toString());

        // GenerateHTMLFile writes the page that assetLoader serves under "/file/tour/". A null
        // return makes getName throw, and the catch below only logs it.
        File mFile = GenerateHTMLFile(mHtmlContentToUpload);
        try {
            // With no saved viewer state the page loads plainly. Otherwise the Base64 text,
            // stripped of its line breaks, is sent as the URL fragment, and a reload follows the
            // load.
            if (base64.equals("")) {
                mAgentWeb.getWebCreator().getWebView().loadUrl("https://appassets.androidplatform.net/file/tour/" + mFile.getName());

            } else {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("https")
                        .authority("appassets.androidplatform.net")
                        .path("/file/tour/" + mFile.getName())
                        .fragment("#" + base64.replaceAll("\\n", ""));
                mAgentWeb.getWebCreator().getWebView().loadUrl(builder.build().toString());
                mAgentWeb.getWebCreator().getWebView().reload();

            }
        } catch (Exception e) {
            Log.d("error", e.toString());
        }

    }

    /**
     * Builds the page for publishing rather than preview. The scene and hotspot JSON is the same
     * as in calculation, except that every panorama uses the remote image path. It overwrites the
     * same tour/a.html file and hands it to S3UploadHtml instead of loading it.
     */
    void calculationforUpload() throws Exception {
        globalorder = 0;

        RealmResults<FloorBean> mListFloor = RealmController.getInstance().getFloorByProp(mPropertyId);
        JSONObject mALLPoint = new JSONObject();

        InputStream is = getAssets().open("a.html");
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        JSONObject ALLFloor = new JSONObject();
        String html = new String(buffer);

        for (int i = 0; i < mListFloor.size(); i++) {
            mCurrentFloor = mListFloor.get(i);

            JSONObject floorData = new JSONObject();

            floorData.put("id", mCurrentFloor.getmId());
            floorData.put("mFloorImage", mCurrentFloor.getmOnlineImage() == null ? "" : mCurrentFloor.getmOnlineImage());

            JSONObject jsonObject = new JSONObject();

            mlistTours = RealmController.getInstance().getvirtualPointsByFloor(mPropertyId, mCurrentFloor.getmId());
            if (!mlistTours.isEmpty()) {
                if (mCurrentPointID == null) {
                    mCurrentPointID = mlistTours.get(0).getmPointId();
                }

                for (int j = 0; j < mlistTours.size(); j++) {

                    VirtualTourBean tourBean = mlistTours.get(j);

                    if (mRealm.isInTransaction()) {
                        mRealm.commitTransaction();
                    }

                    mRealm.beginTransaction();
                    tourBean.setOffsetX(0f);
                    tourBean.setOffsetY(0f);
                    tourBean.setDistance(0f);
                    tourBean.setYaw(0f);
                    tourBean.setYawRadians(0f);
                    tourBean.setPitch(0f);
                    tourBean.setPitchRadians(0f);
                    mRealm.insertOrUpdate(tourBean);
                    mRealm.commitTransaction();

                    String extension = MimeTypeMap.getFileExtensionFromUrl(new File(mlistTours.get(j).getmImageURL()).toString());

                    JSONObject obj = new JSONObject();
                    obj.put("type", "equirectangular");
                    // There is no local-file branch here: the remote path is used even while the
                    // photo is still on the device. This relies on the image upload that comes
                    // earlier in the publish chain.
                    obj.put("panorama", "https://cdn.panohost.example/" + sharedpreferences.getString("User_id", "test_user") +
                            "/" + mPropertyId + "/" + mlistTours.get(j).getmPointId() + "." + extension);

                    obj.put("order", Math.round(mlistTours.get(j).getAngle()));
                    obj.put("x", mlistTours.get(j).getX());
                    obj.put("y", mlistTours.get(j).getY());
                    obj.put("autoLoad", true);
                    obj.put("isStairs", mlistTours.get(j).ismIsStrair());
                    obj.put("mImageColor", mlistTours.get(j).getmColor());
                    obj.put("ConnectedFloorId", mlistTours.get(j).getmConnectedFloorId() == null ? "" : mlistTours.get(j).getmConnectedFloorId());
                    obj.put("globalOrder", mlistTours.get(j).getmGlobalOrder());

                    List<LineBeans> mListLines = RealmController.getInstance().getLinkbetweenPoint(mlistTours.get(j).getmPointId(),
                            mlistTours.get(j).getmPropertyId());

                    List<VirtualTourBean> connectedPoints = new ArrayList<>();

                    for (int link = 0; link < mListLines.size(); link++) {
                        String pointID = "";
                        if (mListLines.get(link).getmFirstPointId().equals(mlistTours.get(j).getmPointId())) {
                            pointID = mListLines.get(link).getmSecondPointId();
                        } else if (mListLines.get(link).getmSecondPointId().equals(mlistTours.get(j).getmPointId())) {
                            pointID = mListLines.get(link).getmFirstPointId();
                        }
                        connectedPoints.add(RealmController.getInstance().checkVirtualTourexist(pointID));
                    }
                    float maxDistance = 0f;
                    for (int connectedPointIndex = 0; connectedPointIndex < connectedPoints.size(); connectedPointIndex++) {

                        VirtualTourBean currentLoop = connectedPoints.get(connectedPointIndex);
                        if (mRealm.isInTransaction()) {
                            mRealm.commitTransaction();
                        }
                        mRealm.beginTransaction();
                        currentLoop.setOffsetX(currentLoop.getX() - mlistTours.get(j).getX());
                        currentLoop.setOffsetY(currentLoop.getY() - mlistTours.get(j).getY());

                        float distance = (float) Math.sqrt((currentLoop.getOffsetX() * currentLoop.getOffsetX()) + (currentLoop.getOffsetY() * currentLoop.getOffsetY()));
                        if (maxDistance == 0 || distance >= maxDistance) {
                            maxDistance = distance;
                        }
                        currentLoop.setDistance(distance);
                        mRealm.insertOrUpdate(currentLoop);
                        mRealm.commitTransaction();
                    }
                    for (int connectedPointIndex = 0; connectedPointIndex < connectedPoints.size(); connectedPointIndex++) {

                        VirtualTourBean currentLoop = connectedPoints.get(connectedPointIndex);

                        if (mRealm.isInTransaction()) {
                            mRealm.commitTransaction();
                        }
                        mRealm.beginTransaction();

                        currentLoop.setYawRadians((float) Math.atan2(currentLoop.getOffsetY(), currentLoop.getOffsetX()));
                        currentLoop.setYaw((float) (currentLoop.getYawRadians() * 180 / Math.PI) + 180);
                        currentLoop.setPitch((currentLoop.getDistance() / maxDistance) * 25 - 25);
                        currentLoop.setPitchRadians((float) (currentLoop.getPitch() / 180 * Math.PI));

                        mRealm.insertOrUpdate(currentLoop);
                        mRealm.commitTransaction();
                    }

                    JSONArray connectPointJson = new JSONArray();
                    for (int connectedPointIndex = 0; connectedPointIndex < connectedPoints.size(); connectedPointIndex++) {

                        VirtualTourBean currentLoop = connectedPoints.get(connectedPointIndex);


                        if (currentLoop.ismIsStrair()) {

                            VirtualTourBean mtourBeanStrair = RealmController.getInstance().checkVirtualTourexist(currentLoop.getmStrairPointId());

                            if (mtourBeanStrair != null) {

                                JSONObject obj1 = new JSONObject();
                                obj1.put("pitch", currentLoop.getPitch());
                                obj1.put("yaw", (currentLoop.getYaw() + 180) + mlistTours.get(j).getmRotateCount());
                                obj1.put("type", "scene");
                                obj1.put("text", currentLoop.getmImageName());
                                obj1.put("sceneId", mtourBeanStrair.getmPointId());
                                obj1.put("targetPitch", "same");
                                obj1.put("targetYaw", "same");
                                connectPointJson.put(obj1);

                                if (connectedPointIndex == 0) {
                                    obj.put("pitch", currentLoop.getPitch());
                                    obj.put("yaw", (currentLoop.getYaw() + 180) + mlistTours.get(j).getmRotateCount());
                                }

                            }


                        } else {
                            JSONObject obj1 = new JSONObject();
                            obj1.put("pitch", currentLoop.getPitch());
                            obj1.put("yaw", (currentLoop.getYaw() + 180) + mlistTours.get(j).getmRotateCount());
                            obj1.put("type", "scene");
                            obj1.put("text", currentLoop.getmImageName());
                            obj1.put("sceneId", currentLoop.getmPointId());
                            obj1.put("targetPitch", "same");
                            obj1.put("targetYaw", "same");
                            connectPointJson.put(obj1);
                            if (connectedPointIndex == 0) {
                                obj.put("pitch", currentLoop.getPitch());
                                obj.put("yaw", (currentLoop.getYaw() + 180) + mlistTours.get(j).getmRotateCount());
                            }
                        }

                    }


                    obj.put("hotSpots", connectPointJson);
                    jsonObject.put(mlistTours.get(j).getmPointId(), obj);
                    mALLPoint.put(mlistTours.get(j).getmPointId(), obj);

                }
            }


            floorData.put("scenes", jsonObject);

            ALLFloor.put(mCurrentFloor.getmName(), floorData);


        }

        Log.d("JSON", ALLFloor.toString());
        mHtmlContentToUpload = html.replace("JSON_DATA", ALLFloor.toString());
        File contentUpload = GenerateHTMLFile(mHtmlContentToUpload);


        // The upload result arrives in onFileUpload with a non-.json URL, which continues the
        // publish chain.
        new S3UploadHtml(JSActivity.this, contentUpload, mPropertyId, JSActivity.this).execute();

    }


    /**
     * The AdvancedWebView.Listener callbacks are empty; the page events that are handled at all go
     * through mWebViewClient.
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    /**
     * Completion callback of a task started with this activity as listener. For multires it builds
     * and uploads the tiled page; otherwise it starts S3UploadFloor, whose completion arrives in
     * onFloorUploaded.
     */
    @Override
    public void onTaskCompleted(boolean isMultiRes) {
       if (isMultiRes) {
            try {
                calculationMultiRes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            new S3UploadFloor(JSActivity.this, mPropertyId, mRealm, JSActivity.this, isMultiRes).execute();
        }
    }

    /**
     * Deletes any previous page and writes content to cacheDir/<propertyId>/tour/a.html with
     * FileWriter, in the platform default charset. A write failure is printed and the File is
     * still returned; null comes back only if building the path throws.
     */
    private File GenerateHTMLFile(String content) {


        try {
            File f = new File(getCacheDir() + "/" + mPropertyId, "tour");
            f.mkdirs();
            File file = new File(f.getAbsoluteFile(), "a.html");

            try {

                if (file.exists()) {
                    file.delete();
                }

                FileWriter fw = new FileWriter(file);
                fw.append(content);
                fw.flush();
                fw.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same as GenerateHTMLFile but under the optimized/tour folder, so the multires page and the
     * equirectangular page are separate files.
     */
    private File GenerateMultiResHTMLFile(String content) {


        try {
            File f = new File(getCacheDir() + "/" + mPropertyId + "/optimized", "tour");
            f.mkdirs();
            File file = new File(f.getAbsoluteFile(), "a.html");

            try {

                if (file.exists()) {
                    file.delete();
                }

                FileWriter fw = new FileWriter(file);
                fw.append(content);
                fw.flush();
                fw.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Receives both the page upload and, later, the JSON upload of the equirectangular chain, told
     * apart by the ".json" suffix. TourURL must be set on the first call, because the second call
     * only reads it for the dialog.
     */
    @Override
    public void onFileUpload(String url) {

        if (!url.endsWith(".json")) {
            TourURL = url;
            // A fresh copy is read here, shadowing the field, so an image URL stored by an earlier
            // onPropertyUploaded is seen.
            PropertyBean mBean = RealmController.getInstance().getProperty(mPropertyId);
            // An image already online (an https URL) is not uploaded again; the chain skips
            // straight to loading the tour list.
            if (!mBean.getmImage().startsWith("https://")) {
                new S3UploadPropertyImage(JSActivity.this, mBean.getmImage(), mPropertyId, JSActivity.this).execute();
            } else {
                new LoadTours(JSActivity.this, JSActivity.this).execute();

            }
        } else {
            // Ends the chain. The dialog offers the stored page URL, not the JSON URL just
            // received.
            showDialog(JSActivity.this, TourURL);
        }
    }

    /**
     * Serialises the whole property (floors, points, lines and tour beans) and merges it into the
     * downloaded tour list. Any exception stops the chain with a message instead of the copy dialog.
     */
    public void createJSON(JSONArray jsonArray) {

        // Reads the property anew, shadowing the field.
        PropertyBean mBean = RealmController.getInstance().getProperty(mPropertyId);
        try {
            JSONObject mProsertyObject = new JSONObject();
            mProsertyObject.put("mPropertyId", mBean.getmPropertyId());
            mProsertyObject.put("mName", mBean.getmName());
            mProsertyObject.put("mAddress", mBean.getmAddress());
            mProsertyObject.put("mlatitude", mBean.getMlatitude());
            mProsertyObject.put("mlongitude", mBean.getMlongitude());
            mProsertyObject.put("mImage", mBean.getmImage());
            mProsertyObject.put("isPaid", mBean.isPaid());
            List<FloorBean> mList = RealmController.getInstance().getFloorByProp(mBean.getmPropertyId());
            JSONArray mArrayFloor = new JSONArray();
            for (FloorBean floorBean : mList) {
                JSONObject mFloorObject = new JSONObject();
                mFloorObject.put("mId", floorBean.getmId());
                mFloorObject.put("mName", floorBean.getmName());
                mFloorObject.put("mPropertyId", floorBean.getmPropertyId());
                mFloorObject.put("mFloorImage", floorBean.getmOnlineImage());
                mFloorObject.put("order", floorBean.getOrder());

                JSONArray mArrayPoints = new JSONArray();
                for (PointsBean bean : floorBean.getmListPoint()) {
                    JSONObject mObjectPoint = new JSONObject();
                    mObjectPoint.put("mPointId", bean.getmPointId());
                    mObjectPoint.put("mFloorId", bean.getmFloorId());
                    mObjectPoint.put("mPropertyId", bean.getmPropertyId());
                    mObjectPoint.put("x", bean.getX());
                    mObjectPoint.put("y", bean.getY());
                    mObjectPoint.put("mOrderNumber", bean.getmOrderNumber());
                    // mImageURL comes from this point's tour bean rather than from the point
                    // itself. A point with no tour bean throws here, which ends in the failure
                    // toast.
                    VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(bean.getmPointId());
                    mObjectPoint.put("mImageURL", tourBean.getmImageURL());
                    mObjectPoint.put("mImageName", bean.getmImageName());
                    mObjectPoint.put("mImageType", bean.getmImageType());
                    mObjectPoint.put("mImageColor", bean.getmImageColor());
                    mObjectPoint.put("mIsSelected", bean.ismIsSelected());
                    mObjectPoint.put("mIsStrair", bean.ismIsStrair());
                    mObjectPoint.put("mStrairPointId", bean.getmStrairPointId());
                    mObjectPoint.put("mConnectedFloorId", bean.getmConnectedFloorId());
                    mObjectPoint.put("isMultires", bean.isMultires());
                    mArrayPoints.put(mObjectPoint);
                }
                mFloorObject.put("Points", mArrayPoints);

                JSONArray mArrayLines = new JSONArray();
                for (LineBeans bean : floorBean.getmListLines()) {
                    JSONObject mObjectLine = new JSONObject();
                    mObjectLine.put("mLineId", bean.getmLineId());
                    mObjectLine.put("mPropertyId", bean.getmPropertyId());
                    mObjectLine.put("mFloorId", bean.getmFloorId());
                    mObjectLine.put("startX", bean.getStartX());
                    mObjectLine.put("startY", bean.getStartY());
                    mObjectLine.put("endX", bean.getEndX());
                    mObjectLine.put("endY", bean.getEndY());
                    mObjectLine.put("toOrder", bean.getToOrder());
                    mObjectLine.put("fromOrder", bean.getFromOrder());
                    mObjectLine.put("mLineColor", bean.getmLineColor());
                    mObjectLine.put("mFirstPointId", bean.getmFirstPointId());
                    mObjectLine.put("mSecondPointId", bean.getmSecondPointId());
                    mArrayLines.put(mObjectLine);
                }
                mFloorObject.put("Lines", mArrayLines);

                // Tour beans are exported with their stored geometry and rotate count, as the last
                // render left them.
                List<VirtualTourBean> mListTour = RealmController.getInstance().getvirtualPointsByFloor(mPropertyId, floorBean.getmId());
                JSONArray mArrayVirtualtour = new JSONArray();
                for (VirtualTourBean bean : mListTour) {
                    JSONObject mObjectLine = new JSONObject();
                    mObjectLine.put("mPointId", bean.getmPointId());
                    mObjectLine.put("mPropertyId", bean.getmPropertyId());
                    mObjectLine.put("x", bean.getX());
                    mObjectLine.put("y", bean.getY());
                    mObjectLine.put("OffsetX", bean.getOffsetX());
                    mObjectLine.put("OffsetY", bean.getOffsetY());
                    mObjectLine.put("Pitch", bean.getPitch());
                    mObjectLine.put("PitchRadians", bean.getPitchRadians());
                    mObjectLine.put("Distance", bean.getDistance());
                    mObjectLine.put("Angle", bean.getAngle());
                    mObjectLine.put("Yaw", bean.getYaw());
                    mObjectLine.put("YawRadians", bean.getYawRadians());
                    mObjectLine.put("mImageURL", bean.getmImageURL());
                    mObjectLine.put("mImageName", bean.getmImageName());
                    mObjectLine.put("Status", bean.getStatus());
                    mObjectLine.put("mRotateCount", bean.getmRotateCount());
                    mObjectLine.put("mIsStrair", bean.ismIsStrair());
                    mObjectLine.put("mStrairPointId", bean.getmStrairPointId());
                    mObjectLine.put("mFloorId", bean.getmFloorId());
                    mObjectLine.put("isMultires", bean.isMultires());
                    mArrayVirtualtour.put(mObjectLine);
                }
                mFloorObject.put("VirtualTour", mArrayVirtualtour);
                mArrayFloor.put(mFloorObject);
            }
            mProsertyObject.put("Floor", mArrayFloor);

            // Replaces the earlier entry for this property: the first object with a matching
            // mPropertyId is removed and the new one is appended. Republishing B in [A, B, C]
            // therefore gives [A, C, B]. An entry without mPropertyId makes getString throw, which
            // aborts publishing with the toast.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String id = object.getString("mPropertyId");
                if (mPropertyId.equals(id)) {
                    jsonArray.remove(i);
                    break;
                }
            }
            jsonArray.put(mProsertyObject);

            // The list is written to cacheDir/<propertyId>/tour/tour.json before upload. Its
            // completion comes back to onFileUpload with a .json URL.
            File file = GenerateTourFile(jsonArray.toString());

            new S3UploadJSON(JSActivity.this, file, mPropertyId, this).execute();

        } catch (Exception e) {
            Toast.makeText(JSActivity.this, "Publishing failed, please try again", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Multires counterpart of createJSON. It builds the same property object, merges it the same
     * way and writes the same tour.json file, then uploads it with S3MultiResUploadJSON, with this
     * activity as listener.
     */
    public void createMultiResJSON(JSONArray jsonArray) {

        PropertyBean mBean = RealmController.getInstance().getProperty(mPropertyId);
        try {
            JSONObject mProsertyObject = new JSONObject();
            mProsertyObject.put("mPropertyId", mBean.getmPropertyId());
            mProsertyObject.put("mName", mBean.getmName());
            mProsertyObject.put("mAddress", mBean.getmAddress());
            mProsertyObject.put("mlatitude", mBean.getMlatitude());
            mProsertyObject.put("mlongitude", mBean.getMlongitude());
            mProsertyObject.put("mImage", mBean.getmImage());
            mProsertyObject.put("isPaid", mBean.isPaid());
            List<FloorBean> mList = RealmController.getInstance().getFloorByProp(mBean.getmPropertyId());
            JSONArray mArrayFloor = new JSONArray();
            for (FloorBean floorBean : mList) {
                JSONObject mFloorObject = new JSONObject();
                mFloorObject.put("mId", floorBean.getmId());
                mFloorObject.put("mName", floorBean.getmName());
                mFloorObject.put("mPropertyId", floorBean.getmPropertyId());
                mFloorObject.put("mFloorImage", floorBean.getmOnlineImage());
                mFloorObject.put("order", floorBean.getOrder());

                JSONArray mArrayPoints = new JSONArray();
                for (PointsBean bean : floorBean.getmListPoint()) {
                    JSONObject mObjectPoint = new JSONObject();
                    mObjectPoint.put("mPointId", bean.getmPointId());
                    mObjectPoint.put("mFloorId", bean.getmFloorId());
                    mObjectPoint.put("mPropertyId", bean.getmPropertyId());
                    mObjectPoint.put("x", bean.getX());
                    mObjectPoint.put("y", bean.getY());
                    mObjectPoint.put("mOrderNumber", bean.getmOrderNumber());
                    VirtualTourBean tourBean = RealmController.getInstance().checkVirtualTourexist(bean.getmPointId());
                    mObjectPoint.put("mImageURL", tourBean.getmImageURL());
                    mObjectPoint.put("mImageName", bean.getmImageName());
                    mObjectPoint.put("mImageType", bean.getmImageType());
                    mObjectPoint.put("mImageColor", bean.getmImageColor());
                    mObjectPoint.put("mIsSelected", bean.ismIsSelected());
                    mObjectPoint.put("mIsStrair", bean.ismIsStrair());
                    mObjectPoint.put("mStrairPointId", bean.getmStrairPointId());
                    mObjectPoint.put("mConnectedFloorId", bean.getmConnectedFloorId());
                    mObjectPoint.put("isMultires", bean.isMultires());
                    mArrayPoints.put(mObjectPoint);
                }
                mFloorObject.put("Points", mArrayPoints);

                JSONArray mArrayLines = new JSONArray();
                for (LineBeans bean : floorBean.getmListLines()) {
                    JSONObject mObjectLine = new JSONObject();
                    mObjectLine.put("mLineId", bean.getmLineId());
                    mObjectLine.put("mPropertyId", bean.getmPropertyId());
                    mObjectLine.put("mFloorId", bean.getmFloorId());
                    mObjectLine.put("startX", bean.getStartX());
                    mObjectLine.put("startY", bean.getStartY());
                    mObjectLine.put("endX", bean.getEndX());
                    mObjectLine.put("endY", bean.getEndY());
                    mObjectLine.put("toOrder", bean.getToOrder());
                    mObjectLine.put("fromOrder", bean.getFromOrder());
                    mObjectLine.put("mLineColor", bean.getmLineColor());
                    mObjectLine.put("mFirstPointId", bean.getmFirstPointId());
                    mObjectLine.put("mSecondPointId", bean.getmSecondPointId());
                    mArrayLines.put(mObjectLine);
                }
                mFloorObject.put("Lines", mArrayLines);

                List<VirtualTourBean> mListTour = RealmController.getInstance().getvirtualPointsByFloor(mPropertyId, floorBean.getmId());
                JSONArray mArrayVirtualtour = new JSONArray();
                for (VirtualTourBean bean : mListTour) {
                    JSONObject mObjectLine = new JSONObject();
                    mObjectLine.put("mPointId", bean.getmPointId());
                    mObjectLine.put("mPropertyId", bean.getmPropertyId());
                    mObjectLine.put("x", bean.getX());
                    mObjectLine.put("y", bean.getY());
                    mObjectLine.put("OffsetX", bean.getOffsetX());
                    mObjectLine.put("OffsetY", bean.getOffsetY());
                    mObjectLine.put("Pitch", bean.getPitch());
                    mObjectLine.put("PitchRadians", bean.getPitchRadians());
                    mObjectLine.put("Distance", bean.getDistance());
                    mObjectLine.put("Angle", bean.getAngle());
                    mObjectLine.put("Yaw", bean.getYaw());
                    mObjectLine.put("YawRadians", bean.getYawRadians());
                    mObjectLine.put("mImageURL", bean.getmImageURL());
                    mObjectLine.put("mImageName", bean.getmImageName());
                    mObjectLine.put("Status", bean.getStatus());
                    mObjectLine.put("mRotateCount", bean.getmRotateCount());
                    mObjectLine.put("mIsStrair", bean.ismIsStrair());
                    mObjectLine.put("mStrairPointId", bean.getmStrairPointId());
                    mObjectLine.put("mFloorId", bean.getmFloorId());
                    mObjectLine.put("isMultires", bean.isMultires());
                    mArrayVirtualtour.put(mObjectLine);
                }
                mFloorObject.put("VirtualTour", mArrayVirtualtour);
                mArrayFloor.put(mFloorObject);
            }
            mProsertyObject.put("Floor", mArrayFloor);

            // Same merge rule as createJSON: the first matching entry is removed and the fresh one
            // goes to the end.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String id = object.getString("mPropertyId");
                if (mPropertyId.equals(id)) {
                    jsonArray.remove(i);
                    break;
                }
            }
            jsonArray.put(mProsertyObject);

            File file = GenerateTourFile(jsonArray.toString());

            new S3MultiResUploadJSON(JSActivity.this, file, mPropertyId, this).execute();

        } catch (Exception e) {
            Toast.makeText(JSActivity.this, "Publishing failed, please try again", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Stores the uploaded image URL on the property, so the https check in onFileUpload skips that
     * upload on the next publish, then fetches the tour list.
     */
    @Override
    public void onPropertyUploaded(String URL) {
        PropertyBean bean = RealmController.getInstance().getProperty(mPropertyId);
        mRealm.beginTransaction();
        bean.setmImage(URL);
        mRealm.commitTransaction();

        new LoadTours(JSActivity.this, JSActivity.this).execute();

    }

    /**
     * Only the equirectangular case continues, with calculationforUpload; for multires nothing
     * further is started here.
     */
    @Override
    public void onFloorUploaded(boolean isMultires) {
       if (!isMultires) {
            try {
                calculationforUpload();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * An existing file gets up to three delete attempts: directly, by canonical path, then through
     * Context.deleteFile with the bare name, which acts on the app's private files directory.
     * FileWriter then truncates the file in any case.
     */
    private File GenerateTourFile(String content) {


        try {
            File f = new File(getCacheDir() + "/" + mPropertyId, "tour");
            f.mkdirs();
            File file = new File(f.getAbsoluteFile(), "tour.json");

            try {

                if (file.exists()) {
                    file.delete();
                    if (file.exists()) {
                        file.getCanonicalFile().delete();
                        if (file.exists()) {
                            getApplicationContext().deleteFile(file.getName());
                        }
                    }
                }

                FileWriter fw = new FileWriter(file);
                fw.append(content);
                fw.flush();
                fw.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Chrome client with empty hooks; onReceivedTitle only defers to the default behaviour.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

        }
    };

    /**
     * Routes every resource request through assetLoader. URLs on its host under "/file/" are
     * answered from cacheDir/<propertyId>; any other URL gets null, and the WebView fetches it
     * from the network as usual.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("Info", "BaseWebActivity onPageStarted");
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            return assetLoader.shouldInterceptRequest(request.getUrl());
        }

    };

    /**
     * Receives the downloaded tour list as text. An empty string starts a new list; anything else
     * must parse as a JSON array, and a parse error shows the failure toast.
     */
    @Override
    public void onTourDownload(String URL) {

        try {

            if (URL.equals("")) {
                createJSON(new JSONArray());
            } else {
                createJSON(new JSONArray(URL));
            }

        } catch (Exception e) {
            Toast.makeText(JSActivity.this, "Publishing failed, please try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resumes publishing after SubScriptionActivity returns RESULT_OK for request 145. It repeats
     * the click handlers' branches without the paid check and picks the chain from the isMultiRes
     * extra, which defaults to false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 145 && resultCode == Activity.RESULT_OK) {

            publish_tv.setText("Download");

            Boolean extra = data.getBooleanExtra("isMultiRes", false);
            if (extra) {

                VirtualTourBean tourBean = RealmController.getInstance().getImageNotMultires(mPropertyId);
                if (tourBean != null) {
                    File folder = new File(getCacheDir() + "/" + mPropertyId + "/" + tourBean.getmPointId());

                    deleteFiles(folder.getAbsolutePath());
                    int totalImages = RealmController.getInstance().getPendingMultiresImages(mPropertyId).intValue();
                    new MultiResImageLoader(JSActivity.this, mRealm, mBean.getmPropertyId(),
                            tourBean.getmImageURL(), tourBean.getmPointId(), JSActivity.this, totalImages).execute();

                } else {
                    if (cd.isConnectingToInternet()) {
                        new MultiResImageS3Uploader(JSActivity.this, mPropertyId, mRealm, JSActivity.this).execute();
                    } else {
                        Toast.makeText(JSActivity.this,
                                "Please check you internet connectivity and try again"
                                , Toast.LENGTH_SHORT).show();
                    }
                }

            } else {

                if (RealmController.getInstance().getOfflineImages(mPropertyId) != null) {

                    new SingleImageS3Uploader(JSActivity.this, mPropertyId, mRealm, JSActivity.this).execute();

                } else {

                    new S3UploadFloor(JSActivity.this, mPropertyId, mRealm, JSActivity.this, false).execute();

                }
            }

        }
    }

    /**
     * Final dialog of both chains, which back presses and outside taps cannot dismiss. Copy puts
     * url on the clipboard under the label "tour", the iframe option switches to showDialogiFrame,
     * and cancel closes the dialog.
     */
    public void showDialog(Activity activity, String url) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.dialog_copy_option);


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // The window's current attributes are copied before the width and height change, so the
        // other attributes stay as the dialog set them.
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);


        TextView Copy_url_tv = dialog.findViewById(R.id.copy_url_tv);
        TextView Copy_iFrame_tv = dialog.findViewById(R.id.copy_iFrame_tv);
        Copy_url_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager myClipboard;
                myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData myClip;
                myClip = ClipData.newPlainText("tour", url);
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(activity, "URL copy to clipboard", Toast.LENGTH_LONG).show();
                dialog.cancel();
            }
        });

        Copy_iFrame_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();

                showDialogiFrame(activity, url);

            }
        });

        CardView cancel_cv = dialog.findViewById(R.id.cancel_cv);

        cancel_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });


        dialog.show();
    }

    /**
     * Asks for a frame width and height, then copies an iframe snippet. The card with id cancel_cv
     * acts as the confirm button here, and it refuses to copy until both fields are non-empty.
     */
    public void showDialogiFrame(Activity activity, String url) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.dialog_copy_iframe);


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);


        EditText height_et = dialog.findViewById(R.id.height_et);
        TextView width_et = dialog.findViewById(R.id.width_et);


        CardView cancel_cv = dialog.findViewById(R.id.cancel_cv);

        cancel_cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (height_et.getText().toString().equals("")) {
                    Toast.makeText(activity, "Height must be entered.", Toast.LENGTH_LONG).show();

                } else {

                    if (width_et.getText().toString().equals("")) {
                        Toast.makeText(activity, "Width must be entered.", Toast.LENGTH_LONG).show();
                    } else {


                        // Values are inserted as typed. With url U, width 600 and height 400 the
                        // snippet is <iframe src="U" width="600" height="400"> with the fallback
                        // paragraph inside.
                        String iFrame = "<iframe src=\"" + url + "\" width=\"" + width_et.getText().toString() + "\" height=\"" + height_et.getText().toString() + "\">\n" +
                                "<p>Your browser does not support iframes.</p>\n" +
                                "</iframe>";


                        ClipboardManager myClipboard;
                        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData myClip;
                        myClip = ClipData.newPlainText("tour", iFrame);
                        myClipboard.setPrimaryClip(myClip);
                        Toast.makeText(activity, "iFrame copy to clipboard", Toast.LENGTH_LONG).show();
                        dialog.cancel();
                    }
                }

            }
        });

        dialog.show();
    }


    /**
     * After image conversion the tiles are uploaded if ConnectionDetector reports a connection.
     * Otherwise a toast is shown and nothing is retried here.
     */
    @Override
    public void onImageConversionCompleted() {
        if (cd.isConnectingToInternet()) {
            new MultiResImageS3Uploader(JSActivity.this, mPropertyId, mRealm, JSActivity.this).execute();
        } else {
            Toast.makeText(JSActivity.this,
                    "Please check you internet connectivity and try again"
                    , Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Multires counterpart of onFileUpload. A non-.json URL is the page, and a .json URL ends the
     * chain with the copy dialog.
     */
    @Override
    public void onMultiResFileUpload(String URL) {
        if (!URL.endsWith(".json")) {
            // Kept separate from TourURL, so each chain shows its own page URL.
            TourURLMultiRes = URL;
            PropertyBean mBean = RealmController.getInstance().getProperty(mPropertyId);
            if (!mBean.getmImage().startsWith("https://")) {
                new S3MultiResUploadPropertyImage(JSActivity.this, mBean.getmImage(), mPropertyId, JSActivity.this).execute();
            } else {
                new MultiResLoadTours(JSActivity.this, JSActivity.this).execute();

            }
        } else {
            showDialog(JSActivity.this, TourURLMultiRes);
        }

    }

    /**
     * Multires counterpart of onTourDownload; errors are also logged before the toast.
     */
    @Override
    public void onMultiResTourDownload(String URL) {
        try {

            if (URL.equals("")) {
                createMultiResJSON(new JSONArray());
            } else {
                createMultiResJSON(new JSONArray(URL));
            }

        } catch (Exception e) {
            Log.d("error", e.toString());
            Toast.makeText(JSActivity.this, "Publishing failed, please try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the uploaded image URL, then fetches the tour list for the multires merge.
     */
    @Override
    public void onMultiResPropertyUploaded(String URL) {
        PropertyBean bean = RealmController.getInstance().getProperty(mPropertyId);
        mRealm.beginTransaction();
        bean.setmImage(URL);
        mRealm.commitTransaction();

        new MultiResLoadTours(JSActivity.this, JSActivity.this).execute();
    }

    /**
     * Builds and uploads the tiled page. Scenes carry the same order, position, stair and hotspot
     * data as in calculation. Instead of one panorama image, each scene gets a multiRes block
     * whose basePath is the point's folder under "optimized" in the remote store. The page is
     * written under optimized/tour and uploaded straight away; nothing is loaded into the WebView.
     */
    void calculationMultiRes() throws Exception {
        globalorder = 0;

        RealmResults<FloorBean> mListFloor = RealmController.getInstance().getFloorByProp(mPropertyId);
        JSONObject mALLPoint = new JSONObject();

        InputStream is = getAssets().open("a.html");
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        JSONObject ALLFloor = new JSONObject();
        String html = new String(buffer);

        for (int i = 0; i < mListFloor.size(); i++) {
            mCurrentFloor = mListFloor.get(i);

            JSONObject floorData = new JSONObject();

            floorData.put("id", mCurrentFloor.getmId());
            floorData.put("mFloorImage", mCurrentFloor.getmOnlineImage() == null ? "" : mCurrentFloor.getmOnlineImage());

            JSONObject jsonObject = new JSONObject();

            mlistTours = RealmController.getInstance().getvirtualPointsByFloor(mPropertyId, mCurrentFloor.getmId());
            if (!mlistTours.isEmpty()) {
                if (mCurrentPointID == null) {
                    mCurrentPointID = mlistTours.get(0).getmPointId();
                }

                for (int j = 0; j < mlistTours.size(); j++) {

                    VirtualTourBean tourBean = mlistTours.get(j);

                    if (mRealm.isInTransaction()) {
                        mRealm.commitTransaction();
                    }

                    mRealm.beginTransaction();
                    tourBean.setOffsetX(0f);
                    tourBean.setOffsetY(0f);
                    tourBean.setDistance(0f);
                    tourBean.setYaw(0f);
                    tourBean.setYawRadians(0f);
                    tourBean.setPitch(0f);
                    tourBean.setPitchRadians(0f);
                    mRealm.insertOrUpdate(tourBean);
                    mRealm.commitTransaction();
                    JSONObject obj = new JSONObject();
                    obj.put("type", "multires");

                    obj.put("order", Math.round(mlistTours.get(j).getAngle()));
                    obj.put("x", mlistTours.get(j).getX());
                    obj.put("y", mlistTours.get(j).getY());
                    obj.put("autoLoad", true);
                    obj.put("isStairs", mlistTours.get(j).ismIsStrair());
                    obj.put("mImageColor", mlistTours.get(j).getmColor());
                    obj.put("ConnectedFloorId", mlistTours.get(j).getmConnectedFloorId() == null ? "" : mlistTours.get(j).getmConnectedFloorId());

                    JSONObject multiResData = new JSONObject();
                    // A low-resolution preview is embedded inline from the bean's stored base64
                    // image, with line breaks removed so the data URI is valid. A scene with no
                    // stored image (an imported tour) gets none.
                    if (mlistTours.get(j).getmBase64Image() != null) {
                        multiResData.put("equirectangularThumbnail", "data:image/jpeg;base64," +
                                mlistTours.get(j).getmBase64Image().replaceAll("\n", ""));
                    }
                    // Every scene uses the remote basePath, so this relies on the tile upload that
                    // precedes this step. The folder is built from the user id in preferences,
                    // mPropertyId and the point id.
                    multiResData.put("basePath", "https://cdn.panohost.example/" + sharedpreferences.getString("User_id", "test_user") +
                            "/" + mPropertyId + "/optimized/" + mlistTours.get(j).getmPointId());
                    // The path and fallbackPath templates, the extension and the three numeric
                    // settings are fixed and written as they are; their placeholders are not
                    // expanded here.
                    multiResData.put("path", "/%l/%s%y_%x");
                    multiResData.put("fallbackPath", "/fallback/%s");
                    multiResData.put("extension", "jpg");
                    multiResData.put("tileResolution", 512);
                    multiResData.put("maxLevel", 3);
                    multiResData.put("cubeResolution", 2048);
                    obj.put("multiRes", multiResData);

                    obj.put("globalOrder", mlistTours.get(j).getmGlobalOrder());

                    List<LineBeans> mListLines = RealmController.getInstance().getLinkbetweenPoint(mlistTours.get(j).getmPointId(),
                            mlistTours.get(j).getmPropertyId());

                    List<VirtualTourBean> connectedPoints = new ArrayList<>();

                    for (int link = 0; link < mListLines.size(); link++) {
                        String pointID = "";
                        if (mListLines.get(link).getmFirstPointId().equals(mlistTours.get(j).getmPointId())) {
                            pointID = mListLines.get(link).getmSecondPointId();
                        } else if (mListLines.get(link).getmSecondPointId().equals(mlistTours.get(j).getmPointId())) {
                            pointID = mListLines.get(link).getmFirstPointId();
                        }
                        connectedPoints.add(RealmController.getInstance().checkVirtualTourexist(pointID));
                    }
                    float maxDistance = 0f;
                    for (int connectedPointIndex = 0; connectedPointIndex < connectedPoints.size(); connectedPointIndex++) {

                        VirtualTourBean currentLoop = connectedPoints.get(connectedPointIndex);
                        if (mRealm.isInTransaction()) {
                            mRealm.commitTransaction();
                        }
                        mRealm.beginTransaction();
                        currentLoop.setOffsetX(currentLoop.getX() - mlistTours.get(j).getX());
                        currentLoop.setOffsetY(currentLoop.getY() - mlistTours.get(j).getY());

                        float distance = (float) Math.sqrt((currentLoop.getOffsetX() * currentLoop.getOffsetX()) + (currentLoop.getOffsetY() * currentLoop.getOffsetY()));
                        if (maxDistance == 0 || distance >= maxDistance) {
                            maxDistance = distance;
                        }
                        currentLoop.setDistance(distance);
                        mRealm.insertOrUpdate(currentLoop);
                        mRealm.commitTransaction();
                    }
                    for (int connectedPointIndex = 0; connectedPointIndex < connectedPoints.size(); connectedPointIndex++) {

                        VirtualTourBean currentLoop = connectedPoints.get(connectedPointIndex);

                        if (mRealm.isInTransaction()) {
                            mRealm.commitTransaction();
                        }
                        mRealm.beginTransaction();

                        currentLoop.setYawRadians((float) Math.atan2(currentLoop.getOffsetY(), currentLoop.getOffsetX()));
                        currentLoop.setYaw((float) (currentLoop.getYawRadians() * 180 / Math.PI) + 180);
                        currentLoop.setPitch((currentLoop.getDistance() / maxDistance) * 25 - 25);
                        currentLoop.setPitchRadians((float) (currentLoop.getPitch() / 180 * Math.PI));

                        mRealm.insertOrUpdate(currentLoop);
                        mRealm.commitTransaction();
                    }

                    JSONArray connectPointJson = new JSONArray();
                    for (int connectedPointIndex = 0; connectedPointIndex < connectedPoints.size(); connectedPointIndex++) {

                        VirtualTourBean currentLoop = connectedPoints.get(connectedPointIndex);


                        if (currentLoop.ismIsStrair()) {

                            VirtualTourBean mtourBeanStrair = RealmController.getInstance().checkVirtualTourexist(currentLoop.getmStrairPointId());

                            if (mtourBeanStrair != null) {

                                JSONObject obj1 = new JSONObject();
                                obj1.put("pitch", currentLoop.getPitch());
                                obj1.put("yaw", (currentLoop.getYaw() + 180) + mlistTours.get(j).getmRotateCount());
                                obj1.put("type", "scene");
                                obj1.put("text", currentLoop.getmImageName());
                                obj1.put("sceneId", mtourBeanStrair.getmPointId());
                                obj1.put("targetPitch", "same");
                                obj1.put("targetYaw", "same");
                                connectPointJson.put(obj1);

                                if (connectedPointIndex == 0) {
                                    obj.put("pitch", currentLoop.getPitch());
                                    obj.put("yaw", (currentLoop.getYaw() + 180) + mlistTours.get(j).getmRotateCount());
                                }

                            }


                        } else {
                            JSONObject obj1 = new JSONObject();
                            obj1.put("pitch", currentLoop.getPitch());
                            obj1.put("yaw", (currentLoop.getYaw() + 180) + mlistTours.get(j).getmRotateCount());
                            obj1.put("type", "scene");
                            obj1.put("text", currentLoop.getmImageName());
                            obj1.put("sceneId", currentLoop.getmPointId());
                            obj1.put("targetPitch", "same");
                            obj1.put("targetYaw", "same");
                            connectPointJson.put(obj1);
                            if (connectedPointIndex == 0) {
                                obj.put("pitch", currentLoop.getPitch());
                                obj.put("yaw", (currentLoop.getYaw() + 180) + mlistTours.get(j).getmRotateCount());
                            }
                        }

                    }
                    obj.put("hotSpots", connectPointJson);
                    jsonObject.put(mlistTours.get(j).getmPointId(), obj);
                    mALLPoint.put(mlistTours.get(j).getmPointId(), obj);

                }
            }


            floorData.put("scenes", jsonObject);

            ALLFloor.put(mCurrentFloor.getmName(), floorData);

        }

        Log.d("JSON", ALLFloor.toString());
        // String.replace swaps every occurrence of JSON_DATA in the template, as in the other
        // render methods.
        mHtmlMultires = html.replace("JSON_DATA", ALLFloor.toString());

        File file = GenerateMultiResHTMLFile(mHtmlMultires);
        // Its upload result comes back through onMultiResFileUpload.
        new MultiResS3UploadHtml(JSActivity.this, file, mPropertyId, this).execute();

    }
}
