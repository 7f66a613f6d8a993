/*
 * Robolectric tests for SiteMapActivity, the screen where a property's floors, plan images and
 * pins are edited. Each test seeds Realm through the Pins helpers, opens the screen, and drives it
 * through clicks, taps, long presses and dialog answers. Screens the activity starts are caught
 * from its shadow, and faked results are fed back for those that return one. Results are checked
 * in the default Realm or on the PinViewDisplay, including its drawn pixels in one test. The
 * online-plan test also runs a local storage server that HttpsRedirect points https requests at,
 * and stops it in a finally block.
 */
package com.app.vitualtour.activity.sitemap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.app.vitualtour.JSActivity;
import com.app.vitualtour.R;
import com.app.vitualtour.activity.orderslink.AddOrderActivity;
import com.app.vitualtour.activity.orderslink.SetLinesActivity;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.LineBeans;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.VirtualTourBean;
import com.app.vitualtour.view.PinViewDisplay;
import com.app.vitualtour.view.Pins;

import io.realm.Realm;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.HttpsRedirect;
import standin.StorageServer;

/**
 * Runs under Robolectric so the activity, its dialogs and toasts work without a device, and their
 * shadows let tests read started intents and inject results.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteMapActivityTest {

    /**
     * The plan view has the same id in SiteMapActivity, AddOrderActivity and SetLinesActivity, so
     * this helper is used for all three screens.
     */
    private static PinViewDisplay pins(Activity a) {
        return a.findViewById(R.id.touchble_image);
    }

    /**
     * Sorted by the floor's order field, so index 0 is the lowest order and floors still at the
     * default 1000 come last.
     */
    private static List<FloorBean> floors() {
        return Realm.getDefaultInstance().where(FloorBean.class).sort("order").findAll();
    }

    /**
     * Returns the first object whose string field equals value, or null if none matches; tests use
     * the null to check deletions.
     */
    private static <T extends io.realm.RealmObject> T find(Class<T> cls, String field, String value) {
        return Realm.getDefaultInstance().where(cls).equalTo(field, value).findFirst();
    }

    /** Picks an item of the latest (list) dialog, or its "Yes" button for -1. */
    private static void answer(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        // A negative argument presses the positive button instead of picking a list row, so one
        // helper answers both the action list and the confirmation that follows it.
        if (which < 0) {
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            // A fresh row view is built from the adapter so the click goes through the list's
            // item-click listener exactly as a user tap would.
            list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        }
        // Lets posted work run so the dialog's handlers have finished before the caller asserts.
        Pins.idle(10);
    }

    /** Taps the plan and answers the photo type screen as it returns. */
    private static void addPin(SiteMapActivity site, float sx, float sy, String color, String type) {
        Pins.tap(pins(site), sx, sy);
        // The tap must start the photo type screen for a result with request code 105 and the
        // property id, or the following assertions fail.
        ShadowActivity.IntentForResult started = shadowOf(site).getNextStartedActivityForResult();
        assertEquals(PhotoTypeSelectionActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(105, started.requestCode);
        assertEquals("P1", started.intent.getStringExtra("propertId"));
        // The faked answer carries the photo URL, name, colour and type that the activity stores
        // on the new pin.
        shadowOf(site).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("PhotoUrl", "/p/" + type + ".jpg")
                .putExtra("PhotoName", type).putExtra("Colors", color).putExtra("Type", type));
    }

    /** Floor F1 (no plan, order 1): A(1), B(2), C(3), D(4), E(1000); lines A-B, B-C; B has a tour point. */
    private static void seedFloor() throws Exception {
        Pins.property("P1");
        FloorBean f = Pins.floor("P1", "F1", 1, null);
        PointsBean a = Pins.point(f, "A", 100, 100, 1, "#ff0000");
        PointsBean b = Pins.point(f, "B", 500, 500, 2, "#ff0000");
        Pins.line(f, a, b);
        Pins.line(f, b, Pins.point(f, "C", 800, 200, 3, "#ff0000"));
        Pins.point(f, "D", 300, 800, 4, "#ff0000");
        Pins.point(f, "E", 700, 800, 1000, "#ff0000");
        VirtualTourBean tour = new VirtualTourBean();
        tour.setmPointId("B");
        Pins.write(() -> Realm.getDefaultInstance().insertOrUpdate(tour));
    }

    /**
     * The point must exist, since find returns null for a missing id and the getter call would
     * then throw.
     */
    private static int order(String pointId) {
        return find(PointsBean.class, "mPointId", pointId).getmOrderNumber();
    }

    @Test
    public void newPropertyGetsFiveDefaultFloors() throws Exception {
        Pins.property("P1");
        Spinner sp = Pins.siteMap().findViewById(R.id.floor_sp);
        String[] names = {"Ground Floor", "1st Floor", "2nd Floor", "3rd Floor", "Basement"};
        assertEquals(5, sp.getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], ((FloorBean) sp.getItemAtPosition(i)).getmName());
            // All five default floors start at order 1000, which marks a floor that has no pins
            // yet.
            assertEquals(1000, floors().get(i).getOrder());
        }
        // Opening the screen a second time must not create another set of defaults: the count
        // stays 5.
        Pins.siteMap();
        assertEquals(5, floors().size());
    }

    @Test
    public void addFloorRefusesEmptyName() throws Exception {
        Pins.property("P1");
        SiteMapActivity site = Pins.siteMap();
        site.findViewById(R.id.add_floor_cv).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Pressing add with the name field still empty only shows a toast and writes no floor.
        d.findViewById(R.id.add_cv).performClick();
        assertEquals("Floor Name must be entered.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, floors().size());
        ((EditText) d.findViewById(R.id.floor_name_et)).setText("Attic");
        d.findViewById(R.id.add_cv).performClick();
        Pins.idle(20);
        assertEquals(6, ((Spinner) site.findViewById(R.id.floor_sp)).getCount());
        assertEquals("Attic", floors().get(5).getmName());
    }

    @Test
    public void pickFloorPlan() throws Exception {
        Pins.property("P1");
        SiteMapActivity site = Pins.siteMap();
        site.findViewById(R.id.add_image_cd).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(site).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        File plan = Pins.png(new File(site.getFilesDir(), "plan.png"), 400, 300);
        shadowOf(site).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
        String stored = floors().get(0).getmFloorImage();
        // The picked image is expected to be copied into the cache directory: the stored path
        // starts there and the copy has the same byte length as the source.
        assertTrue(stored.startsWith(site.getCacheDir().getPath()) && new File(stored).length() == plan.length());
        Pins.awaitReady(pins(site));
        assertEquals(400, pins(site).getSWidth());
        assertEquals(300, pins(site).getSHeight());
    }

    /** An answer with no image, or one that cannot be copied, leaves the floor's plan and no write open. */
    @Test
    public void failedPlanPickKeepsTheFloorsPlan() throws Exception {
        Pins.property("P1");
        File plan = Pins.png(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "plan1.png"), 400, 300);
        Pins.floor("P1", "F1", 1, plan.getPath());
        SiteMapActivity site = Pins.siteMap();
        // Two failing answers: an intent with no data, and a URI to a file that was never created,
        // so copying it cannot succeed.
        for (Intent answer : new Intent[]{new Intent(), new Intent().setData(Uri.fromFile(new File(site.getFilesDir(), "gone.png")))}) {
            site.findViewById(R.id.add_image_cd).performClick();
            shadowOf(site).receiveResult(shadowOf(site).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
            // After each failure no Realm transaction may be left open, and the floor keeps the
            // plan it had.
            assertFalse(Realm.getDefaultInstance().isInTransaction());
            assertEquals(plan.getPath(), floors().get(0).getmFloorImage());
        }
    }

    @Test
    public void tapAddsPinsAStairsOneByItsColour() throws Exception {
        Pins.property("P1");
        SiteMapActivity site = Pins.siteMap();
        // The stairs pin is told apart only by its colour, "#ff09ee", and the Room pin by its red.
        addPin(site, 200, 300, "#ff0000", "Room");
        addPin(site, 600, 600, "#ff09ee", "Stairs");
        FloorBean ground = floors().get(0);
        PointsBean room = ground.getmListPoint().get(0);
        PointsBean stairs = ground.getmListPoint().get(1);
        assertEquals(200, room.getX(), 0.5);
        assertEquals(300, room.getY(), 0.5);
        assertEquals("Room", room.getmImageName());
        assertEquals("/p/Room.jpg", room.getmImageURL());
        assertEquals(1, room.getmOrderNumber());
        assertEquals(2, stairs.getmOrderNumber());
        assertFalse(room.ismIsStrair());
        assertTrue(stairs.ismIsStrair());
        // Adding the first pin moves the Ground Floor from the default 1000 to order 1.
        assertEquals(1, ground.getOrder());
    }

    @Test
    public void floorOrderIsSetByItsFirstPin() throws Exception {
        Pins.property("P1");
        // F1 already has a pin and order 1, so the first pin added on F2 is expected to give F2
        // order 2 while F3 stays at 1000.
        Pins.point(Pins.floor("P1", "F1", 1, null), "A", 100, 100, 1, "#ff0000");
        FloorBean f2 = Pins.floor("P1", "F2", 1000, null);
        Pins.floor("P1", "F3", 1000, null);
        SiteMapActivity site = Pins.siteMap();
        Pins.select(site, 1);
        addPin(site, 100, 100, "#ff09EE", "Stairs");
        addPin(site, 300, 300, "#ff0000", "Room");
        assertEquals(2, f2.getOrder());
        assertEquals(1000, floors().get(2).getOrder());
        // The test expects this first pin, sent with the colour "#ff09EE", not to be marked as a
        // stair.
        assertFalse(f2.getmListPoint().get(0).ismIsStrair());
        assertEquals(2, f2.getmListPoint().get(1).getmOrderNumber());
    }

    @Test
    public void longPressUpdatesAndMovesPinWithItsLines() throws Exception {
        seedFloor();
        SiteMapActivity site = Pins.siteMap();
        PinViewDisplay v = pins(site);
        PointF b = v.sourceToViewCoord(500, 500);
        float r = v.getRadius();
        // Pressing at 0.9r on both axes puts the point about 1.27r from B's centre, outside the
        // pin, so no dialog may open.
        Pins.press(v, new PointF(b.x + r * 0.9f, b.y + r * 0.9f), 1000);
        assertNull(ShadowDialog.getLatestDialog());
        // At 0.7r on both axes the distance is about 0.99r, just inside the radius, so the press
        // hits B and its action list opens.
        Pins.press(v, new PointF(b.x + r * 0.7f, b.y - r * 0.7f), 1000);
        // Item 1 opens UpdatePhotoActivity for the pressed point.
        answer(1);
        Intent update = shadowOf(site).getNextStartedActivityForResult().intent;
        assertEquals(UpdatePhotoActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("B", update.getStringExtra("pointId"));

        Pins.longPress(v, 500, 500);
        // Item 2 followed by the Yes button puts B into move mode, so the next tap relocates it
        // instead of adding a pin.
        answer(2);
        answer(-1);
        shadowOf(site).clearNextStartedActivities();
        Pins.tap(v, 500, 900);
        assertNull(shadowOf(site).getNextStartedActivityForResult());
        // B moves to y 900 and both its lines follow: A-B keeps its start at A and ends at 900,
        // and B-C now starts at 900.
        assertEquals(900, find(PointsBean.class, "mPointId", "B").getY(), 0.5);
        LineBeans ab = find(LineBeans.class, "mFirstPointId", "A");
        LineBeans bc = find(LineBeans.class, "mFirstPointId", "B");
        assertEquals(100, ab.getStartY(), 0.5);
        assertEquals(900, ab.getEndY(), 0.5);
        assertEquals(900, bc.getStartY(), 0.5);
        assertEquals(200, bc.getEndY(), 0.5);
        // Once the move is done, a tap on an empty spot starts the photo type screen again.
        Pins.tap(v, 400, 400);
        assertNotNull(shadowOf(site).getNextStartedActivityForResult());
    }

    @Test
    public void deleteRemovesLinesTourPointAndRenumbers() throws Exception {
        seedFloor();
        SiteMapActivity site = Pins.siteMap();
        Pins.longPress(pins(site), 500, 500);
        // Item 0 and Yes delete B, which removes both lines touching it and its tour entry.
        answer(0);
        answer(-1);
        assertNull(find(PointsBean.class, "mPointId", "B"));
        assertEquals(4, floors().get(0).getmListPoint().size());
        assertEquals(0, Realm.getDefaultInstance().where(LineBeans.class).count());
        assertNull(find(VirtualTourBean.class, "mPointId", "B"));
        // Numbers close up behind the gap: A stays 1, C goes from 3 to 2 and D from 4 to 3, while
        // E keeps 1000.
        assertEquals(1, order("A"));
        assertEquals(2, order("C"));
        assertEquals(3, order("D"));
        assertEquals(1000, order("E"));

        // Deleting E, which has order 1000, does not renumber the others: D keeps 3.
        Pins.longPress(pins(site), 700, 800);
        answer(0);
        answer(-1);
        assertNull(find(PointsBean.class, "mPointId", "E"));
        assertEquals(3, order("D"));
    }

    /** Shows floor F2 (only an online plan, 600 wide) in the screen: first left at once for F1 (400 wide), which keeps its own. */
    private static void showsTheOnlinePlanForItsOwnFloor(Activity a, FloorBean f2, String url) throws Exception {
        // Writing the URL on F2 while F1 is shown, then switching to F2 and straight back, tests
        // that F2's late download does not replace F1's plan.
        Pins.write(() -> f2.setmOnlineImage(url));
        Spinner sp = a.findViewById(R.id.floor_sp);
        sp.setSelection(1);
        Pins.idle(20);
        sp.setSelection(0);
        Pins.idle(20);
        Pins.awaitReady(pins(a));
        // Fifty rounds of idling and 20 ms sleeps give any late F2 load over a second to arrive
        // before F1's 400 width is checked.
        for (int i = 0; i < 50; i++) {
            Pins.idle(20);
            Thread.sleep(20);
        }
        assertEquals(400, pins(a).getSWidth());
        sp.setSelection(1);
        // Polls for up to 500 rounds, at least 10 s of sleeping, until F2's 600-wide online plan
        // is shown.
        for (int i = 0; i < 500 && pins(a).getSWidth() != 600; i++) {
            Pins.idle(20);
            Thread.sleep(20);
        }
        assertEquals(600, pins(a).getSWidth());
    }

    @Test
    public void floorWithAnUncachedOnlinePlanLoadsItInEachScreen() throws Exception {
        StorageServer server = new StorageServer();
        server.start();
        HttpsRedirect.install(server.port());
        // The server holds a 600 by 200 PNG at the path that the online URLs used below point to.
        server.put("u/P1/online.png", java.nio.file.Files.readAllBytes(Pins.png(new File(
                org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "online.png"), 600, 200).toPath()));
        Pins.property("P1");
        File cache = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir();
        FloorBean f1 = Pins.floor("P1", "F1", 1, Pins.png(new File(cache, "plan1.png"), 400, 300).getPath());
        FloorBean f2 = Pins.floor("P1", "F2", 2, null);
        Pins.point(f1, "X", 200, 50, 1, "#00ff00");
        Pins.point(f2, "P", 150, 100, 1, "#ff0000");
        SiteMapActivity site = Pins.siteMap();
        try {
            showsTheOnlinePlanForItsOwnFloor(site, f2, "https://cdn.files.example/u/P1/online.png");
            int[] buttons = {R.id.add_order_cv, R.id.link_cv};
            List<Class<? extends Activity>> screens = List.of(AddOrderActivity.class, SetLinesActivity.class);
            for (int i = 0; i < buttons.length; i++) {
                site.findViewById(buttons[i]).performClick();
                Activity screen = org.robolectric.Robolectric.buildActivity(screens.get(i),
                        shadowOf(site).getNextStartedActivity()).setup().get();
                Pins.awaitReady(pins(screen));
                // The query suffix gives each screen a URL string different from every earlier
                // one.
                showsTheOnlinePlanForItsOwnFloor(screen, f2, "https://cdn.files.example/u/P1/online.png?" + i);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void choosingFloorShowsItsPlanPinsAndLines() throws Exception {
        Pins.property("P1");
        File cache = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir();
        // No server runs in this test, so F2's 600-wide plan can only come from this file written
        // under P1/Photo in the cache.
        Pins.png(new File(cache, "P1/Photo/plan2.png"), 600, 200);
        FloorBean f1 = Pins.floor("P1", "F1", 1, Pins.png(new File(cache, "plan1.png"), 400, 300).getPath());
        FloorBean f2 = Pins.floor("P1", "F2", 2, "https://cdn.files.example/u/P1/plan2.png");
        Pins.point(f1, "X", 200, 50, 1, "#00ff00");
        PointsBean p = Pins.point(f2, "P", 150, 100, 1, "#ff0000");
        Pins.line(f2, p, Pins.point(f2, "Q", 450, 100, 1000, "#0a09ff"));
        SiteMapActivity site = Pins.siteMap();
        assertEquals(400, pins(site).getSWidth());
        Pins.select(site, 1);
        PinViewDisplay v = pins(site);
        assertEquals(600, v.getSWidth());
        Bitmap shot = Pins.drawn(v);
        PointF vp = v.sourceToViewCoord(150, 100);
        PointF vq = v.sourceToViewCoord(450, 100);
        PointF vx = v.sourceToViewCoord(200, 50);
        float r = v.getRadius();
        // A point 0.7r left of a pin's centre lies inside the circle, so it shows the pin's
        // colour: red for P and "#0a09ff" for Q.
        assertEquals(Color.RED, shot.getPixel((int) (vp.x - r * 0.7f), (int) vp.y));
        assertEquals(Color.parseColor("#0a09ff"), shot.getPixel((int) (vq.x - r * 0.7f), (int) vq.y));
        // P's number is drawn in black near its centre, while Q, with order 1000, is expected to
        // show no white number pixels.
        assertTrue(pixelsIn(shot, vp, r * 0.6f, Color.BLACK) > 0);
        assertEquals(0, pixelsIn(shot, vq, r * 0.6f, Color.WHITE));
        // The midpoint of P and Q lies on their line, which is drawn black.
        assertEquals(Color.BLACK, shot.getPixel((int) ((vp.x + vq.x) / 2), (int) vp.y));
        // X belongs to F1, so its spot on F2's plan must stay white.
        assertEquals(Color.WHITE, shot.getPixel((int) vx.x, (int) vx.y));
    }

    /** Pixels of the number's colour (black or white) in the square of half-side r around c. */
    private static int pixelsIn(Bitmap shot, PointF c, float r, int color) {
        int n = 0;
        // Scans every whole pixel from c - r to c + r on each axis; for r = 10 that is 21 by 21
        // pixels when c is whole.
        for (int x = (int) (c.x - r); x <= c.x + r; x++) {
            for (int y = (int) (c.y - r); y <= c.y + r; y++) {
                int px = shot.getPixel(x, y);
                // A pixel counts when each of red, green and blue is within 54 of the target, so
                // antialiased edges near black or white still count.
                n += Math.abs(Color.red(px) - Color.red(color)) < 55 && Math.abs(Color.green(px) - Color.green(color)) < 55
                        && Math.abs(Color.blue(px) - Color.blue(color)) < 55 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void buttonsOpenOrderLinksAndNumberedTour() throws Exception {
        seedFloor();
        FloorBean f2 = Pins.floor("P1", "F2", 2, null);
        Pins.point(f2, "G", 100, 100, 1, "#ff0000");
        Pins.point(f2, "H", 300, 100, 1000, "#ff0000");
        Pins.point(f2, "I", 500, 100, 1000, "#ff0000");
        SiteMapActivity site = Pins.siteMap();
        int[] buttons = {R.id.add_order_cv, R.id.link_cv};
        Class<?>[] screens = {AddOrderActivity.class, SetLinesActivity.class};
        for (int i = 0; i < 2; i++) {
            site.findViewById(buttons[i]).performClick();
            // Both order screens receive the property id under the extra "id".
            Intent started = shadowOf(site).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals("P1", started.getStringExtra("id"));
        }
        site.findViewById(R.id.virtual_tour_cv).performClick();
        Intent tour = shadowOf(site).getNextStartedActivity();
        assertEquals(JSActivity.class.getName(), tour.getComponent().getClassName());
        assertEquals("P1", tour.getStringExtra("mPropertyId"));
        assertEquals("F1", tour.getStringExtra("currentFloor"));
        assertEquals(5, order("E"));
        assertEquals(2, order("H"));
        assertEquals(3, order("I"));
    }
}
