/*
 * Lets the user capture or pick a 360 photo for a property, shows it in a panorama view, and
 * returns its saved file path to the caller. A capture tap either sends a command to the camera
 * over a TCP socket at once or, while unconnected, registers a Wi-Fi receiver that opens the
 * socket once the device joins a matching network. Camera replies, keyed by msg_id, drive a fixed
 * chain of commands that ends in a reply carrying an image path on the camera. One of two
 * background tasks then downloads that path, or three bracketed paths which are merged for HDR.
 * The shared dialog field, isHDR, SessionId and paths carry state between these steps, and the
 * chain relies on them being set in that order.
 */
package com.app.vitualtour.activity.sitemap;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.app.vitualtour.R;
import com.app.vitualtour.adapter.CustomPagerAdapter;
import com.app.vitualtour.hdr.HDRProcessor;
import com.app.vitualtour.hdr.HDRProcessorException;
import com.app.vitualtour.utils.FileUtils;
import com.app.vitualtour.utils.SendData;
import com.app.vitualtour.utils.SendDataCam;
import com.app.vitualtour.view.GifSizeFilter;
import com.app.vitualtour.view.WrapContentHeightViewPager;
import com.chtj.socket.BaseTcpSocket;
import com.chtj.socket.ISocketListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Reads the "propertId" and "photoType" extras from its intent, and finishes with RESULT_OK and a
 * "result_File" extra holding the local path of the last image obtained.
 */
public class PhotoCaptureActivity extends AppCompatActivity {

    TextView mBackTv;
    CardView mTakePhotoCV;
    CardView mHDRPhotoCv;
    String mPropertyId;
    private TextView mTitleTv;
    private TextView mInstructionTv;

    CardView mSavePhotoCv;
    CardView mGalleryCv;
    /**
     * Picks the title text and the instruction line in onCreate; it stays empty when no photoType
     * extra is given.
     */
    String mPhotoType = "";
    VrPanoramaView.Options option;
    VrPanoramaView mPreviewIv;
    /**
     * Name of the preferences file that holds both the prompt choice and the CAMERA_IP camera
     * address.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Stores whether the Wi-Fi prompt dialog should be replaced by a toast; false or absent means
     * the dialog is shown.
     */
    public static final String ISPROMPT = "isPrompt";
    /**
     * Indexed by photo type in onCreate: Outside 0, Room 1, Stairs 2, Window 3, Door 4.
     */
    String[] instruction = {"Place the 360 camera in the desired outside location move out of sight.", "Place the 360 camera in the middle of the room move out of sight", "Place the 360 camera at the  stairs move out of sight", "Place the 360 camera in the window move out of sight", "Place the 360 camera in the door way move out of sight"};
    //Camera
    BaseTcpSocket baseTcpSocket;
    /**
     * Stays 0 until the reply to message 257 arrives; from then on it is sent as the token of
     * every later command.
     */
    int SessionId = 0;
    /**
     * Shared progress dialog, replaced by a new ProgressDialog at several steps. Several reply
     * handlers only send the next command while it is showing, so it also gates the chain.
     */
    private ProgressDialog dialog;
    /**
     * Null while no receiver is registered; the capture taps register one only if this is null,
     * and onStop resets it.
     */
    BroadcastReceiver broadcastReceiver;
    public static final String TAG = "Halden";
    SharedPreferences sharedpreferences;

    HDRProcessor mHDRProcess;
    /**
     * Camera paths of the bracketed images, filled from HDR 8193 replies in arrival order and
     * cleared by each capture tap.
     */
    private ArrayList<String> mlistBracketingImage = new ArrayList<>();
    /**
     * Set by whichever capture button was tapped last; the 4872, 4918 and 8193 handlers branch on
     * it.
     */
    boolean isHDR = false;
    private static final int REQUEST_CODE_CHOOSE = 25;
    /**
     * Local path of the last image downloaded, merged or chosen from the gallery; while null the
     * save card does nothing.
     */
    String paths;
    IndicatorSeekBar seekBar;
    /**
     * Sent as the param of command 4918; it starts as "1" until the seek bar moves.
     */
    String bracketingValue = "1";
    /**
     * Updated only by the socket callbacks; the capture taps use it to decide between sending a
     * command and waiting for Wi-Fi.
     */
    boolean isConnected = false;

