/*
 * Drives the site-map photo flow. The site map starts PhotoTypeSelectionActivity, a type card
 * starts PhotoCaptureActivity, and the capture either downloads from a CameraDevice listening on
 * loopback or copies a gallery file, then returns the file's path. The type screen passes name,
 * type and colour back to the site map. setUp sets the camera address, starts the camera and
 * stores one property with one floor, and tearDown stops the camera. Wi-Fi is faked through the
 * shadow WifiManager and supplicant-state broadcasts. Each camera request is checked as JSON
 * carrying msg_id, token and an optional param.
 */
package com.app.vitualtour.activity.sitemap;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.app.vitualtour.R;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.PropertyBean;
import com.app.vitualtour.realm.RealmController;
import com.app.vitualtour.realm.VirtualTourBean;
import com.app.vitualtour.view.PinViewDisplay;
import com.warkiz.widget.IndicatorSeekBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import io.realm.RealmList;
import standin.CameraDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo type selection, camera and HDR capture, gallery pick, the Wi-Fi prompt, pin update. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest {
    private static final String PID = "Property_1";
    /**
     * The one floor every pin in these tests is added to.
     */
    private static final String FLOOR = "Floor_1";

    private Application app;
    /**
     * Replaced in failedDownloadsKeepThePickedPhoto. tearDown stops whichever instance is current.
     */
    private CameraDevice camera;
    /**
     * The folder where captured and copied photos are expected, under the cache and named after
     * the property.
     */
    private File photoDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RealmController.with(app);
        // The camera address points at loopback, where the CameraDevice started below listens.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("CAMERA_IP", "127.0.0.1").commit();
        photoDir = new File(app.getCacheDir(), PID + "/Photo");
        camera = new CameraDevice();
        camera.start();
        PropertyBean property = new PropertyBean();
        property.setmPropertyId(PID);
        property.setmName("Sea View House");
        FloorBean floor = new FloorBean();
        floor.setmId(FLOOR);
        floor.setmName("Ground Floor");
        floor.setmPropertyId(PID);
        // The order starts at 1000, so the stairs test can see it become 1 once a pin is saved.
        floor.setOrder(1000);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.insertOrUpdate(property);
        realm.insertOrUpdate(floor);
        realm.commitTransaction();
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void stairsTypeAddsItsPinToTheSiteMap() throws Exception {
        SiteMapActivity map = openSiteMap();
        PinViewDisplay plan = map.findViewById(R.id.touchble_image);
        // A 50 ms hold counts as a tap on the plan and opens the type selection. The long hold in
        // the update test opens the pin menu instead.
        touch(plan, 120, 90, 50);
        Intent toType = shadowOf(map).getNextStartedActivity();
        assertEquals(PhotoTypeSelectionActivity.class.getName(), toType.getComponent().getClassName());

        PhotoTypeSelectionActivity type = Robolectric.buildActivity(PhotoTypeSelectionActivity.class, toType).setup().get();
        type.findViewById(R.id.stairs_cv).performClick();
        Intent toCapture = shadowOf(type).getNextStartedActivity();
        assertEquals(PhotoCaptureActivity.class.getName(), toCapture.getComponent().getClassName());
        assertEquals("Stairs", toCapture.getStringExtra("photoType"));
        assertEquals(PID, toCapture.getStringExtra("propertId"));
        // A JPEG written into the photo folder is returned as if the capture screen had produced
        // it.
        String photo = jpeg(new File(photoDir, "IMG_0001.JPG"));
        shadowOf(type).receiveResult(toCapture, Activity.RESULT_OK, new Intent().putExtra("result_File", photo));
        assertNotNull(((ImageView) type.findViewById(R.id.preview_iv)).getDrawable());
        ((EditText) type.findViewById(R.id.photo_name_et)).setText("Stair hall");
        type.findViewById(R.id.save_tv).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(type).getResultCode());

        // The type screen's result is passed on to the site map, which saves the pin.
        shadowOf(map).receiveResult(toType, Activity.RESULT_OK, shadowOf(type).getResultIntent());
        FloorBean floor = RealmController.getInstance().getFloorById(FLOOR);
        assertEquals(1, floor.getmListPoint().size());
        PointsBean pin = floor.getmListPoint().get(0);
        assertEquals("Stair hall", pin.getmImageName());
        assertEquals(photo, pin.getmImageURL());
        assertEquals("#ff09ee", pin.getmImageColor());
        assertEquals("Stairs", pin.getmImageType());
        assertTrue(pin.ismIsStrair());
        assertEquals(1, floor.getOrder());
    }

    @Test
    public void cameraCaptureIsSavedShownAndReturned() throws Exception {
        PhotoCaptureActivity capture = openCapture(R.id.room_cv);
        // Android reports an SSID inside quotes, so the quotes are part of the name.
        joinWifi("\"MJXJ_5A1B\"");
        // The tap comes before the connection completes. The COMPLETED broadcast that follows is
        // what sets off the capture.
        capture.findViewById(R.id.take_photo_cv).performClick();
        supplicant(SupplicantState.COMPLETED);
        File shot = new File(photoDir, "IMG_0001.JPG");
        // A null before means any preview counts as new.
        assertSaveReturns(capture, null, shot);
        assertEquals(256, BitmapFactory.decodeFile(shot.getPath()).getHeight());
        // Four requests. The first carries token 0, the second brings the session token, and the
        // rest reuse it. Only the second and third carry params.
        assertChain(camera.requests(), new int[]{257, 4611, 4872, 4864}, new String[]{null, "1", "2", null});
    }

    @Test
    public void hdrCaptureMergesThreeBracketedShots() throws Exception {
        PhotoCaptureActivity capture = openCapture(R.id.outside_cv);
        ((IndicatorSeekBar) capture.findViewById(R.id.seekbar_brack)).setProgress(4);
        joinWifi("\"MJXJ_5A1B\"");
        capture.findViewById(R.id.take_hdr_cv).performClick();
        supplicant(SupplicantState.COMPLETED);
        File merged = new File(photoDir, "IMG_0001.JPG");
        assertSaveReturns(capture, null, merged);
        assertChain(camera.requests(), new int[]{257, 4611, 4872, 4918, 5029}, new String[]{null, "1", "2", "4", null});
        // The camera holds three photos for one HDR capture, the bracketed shots that were merged.
        assertEquals(3, camera.photoPaths().size());
        double[] hdr = whitesAndMean(BitmapFactory.decodeFile(merged.getPath()));
        // The windows are clipped white at 0 EV; the merge from -2 EV keeps them below white.
        assertTrue(hdr[0] < whitesAndMean(cameraImage(1))[0] / 4);
        // A mean luma above 40 shows the merge did not come out dark overall.
        assertTrue(hdr[1] > 40);
    }

    @Test
    public void galleryPickIsCopiedShownAndReturned() throws Exception {
        PhotoCaptureActivity capture = openCapture(R.id.window_cv);
        // The picked file sits in filesDir, so the copy into the cache's photo folder is a
        // different file.
        File picked = new File(jpeg(new File(app.getFilesDir(), "pano.jpg")));
        capture.findViewById(R.id.gallery_cv).performClick();
        Intent pick = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertNotNull(((ImageView) capture.findViewById(R.id.preview_iv)).getDrawable());
        capture.findViewById(R.id.add_property_card).performClick();
        File copy = new File(shadowOf(capture).getResultIntent().getStringExtra("result_File"));
        assertEquals(photoDir, copy.getParentFile());
        // Equal lengths show the whole file was copied.
        assertEquals(picked.length(), copy.length());
        assertTrue(copy.getName().endsWith(".jpg"));
    }

    @Test
    public void otherNetworkShowsThePromptUntilDontAskAgain() throws Exception {
        PhotoCaptureActivity capture = openCapture(R.id.door_cv);
        // A network whose name lacks the camera prefixes gets the prompt in place of a capture.
        joinWifi("\"HomeNet\"");
        capture.findViewById(R.id.take_photo_cv).performClick();
        supplicant(SupplicantState.COMPLETED);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ViewPager pager = prompt.findViewById(R.id.addonsviewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Moving to the last of the three pages and idling lets that page lay out its text.
        pager.setCurrentItem(2);
        idle();
        assertTrue(texts(pager).contains("Select a Wi-Fi which name starts with MJXJ or QJXJ in Setting."));
        // Checking the box before Go stores isPrompt as true. Go then closes the dialog and opens
        // the Wi-Fi settings.
        prompt.findViewById(R.id.isPromptChk).performClick();
        prompt.findViewById(R.id.go_btn).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("isPrompt", false));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(capture).getNextStartedActivity().getAction());

        // After the prompt is turned off, a disconnect shows no new dialog, only the toast. The
        // camera got no request at any point.
        supplicant(SupplicantState.DISCONNECTED);
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertEquals("Please connect to Camera WIFI.", ShadowToast.getTextOfLatestToast());
        assertTrue(camera.requests().isEmpty());
    }

    @Test
    public void updatedPinPhotoPutsItsTourPointOffline() throws Exception {
        // The pin's existing photo. It is replaced by IMG_0002.JPG below.
        String oldPhoto = jpeg(new File(photoDir, "IMG_0001.JPG"));
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        FloorBean floor = RealmController.getInstance().getFloorById(FLOOR);
        PointsBean pin = new PointsBean();
        pin.setmPointId("Point_1");
        pin.setmFloorId(FLOOR);
        pin.setmPropertyId(PID);
        pin.setmImageName("Hall");
        pin.setmImageURL(oldPhoto);
        pin.setX(200);
        pin.setY(150);
        RealmList<PointsBean> points = new RealmList<>();
        points.add(pin);
        floor.setmListPoint(points);
        realm.copyToRealmOrUpdate(floor);
        VirtualTourBean tourPoint = new VirtualTourBean();
        tourPoint.setmPointId("Point_1");
        tourPoint.setStatus("online");
        // Multires starts as true, so the test can see the update clear it.
        tourPoint.setMultires(true);
        realm.insertOrUpdate(tourPoint);
        realm.commitTransaction();

        SiteMapActivity map = openSiteMap();
        PinViewDisplay plan = map.findViewById(R.id.touchble_image);
        // The pin sits at source (200, 150). Converting to view coordinates makes the touch land
        // on it whatever the plan's scale.
        PointF at = plan.sourceToViewCoord(200, 150);
        // A 700 ms hold opens the pin menu, not the type selection.
        touch(plan, at.x, at.y, 700);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the menu starts the update screen.
        menu.getListView().performItemClick(null, 1, 1);
        Intent toUpdate = shadowOf(map).getNextStartedActivity();
        assertEquals(UpdatePhotoActivity.class.getName(), toUpdate.getComponent().getClassName());

        UpdatePhotoActivity update = Robolectric.buildActivity(UpdatePhotoActivity.class, toUpdate).setup().get();
        EditText name = update.findViewById(R.id.photo_name_et);
        // The update screen opens with the pin's current name.
        assertEquals("Hall", name.getText().toString());
        name.setText("Front hall");
        update.findViewById(R.id.update_image_cv).performClick();
        Intent toCapture = shadowOf(update).getNextStartedActivity();
        assertEquals(PhotoCaptureActivity.class.getName(), toCapture.getComponent().getClassName());
        String newPhoto = jpeg(new File(photoDir, "IMG_0002.JPG"));
        shadowOf(update).receiveResult(toCapture, Activity.RESULT_OK, new Intent().putExtra("result_File", newPhoto));
        update.findViewById(R.id.save_tv).performClick();

        // Saving finishes the screen, stores the new name and photo, marks the pin's tour point
        // offline and clears multires.
        assertTrue(update.isFinishing());
        PointsBean saved = RealmController.getInstance().getPointtoUpdate("Point_1");
        assertEquals("Front hall", saved.getmImageName());
        assertEquals(newPhoto, saved.getmImageURL());
        VirtualTourBean savedTour = RealmController.getInstance().checkVirtualTourexist("Point_1");
        assertEquals("offline", savedTour.getStatus());
        assertFalse(savedTour.isMultires());
    }

    /** Rule: each of the five types opens the capture for itself and returns its own colour and type. */
    @Test
    public void eachTypeHasItsColour() throws Exception {
        PhotoTypeSelectionActivity type = openTypeSelection();
        ((EditText) type.findViewById(R.id.photo_name_et)).setText("Pin");
        String photo = jpeg(new File(photoDir, "IMG_0001.JPG"));
        int[] cards = {R.id.outside_cv, R.id.room_cv, R.id.stairs_cv, R.id.window_cv, R.id.door_cv};
        String[] types = {"Outside", "Room", "Stairs", "Window", "Door"};
        String[] colours = {"#1fff09", "#ff0000", "#ff09ee", "#fff009", "#0a09ff"};
        // Each round overwrites the same screen's result. The type and colour checked are always
        // those of the card just clicked.
        for (int i = 0; i < 5; i++) {
            type.findViewById(cards[i]).performClick();
            Intent toCapture = shadowOf(type).getNextStartedActivity();
            assertEquals(types[i], toCapture.getStringExtra("photoType"));
            shadowOf(type).receiveResult(toCapture, Activity.RESULT_OK, new Intent().putExtra("result_File", photo));
            type.findViewById(R.id.save_tv).performClick();
            assertEquals(types[i], shadowOf(type).getResultIntent().getStringExtra("Type"));
            assertEquals(colours[i], shadowOf(type).getResultIntent().getStringExtra("Colors"));
        }
    }

    /** Rule: save asks for a name first, then for an image; a cancelled capture brings none. */
    @Test
    public void saveRefusesAnEmptyNameThenAMissingImage() throws Exception {
        PhotoTypeSelectionActivity type = openTypeSelection();
        EditText name = type.findViewById(R.id.photo_name_et);
        // A name of spaces only counts as empty.
        name.setText("   ");
        type.findViewById(R.id.save_tv).performClick();
        assertEquals("Photo Name must be entered.", ShadowToast.getTextOfLatestToast());
        name.setText("Kitchen");
        type.findViewById(R.id.room_cv).performClick();
        // A cancelled capture with no data leaves the screen without an image.
        shadowOf(type).receiveResult(shadowOf(type).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        type.findViewById(R.id.save_tv).performClick();
        assertEquals("Image must be selected.", ShadowToast.getTextOfLatestToast());
        assertFalse(type.isFinishing());
        // Neither refusal set an OK result.
        assertNotEquals(Activity.RESULT_OK, shadowOf(type).getResultCode());

        PhotoCaptureActivity capture = openCapture(R.id.room_cv);
        // Saving on a capture screen with nothing picked or taken does not close it.
        capture.findViewById(R.id.add_property_card).performClick();
        assertFalse(capture.isFinishing());
    }

    /** Rule: once connected, a tap goes straight to the capture with the session token; HDR sends the seek bar's value. */
    @Test
    public void openConnectionReusesTheTokenAndTakesTheBracketingValue() throws Exception {
        PhotoCaptureActivity capture = openCapture(R.id.room_cv);
        // A name starting with QJXJ is accepted as the camera network as well.
        joinWifi("\"QJXJ_77\"");
        capture.findViewById(R.id.take_photo_cv).performClick();
        supplicant(SupplicantState.COMPLETED);
        assertSaveReturns(capture, null, new File(photoDir, "IMG_0001.JPG"));
        ((IndicatorSeekBar) capture.findViewById(R.id.seekbar_brack)).setProgress(6);
        // The first preview is kept, so the next wait holds until a different drawable replaces
        // it.
        Drawable first = ((ImageView) capture.findViewById(R.id.preview_iv)).getDrawable();
        capture.findViewById(R.id.take_hdr_cv).performClick();
        assertSaveReturns(capture, first, new File(photoDir, "IMG_0002.JPG"));
        // Six requests in all. The HDR capture sends no new first or second request, so the token
        // from the first capture is reused.
        assertChain(camera.requests(), new int[]{257, 4611, 4872, 4864, 4918, 5029},
                new String[]{null, "1", "2", null, "6", null});
        // One single shot plus three bracketed shots gives four photos.
        assertEquals(4, camera.photoPaths().size());
    }

    /** Taps before the camera Wi-Fi is joined wait on one receiver, registered again after the screen stops. */
    @Test
    public void tapsBeforeTheConnectionWaitOnOneReceiver() throws Exception {
        // The controller is kept so the screen can be stopped and restarted mid-test.
        ActivityController<PhotoCaptureActivity> controller = captureController(R.id.room_cv);
        joinWifi("\"HomeNet\"");
        // Two taps while on another network, a third after stop and restart, then one COMPLETED
        // broadcast. Exactly one dialog shows that all taps waited on a single receiver.
        controller.get().findViewById(R.id.take_photo_cv).performClick();
        controller.get().findViewById(R.id.take_hdr_cv).performClick();
        controller.pause().stop().restart().resume();
        controller.get().findViewById(R.id.take_photo_cv).performClick();
        supplicant(SupplicantState.COMPLETED);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** A failed download shows and saves nothing, single or HDR; the picked photo stays. */
    @Test
    public void failedDownloadsKeepThePickedPhoto() throws Exception {
        camera.stop();
        // A fresh camera on the control port only, so every image download fails.
        camera = new CameraDevice(CameraDevice.CONTROL_PORT, 0); // its photos are not at the image port
        camera.start();
        PhotoCaptureActivity capture = openCapture(R.id.window_cv);
        capture.findViewById(R.id.gallery_cv).performClick();
        shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(jpeg(new File(app.getFilesDir(), "pano.jpg"))))));
        Drawable picked = ((ImageView) capture.findViewById(R.id.preview_iv)).getDrawable();
        // The path of the picked photo, which must survive both failures.
        String path = capture.paths;
        joinWifi("\"MJXJ_5A1B\"");
        capture.findViewById(R.id.take_photo_cv).performClick();
        supplicant(SupplicantState.COMPLETED);
        // The single shot and the HDR capture fail with their own toasts. Neither replaces the
        // preview or the returned path.
        waitFor(() -> "Image download failed.".equals(ShadowToast.getTextOfLatestToast()));
        capture.findViewById(R.id.take_hdr_cv).performClick();
        waitFor(() -> "HDR capture failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(picked, ((ImageView) capture.findViewById(R.id.preview_iv)).getDrawable());
        capture.findViewById(R.id.add_property_card).performClick();
        assertEquals(path, shadowOf(capture).getResultIntent().getStringExtra("result_File"));
    }

    /** Closing the capture and selection screens closes the camera connection and shuts the previews down. */
    @Test
    public void closedScreensReleaseTheCameraAndThePreviews() throws Exception {
        // Both screens are kept as controllers so they can be destroyed at the end.
        ActivityController<PhotoTypeSelectionActivity> types = Robolectric.buildActivity(PhotoTypeSelectionActivity.class,
                new Intent(app, PhotoTypeSelectionActivity.class).putExtra("propertId", PID)).setup();
        types.get().findViewById(R.id.room_cv).performClick();
        Intent toCapture = shadowOf(types.get()).getNextStartedActivity();
        ActivityController<PhotoCaptureActivity> controller = Robolectric.buildActivity(PhotoCaptureActivity.class, toCapture).setup();
        PhotoCaptureActivity capture = controller.get();
        joinWifi("\"MJXJ_5A1B\"");
        capture.findViewById(R.id.take_photo_cv).performClick();
        supplicant(SupplicantState.COMPLETED);
        assertSaveReturns(capture, null, new File(photoDir, "IMG_0001.JPG"));
        shadowOf(types.get()).receiveResult(toCapture, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        ImageView typePreview = types.get().findViewById(R.id.preview_iv);
        assertNotNull(typePreview.getDrawable());
        // The camera connection is open after a completed capture.
        assertTrue(capture.isConnected);
        // Destroying both screens closes the connection and clears the two previews.
        controller.pause().stop().destroy();
        types.pause().stop().destroy();
        assertFalse(capture.isConnected);
        assertNull(((ImageView) capture.findViewById(R.id.preview_iv)).getDrawable());
        assertNull(typePreview.getDrawable());
    }

    private SiteMapActivity openSiteMap() throws Exception {
        SiteMapActivity map = Robolectric.buildActivity(SiteMapActivity.class,
                new Intent(app, SiteMapActivity.class).putExtra("id", PID)).setup().get();
        PinViewDisplay plan = map.findViewById(R.id.touchble_image);
        // The plan loads its tiles when drawn: draw the screen as a display would.
        Bitmap screen = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            map.getWindow().getDecorView().draw(new Canvas(screen));
            return plan.isReady();
        });
        return map;
    }

    /** The type selection with the intent the site map gives it. */
    private PhotoTypeSelectionActivity openTypeSelection() {
        return Robolectric.buildActivity(PhotoTypeSelectionActivity.class,
                new Intent(app, PhotoTypeSelectionActivity.class).putExtra("propertId", PID)).setup().get();
    }

    /** The capture screen as the type selection's card starts it. */
    private PhotoCaptureActivity openCapture(int card) {
        return captureController(card).get();
    }

    /**
     * Each call builds a new type selection screen and starts the capture from its card's intent.
     */
    private ActivityController<PhotoCaptureActivity> captureController(int card) {
        PhotoTypeSelectionActivity type = openTypeSelection();
        type.findViewById(card).performClick();
        return Robolectric.buildActivity(PhotoCaptureActivity.class, shadowOf(type).getNextStartedActivity()).setup();
    }

    /** A finger down at (x, y), lifted after the given time. */
    private static void touch(PinViewDisplay view, float x, float y, long holdMillis) {
        // The hold is passed by advancing the main looper's clock between down and up. The 500 ms
        // idle afterwards lets handlers posted by the release run.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void joinWifi(String ssid) {
        // The SSID is set on the info that the shadow WifiManager reports as its current
        // connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void supplicant(SupplicantState state) {
        // The cast picks the Parcelable overload of putExtra. idle then runs the registered
        // receivers.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state));
        idle();
    }

    /** Waits for the photo to be saved and previewed in place of before, then saves and checks the returned path. */
    private void assertSaveReturns(PhotoCaptureActivity capture, Drawable before, File expected) throws Exception {
        ImageView preview = capture.findViewById(R.id.preview_iv);
        // Waits for the file to be on disk and for the preview to show something other than
        // before. It then saves and checks that the result is OK and carries that file's absolute
        // path.
        waitFor(() -> expected.exists() && preview.getDrawable() != before);
        capture.findViewById(R.id.add_property_card).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(expected.getAbsolutePath(), shadowOf(capture).getResultIntent().getStringExtra("result_File"));
    }

    /** The requests were these, the first with token 0 and all others with the session token. */
    private static void assertChain(List<String> requests, int[] ids, String[] params) throws Exception {
        // The sizes must match, so extra or missing requests fail the test.
        assertEquals(ids.length, requests.size());
        int token = 0;
        for (int i = 0; i < ids.length; i++) {
            JSONObject request = new JSONObject(requests.get(i));
            assertEquals(ids[i], request.getInt("msg_id"));
            assertEquals(params[i], request.has("param") ? request.getString("param") : null);
            // Trace for ids {257, 4611, ...}: request 0 must carry token 0, request 1 sets the
            // token, which must be positive, and every later request must repeat it.
            if (i == 0) {
                assertEquals(0, request.getInt("token"));
            } else if (i == 1) {
                token = request.getInt("token");
                assertTrue(token > 0);
            } else {
                assertEquals(token, request.getInt("token"));
            }
        }
    }

    private Bitmap cameraImage(int index) {
        // The regex "\\\\" matches one backslash. The third and fourth parts of the stored photo
        // path are passed to the camera for the bytes.
        String[] parts = camera.photoPaths().get(index).split("\\\\");
        byte[] bytes = camera.image(parts[2], parts[3]);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The count of white pixels and the mean luma. */
    private static double[] whitesAndMean(Bitmap bitmap) {
        double[] stats = new double[2];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                // A pixel counts as white only when all three channels are above 250.
                stats[0] += Color.red(c) > 250 && Color.green(c) > 250 && Color.blue(c) > 250 ? 1 : 0;
                // Each pixel adds its luma divided by the pixel count, so stats[1] ends as the
                // mean. The weights sum to 1.0, so an all-white image gives 255.
                stats[1] += (0.3 * Color.red(c) + 0.59 * Color.green(c) + 0.11 * Color.blue(c)) / (bitmap.getWidth() * bitmap.getHeight());
            }
        }
        return stats;
    }

    /**
     * Gathers the text of every TextView under view, searching depth first.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static String jpeg(File file) throws Exception {
        // The parent is created first, so the photo folder exists before any capture.
        file.getParentFile().mkdirs();
        // A 64x32 image of one colour, saved as JPEG at quality 90. The absolute path is returned
        // as the screens pass it.
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 140, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike the base class's version, this one idles once more after the condition holds, so work
     * posted by the last step also runs.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }
}