    /**
     * Shows a modal prompt with a pager of help pages. Because it is not cancelable, only the Go
     * button closes it; that button saves the checkbox state under ISPROMPT and opens the system
     * Wi-Fi settings.
     */
    public void showDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.addon_dialog);

        RelativeLayout parentRl = dialog.findViewById(R.id.parent_rl);
        WrapContentHeightViewPager viewPager = dialog.findViewById(R.id.addonsviewpager);
        viewPager.setAdapter(new CustomPagerAdapter());
        // Makes the parent layout wrap its content so the dialog is sized by the pager.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parentRl.setLayoutParams(params);

        final CheckBox promptChk = dialog.findViewById(R.id.isPromptChk);
        Button dialogButton = dialog.findViewById(R.id.go_btn);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(ISPROMPT, promptChk.isChecked());
                // commit writes synchronously, so the choice is stored before the settings screen
                // takes over.
                editor.commit();
                dialog.cancel();
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_capture);

        seekBar = findViewById(R.id.seekbar_brack);

        // Six labels are given, one per tick of the seek bar.
        seekBar.customTickTexts(new String[]{"± 0.5", "± 1", "± 1.5", "± 2", "± 2.5", "± 3"});

        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                Log.i(TAG, String.valueOf(seekParams.seekBar));
                // Progress 1 to 6 maps to the strings "1" to "6"; any other progress value, for
                // example 0, keeps the previous bracketingValue.
                if (seekParams.progress == 1) {
                    bracketingValue = "1";

                } else if (seekParams.progress == 2) {
                    bracketingValue = "2";

                } else if (seekParams.progress == 3) {
                    bracketingValue = "3";
                } else if (seekParams.progress == 4) {
                    bracketingValue = "4";
                } else if (seekParams.progress == 5) {
                    bracketingValue = "5";
                } else if (seekParams.progress == 6) {
                    bracketingValue = "6";
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }

        });

        // Created once here and reused by every bracketing merge.
        mHDRProcess = new HDRProcessor(this, true);

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Passed to FileUtils each time an image is saved or copied, so all saved files are keyed
        // by this property.
        mPropertyId = getIntent().getStringExtra("propertId");

        mBackTv = findViewById(R.id.back_tv);
        mBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The camera address comes from the CAMERA_IP preference, falling back to the fixed
        // default; the download URLs below repeat the same lookup.
        baseTcpSocket = new BaseTcpSocket(sharedpreferences.getString("CAMERA_IP", "192.168.42.1"), 7878, 30000);
        baseTcpSocket.setSocketListener(new ISocketListener() {

            // Parses each reply as JSON and branches on msg_id. The usual order is 257, then 4611,
            // 4872, and 4918 (HDR) or 4864, and finally 8193 carrying a file path. Each handler
            // sends the command whose reply triggers the next handler.
            @Override
            public void recv(byte[] bytes, int len, int alc) {
                Log.d(TAG, "read content successful");
                try {
                    JSONObject jsonObject = new JSONObject(new String(bytes));
                    if (jsonObject.getInt("msg_id") == 257) {
                        // The session number in param becomes the token for every later command.
                        SessionId = jsonObject.getInt("param");
                        SendDataCam sendDataCam = new SendDataCam();
                        sendDataCam.setMsg_id(4611);
                        sendDataCam.setToken(SessionId);
                        sendDataCam.setParam("1");
                        String data = sendDataCam.objectToJson(sendDataCam);
                        // Answering 257 with 4611 and param "1" leads to the 4611 branch below,
                        // which sends 4872 with param "2".
                        baseTcpSocket.send(data.getBytes());

                    } else if (jsonObject.getInt("msg_id") == 4611) {
                        SendDataCam sendDataCam = new SendDataCam();
                        sendDataCam.setMsg_id(4872);
                        sendDataCam.setToken(SessionId);
                        sendDataCam.setParam("2");
                        String data = sendDataCam.objectToJson(sendDataCam);
                        baseTcpSocket.send(data.getBytes());

                    } else if (jsonObject.getInt("msg_id") == 4872) {

                        // This step runs on the UI thread because it reads the dialog. The next
                        // command goes out only while a dialog is showing, normally the
                        // "Connecting to Camera.." one from the receiver; otherwise nothing is
                        // sent and the chain stops here.
                        if (isHDR) {

                            PhotoCaptureActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();

                                        SendDataCam sendData = new SendDataCam();

                                        sendData.setMsg_id(4918);
                                        sendData.setToken(SessionId);
                                        sendData.setParam(bracketingValue);
                                        String data = sendData.objectToJson(sendData);
                                        baseTcpSocket.send(data.getBytes());
                                    }
                                }
                            });
                        } else {
                            PhotoCaptureActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();

                                        SendData sendData = new SendData();

                                        sendData.setMsg_id(4864);
                                        sendData.setToken(SessionId);
                                        String data = sendData.objectToJson(sendData);
                                        baseTcpSocket.send(data.getBytes());
                                    }
                                }
                            });
                        }

                    } else if (jsonObject.getInt("msg_id") == 4918) {

                        // In HDR mode the 4918 reply is answered with 5029 and a capture dialog
                        // opens; the bracketed paths then arrive as separate 8193 replies.
                        // Otherwise 4864 is sent, provided a dialog is still showing.
                        if (isHDR) {
                            SendDataCam camData = new SendDataCam();

                            camData.setMsg_id(5029);
                            camData.setToken(SessionId);
                            String data = camData.objectToJson(camData);
                            baseTcpSocket.send(data.getBytes());

                            PhotoCaptureActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    dialog = new ProgressDialog(PhotoCaptureActivity.this);
                                    dialog.setMessage("Capturing Image..");
                                    dialog.show();
                                }
                            });
                        } else {
                            PhotoCaptureActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();

                                        SendData sendData = new SendData();

                                        sendData.setMsg_id(4864);
                                        sendData.setToken(SessionId);
                                        String data = sendData.objectToJson(sendData);
                                        baseTcpSocket.send(data.getBytes());
                                    }
                                }
                            });
                        }

                    } else if (jsonObject.getInt("msg_id") == 5029) {

                        // This reply is only logged; the HDR flow continues with the 8193 replies.
                        Log.d("response", jsonObject.toString());

                    } else if (jsonObject.getInt("msg_id") == 8193) {
                        Log.d("Bracketing", jsonObject.toString());
                        if (isHDR) {
                            // Only the third path starts the download, because the size is tested
                            // for exactly 3. Later paths make the list longer without another
                            // download until a capture tap clears it.
                            mlistBracketingImage.add(jsonObject.getString("param"));
                            Log.d("images size", String.valueOf(mlistBracketingImage.size()));
                            if (mlistBracketingImage.size() == 3) {
                                PhotoCaptureActivity.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                });

                                String[] path1 = mlistBracketingImage.get(0).split("\\\\");
                                String requestUrl1 = "http://" + sharedpreferences.getString("CAMERA_IP", "192.168.42.1") + ":50422/" + mlistBracketingImage.get(0).split("\\\\")[2] + "/" + mlistBracketingImage.get(0).split("\\\\")[3];

                                String requestUrl2 = "http://" + sharedpreferences.getString("CAMERA_IP", "192.168.42.1") + ":50422/" + mlistBracketingImage.get(1).split("\\\\")[2] + "/" + mlistBracketingImage.get(1).split("\\\\")[3];
                                String requestUrl3 = "http://" + sharedpreferences.getString("CAMERA_IP", "192.168.42.1") + ":50422/" + mlistBracketingImage.get(2).split("\\\\")[2] + "/" + mlistBracketingImage.get(2).split("\\\\")[3];
                                // The merged file takes its name from the last part of the first
                                // bracketed path.
                                new GetImagesBracketingImages(path1[3]).execute(requestUrl1, requestUrl2, requestUrl3);
                            }

                        } else {
                            Log.d("response", jsonObject.toString());
                            PhotoCaptureActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            });


                            // Same split as the HDR case: the third and fourth parts form the URL,
                            // and the fourth part also names the saved file.
                            String[] path = jsonObject.getString("param").split("\\\\");
                            String requestUrl = "http://" + sharedpreferences.getString("CAMERA_IP", "192.168.42.1") + ":50422/" + path[2] + "/" + path[3];
                            new GetImages(requestUrl, path[3]).execute();
                        }
                    } else if (jsonObject.getInt("msg_id") == 4864) {
                        // Opens the capture dialog; the 8193 reply dismisses it again before the
                        // download starts.
                        PhotoCaptureActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                dialog = new ProgressDialog(PhotoCaptureActivity.this);
                                dialog.setMessage("Capturing Image..");
                                dialog.show();
                            }
                        });

                    } else {
                        // Any other msg_id is ignored.
                        jsonObject.getInt("msg_id");
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    // An unreadable reply ends the chain: the progress dialog closes and the user
                    // is told.
                    PhotoCaptureActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialog.dismiss();
                            Toast.makeText(PhotoCaptureActivity.this, "Camera reply could not be read.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }

            @Override
            public void writeSuccess(byte[] bytes) {
                Log.d(TAG, "write content successful");
            }

            @Override
            public void connSuccess() {
                // The first command carries token 0 because no session exists yet; its 257 reply
                // starts the chain in recv.
                isConnected = true;
                SendData sendData = new SendData();
                sendData.setMsg_id(257);
                sendData.setToken(0);
                String data = sendData.objectToJson(sendData);
                baseTcpSocket.send(data.getBytes());
            }

            @Override
            public void connFaild(Throwable throwable) {
                isConnected = false;
                Log.d(TAG, "The connection is connFaild");
                // The dialog is cancelled and the toast shown only when a dialog is showing at the
                // moment of failure.
                if (dialog.isShowing())
                    PhotoCaptureActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialog.cancel();

                            Toast.makeText(PhotoCaptureActivity.this, "Please Connect device to Camera WIFI.", Toast.LENGTH_SHORT).show();
                        }
                    });


            }

            @Override
            public void connClose() {
                // After a close, the next capture tap waits for the Wi-Fi receiver again instead
                // of sending directly.
                isConnected = false;
                Log.d(TAG, "The connection is disconnect");
            }
        });

        // Without this extra the title reads " 360 Capture" and the instruction text is left as
        // set in the layout.
        if (getIntent().getExtras().getString("photoType") != null) {
            mPhotoType = getIntent().getExtras().getString("photoType");
        }

        mTitleTv = findViewById(R.id.title_tv);
        mTitleTv.setText(mPhotoType + " 360 Capture");

        mInstructionTv = findViewById(R.id.instruction_tv);

        option = new VrPanoramaView.Options();
        // TYPE_MONO makes the viewer treat each bitmap as one panorama rather than a stereo pair.
        option.inputType = VrPanoramaView.Options.TYPE_MONO;

        if (mPhotoType.equals("Outside")) {
            mInstructionTv.setText(instruction[0]);
        } else if (mPhotoType.equals("Room")) {
            mInstructionTv.setText(instruction[1]);
        } else if (mPhotoType.equals("Stairs")) {
            mInstructionTv.setText(instruction[2]);
        } else if (mPhotoType.equals("Window")) {
            mInstructionTv.setText(instruction[3]);
        } else if (mPhotoType.equals("Door")) {
            mInstructionTv.setText(instruction[4]);
        }

        mPreviewIv = findViewById(R.id.preview_iv);

        mSavePhotoCv = findViewById(R.id.add_property_card);
        mSavePhotoCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap before any image has been obtained leaves the screen open and returns
                // nothing.
                if (paths != null) {
                    Intent intent = new Intent();
                    intent.putExtra("result_File", paths);
                    setResult(RESULT_OK, intent);
                    finish();
                }


            }
        });

        mGalleryCv = findViewById(R.id.gallery_cv);
        mGalleryCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the image picker for a single image, with camera capture through the app's
                // file provider. The chosen path comes back in onActivityResult under
                // REQUEST_CODE_CHOOSE.
                Matisse.from(PhotoCaptureActivity.this)
                        .choose(MimeType.ofImage())
                        .countable(false)
                        .capture(true)
                        .captureStrategy(
                                new CaptureStrategy(true, "com.app.vitualtour.fileprovider", "test"))
                        .theme(R.style.Matisse_Dracula)
                        .maxSelectable(1)
                        .addFilter(new GifSizeFilter(320, 320, 5 * Filter.K * Filter.K))
                        .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                        .thumbnailScale(0.85f)
                        .imageEngine(new GlideEngine())
                        .showSingleMediaType(true)
                        .showPreview(false)
                        .forResult(REQUEST_CODE_CHOOSE);

            }
        });

        mTakePhotoCV = findViewById(R.id.take_photo_cv);
        mTakePhotoCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When not connected, this only registers a receiver. The capture happens later
                // through the connection chain once the supplicant reaches COMPLETED on the camera
                // network. A receiver already waiting is kept, so further taps only change isHDR.
                if (!isConnected) {
                    isHDR = false;
                    mlistBracketingImage.clear();
                    if (broadcastReceiver == null) {
                        broadcastReceiver = new WifiBroadcastReceiver();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                        registerReceiver(broadcastReceiver, filter);
                    }
                } else {
                    // When connected, the session is reused and the chain is entered at 4864,
                    // skipping the setup commands; the reply then opens the capture dialog.
                    isHDR = false;
                    mlistBracketingImage.clear();
                    SendData sendData = new SendData();
                    sendData.setMsg_id(4864);
                    sendData.setToken(SessionId);
                    String data = sendData.objectToJson(sendData);
                    baseTcpSocket.send(data.getBytes());
                }

            }
        });

        mHDRPhotoCv = findViewById(R.id.take_hdr_cv);
        mHDRPhotoCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirrors the plain capture, but sets isHDR so that the chain later sends 4918
                // with bracketingValue.
                if (!isConnected) {
                    isHDR = true;
                    mlistBracketingImage.clear();
                    if (broadcastReceiver == null) {
                        broadcastReceiver = new WifiBroadcastReceiver();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                        registerReceiver(broadcastReceiver, filter);
                    }
                } else {
                    // When connected, 4918 goes out directly with the current bracketingValue and
                    // the existing SessionId.
                    isHDR = true;
                    mlistBracketingImage.clear();
                    SendDataCam sendData = new SendDataCam();
                    sendData.setMsg_id(4918);
                    sendData.setToken(SessionId);
                    sendData.setParam(bracketingValue);
                    String data = sendData.objectToJson(sendData);
                    baseTcpSocket.send(data.getBytes());
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // The one waiting receiver is unregistered, and the next capture tap registers a new
            // one. When none is registered, the IllegalArgumentException from unregisterReceiver
            // is caught.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        broadcastReceiver = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera connection and the panorama preview end with the screen.
        baseTcpSocket.close();
        mPreviewIv.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {

            // maxSelectable(1) means the first path is the only one.
            List<String> img = Matisse.obtainPathResult(data);

            File file = new File(img.get(0));

            // The chosen file is copied into the cache under the property id. The preview decodes
            // the copy, and paths now points to it, so the save card returns the copy.
            paths = FileUtils.copyToCacheJPEG(this, mPropertyId, file);
            mPreviewIv.loadImageFromBitmap(BitmapFactory.decodeFile(paths), option);
        }

    }

    /**
     * Downloads one image from the camera, shows it in the preview and saves it so that paths
     * points at the saved file.
     */
    private class GetImages extends AsyncTask<Object, Object, Object> {
        private Bitmap bitmap;
        private String requestUrl;

        private ProgressDialog dialog1;
        private String imageName;

        /**
         * name is passed to saveToSdCard as the file name of the saved image.
         */
        private GetImages(String requestUrl, String name) {
            this.requestUrl = requestUrl;
            this.imageName = name;
        }

        @Override
        protected void onPreExecute() {
            PhotoCaptureActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog1 = new ProgressDialog(PhotoCaptureActivity.this);
                    dialog1.setMessage("Downloading image..please wait");
                    dialog1.show();
                }
            });
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                URL url = new URL(requestUrl);
                URLConnection connection = url.openConnection();
                // Any failure leaves bitmap null, and onPostExecute then reports it instead of
                // previewing and saving.
                this.bitmap = BitmapFactory.decodeStream(connection.getInputStream());
            } catch (Exception e) {
            }
            return null;

        }

        @Override
        protected void onPostExecute(Object bitmap) {

            if (this.bitmap == null) {
                Toast.makeText(PhotoCaptureActivity.this, "Image download failed.", Toast.LENGTH_SHORT).show();
            } else {
                mPreviewIv.loadImageFromBitmap(this.bitmap, option);

                // Replaces any earlier path, so the save card returns this image from now on.
                paths = FileUtils.saveToSdCard(PhotoCaptureActivity.this, mPropertyId, this.bitmap, imageName);
            }

            if (dialog1.isShowing()) {
                dialog1.dismiss();
            }

        }
    }

    /**
     * Takes the three bracketing URLs in order, downloads each into a list at the matching
     * position, then merges them with the HDR processor into one saved image.
     */
    private class GetImagesBracketingImages extends AsyncTask<String, Object, List<Bitmap>> {
        private Bitmap bitmap;

        private ProgressDialog dialog1;
        private String imageName;

        private GetImagesBracketingImages(String name) {
            this.imageName = name;
        }

        @Override
        protected void onPreExecute() {
            PhotoCaptureActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog1 = new ProgressDialog(PhotoCaptureActivity.this);
                    dialog1.setMessage("Downloading image..please wait");
                    dialog1.show();
                }
            });
        }

        @Override
        protected List<Bitmap> doInBackground(String... strings) {
            List<Bitmap> bitmaps = new ArrayList<>();
            // The URLs are handled one after another on the background thread, in the order
            // execute received them.
            for (String requestUrl : strings) {
                try {
                    URL url = new URL(requestUrl);
                    URLConnection connection = url.openConnection();
                    this.bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    // A URL that fails to decode adds null, and one that fails to download adds
                    // null below, so the list always holds three entries in order.
                    bitmaps.add(this.bitmap);

                } catch (Exception e) {
                    bitmaps.add(null);
                }
            }
            return bitmaps;

        }

        @Override
        protected void onPostExecute(List<Bitmap> bitmaps) {
            // The result size is taken from this.bitmap, the last image. When an image is missing
            // there is no result bitmap, and processHDR refuses the set before using it.
            Bitmap resultBitmap = bitmaps.contains(null) ? null : Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            try {
                // Only a merged result is previewed and saved. If processHDR throws, the user is
                // told and the earlier photo stays.
                mHDRProcess.processHDR(bitmaps, false, resultBitmap, true, null, 0.5f, 4, true,
                        HDRProcessor.TonemappingAlgorithm.TONEMAPALGORITHM_REINHARD, HDRProcessor.DROTonemappingAlgorithm.DROALGORITHM_NONE);
                Log.d("HDR DONE", "HDR DONE");

                mPreviewIv.loadImageFromBitmap(resultBitmap, option);

                paths = FileUtils.saveToSdCard(PhotoCaptureActivity.this, mPropertyId, resultBitmap, imageName);
            } catch (HDRProcessorException e) {
                e.printStackTrace();
                Toast.makeText(PhotoCaptureActivity.this, "HDR capture failed.", Toast.LENGTH_SHORT).show();
            }

            if (dialog1.isShowing()) {
                dialog1.dismiss();
            }

        }
    }

    public class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // Only a COMPLETED state connects, and only when the network name matches. Each
                // such event while the receiver is registered starts a new connect, whose success
                // sends 257.
                if (SupplicantState.isValidState(state) && state == SupplicantState.COMPLETED) {

                    // The progress dialog is opened before connecting, because the 4872 handler
                    // only continues while a dialog is showing.
                    if (checkConnectedToDesiredWifi()) {
                        PhotoCaptureActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                dialog = new ProgressDialog(PhotoCaptureActivity.this);
                                dialog.setMessage("Connecting to Camera..");
                                dialog.show();
                            }
                        });

                        baseTcpSocket.connect(PhotoCaptureActivity.this);
                    } else {
                        // The prompt dialog appears unless the user ticked its checkbox earlier;
                        // after that a toast is shown instead.
                        if (!sharedpreferences.getBoolean(ISPROMPT, false)) {
                            showDialog(PhotoCaptureActivity.this);
                        } else {
                            Toast.makeText(PhotoCaptureActivity.this, "Please connect to Camera WIFI.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (SupplicantState.isValidState(state) && state == SupplicantState.DISCONNECTED) {
                    // A drop to DISCONNECTED prompts the user in the same way as joining a
                    // non-matching network.
                    if (!sharedpreferences.getBoolean(ISPROMPT, false)) {
                        showDialog(PhotoCaptureActivity.this);
                    } else {
                        Toast.makeText(PhotoCaptureActivity.this, "Please connect to Camera WIFI.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Decides from the current connection info whether the joined network is the camera's.
         */
        private boolean checkConnectedToDesiredWifi() {
            boolean connected = false;
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            // Matches when the network name contains either of the two listed substrings; a name
            // wrapped in quotes still matches.
            if (info != null && (info.getSSID().contains("MJXJ") || info.getSSID().contains("QJXJ"))) {
                connected = true;
            }
            return connected;
        }
    }

}
