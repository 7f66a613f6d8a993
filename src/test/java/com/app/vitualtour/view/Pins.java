/*
 * Seeds the default Realm with a property, its floors, pins and lines, then drives the app under
 * Robolectric from the property list through the property view to the site map and sends touches
 * to its floor image. Each seeding helper changes the store inside write, and point and line take
 * a floor, so floors are made first. siteMap taps the row at position 0 and returns only once the
 * image view reports ready. select, tap and longPress act on that same view, and the touch helpers
 * map source-image coordinates to view coordinates.
 */
package com.app.vitualtour.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.app.vitualtour.R;
import com.app.vitualtour.activity.property.PropertyActivity;
import com.app.vitualtour.activity.property.ViewPropertyActivity;
import com.app.vitualtour.activity.sitemap.SiteMapActivity;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.LineBeans;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.PropertyBean;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import io.realm.Realm;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: seeds the store, walks from the launcher to the site map, touches the pin views. */
public final class Pins {

    /** Writes a real white PNG of the given size. */
    public static File png(File file, int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        // Creates the parent folders so ImageIO can write the file; an existing folder is fine and
        // the result is not checked.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }

    public static void write(Runnable r) {
        // The runnable runs between begin and commit on the default instance, so it may both
        // insert objects and add to a stored object's lists.
        Realm.getDefaultInstance().beginTransaction();
        r.run();
        Realm.getDefaultInstance().commitTransaction();
    }

    public static void property(String id) throws Exception {
        PropertyBean bean = new PropertyBean();
        bean.setmPropertyId(id);
        bean.setmName("House " + id);
        // The property gets a real 40x30 PNG named after its id in the app's files directory, so
        // its list row has an image file to show.
        bean.setmImage(png(new File(RuntimeEnvironment.getApplication().getFilesDir(), id + ".png"), 40, 30).getPath());
        write(() -> Realm.getDefaultInstance().insertOrUpdate(bean));
    }

    public static FloorBean floor(String propertyId, String id, int order, String image) {
        FloorBean floor = new FloorBean();
        floor.setmId(id);
        floor.setmName("Floor " + id);
        floor.setmPropertyId(propertyId);
        floor.setOrder(order);
        floor.setmFloorImage(image);
        // insertOrUpdate replaces any stored floor with the same id.
        write(() -> Realm.getDefaultInstance().insertOrUpdate(floor));
        return floor;
    }

    public static PointsBean point(FloorBean floor, String id, float x, float y, int order, String color) {
        PointsBean point = new PointsBean();
        point.setmPointId(id);
        point.setmFloorId(floor.getmId());
        point.setmPropertyId(floor.getmPropertyId());
        point.setX(x);
        point.setY(y);
        point.setmOrderNumber(order);
        point.setmImageName("Photo " + id);
        point.setmImageColor(color);
        // Only the exact text "#ff09ee" marks the point as a stair; any other colour string, even
        // the same colour in upper case, gives a plain point.
        point.setmIsStrair("#ff09ee".equals(color));
        write(() -> floor.getmListPoint().add(point));
        return point;
    }

    public static void line(FloorBean floor, PointsBean a, PointsBean b) {
        LineBeans line = new LineBeans();
        // The id joins both point ids with no separator, so points "1" and "2" give "Line_12". The
        // ends copy the points' coordinates at this moment.
        line.setmLineId("Line_" + a.getmPointId() + b.getmPointId());
        line.setmFirstPointId(a.getmPointId());
        line.setmSecondPointId(b.getmPointId());
        line.setStartX(a.getX());
        line.setStartY(a.getY());
        line.setEndX(b.getX());
        line.setEndY(b.getY());
        line.setmLineColor("#000000");
        line.setmFloorId(floor.getmId());
        line.setmPropertyId(floor.getmPropertyId());
        write(() -> floor.getmListLines().add(line));
    }

    /** Launcher → tap the (only) property → "create tour" → the site map, its floor image shown. */
    public static SiteMapActivity siteMap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("ACCESS_KEY_ID", "key").commit();
        Activity list = Robolectric.buildActivity(PropertyActivity.class).setup().get();
        // Runs the main looper's due tasks before the first row of the list is looked up.
        idle(0);
        ((RecyclerView) list.findViewById(R.id.property_rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Each screen is built from the intent its predecessor started, so the click before it
        // must have started an activity.
        Activity view = Robolectric.buildActivity(ViewPropertyActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        view.findViewById(R.id.create_tour).performClick();
        SiteMapActivity site = Robolectric.buildActivity(SiteMapActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
        awaitReady(site.findViewById(R.id.touchble_image));
        return site;
    }

    public static void select(Activity activity, int position) throws Exception {
        ((Spinner) activity.findViewById(R.id.floor_sp)).setSelection(position);
        // Lets the spinner's selection handling run before waiting for the newly chosen floor's
        // image.
        idle(20);
        awaitReady(activity.findViewById(R.id.touchble_image));
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Waits for the image to be decoded, drawing the view as the screen's frames would. */
    public static void awaitReady(SubsamplingScaleImageView view) throws Exception {
        // The deadline is ten seconds of wall time. Each round draws the view, advances the looper
        // by 20 ms and sleeps 20 ms of real time, then the assertion fails if the image is still
        // not ready.
        long end = System.currentTimeMillis() + 10000;
        while (!view.isReady() && System.currentTimeMillis() < end) {
            drawn(view);
            idle(20);
            Thread.sleep(20);
        }
        assertTrue("image not shown in time", view.isReady());
    }

    /** Touches the view point for hold ms (past the long-press time when 1000), then waits out the double-tap time. */
    public static void press(View view, PointF p, long hold) {
        // Both events share the down time t, while each carries the current uptime as its event
        // time. After DOWN the looper advances hold ms; after UP it advances 400 ms.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
            idle(action == MotionEvent.ACTION_DOWN ? hold : 400);
        }
    }

    public static void tap(SubsamplingScaleImageView view, float sx, float sy) {
        // A 50 ms hold stays well short of the 1000 ms that longPress uses.
        press(view, view.sourceToViewCoord(sx, sy), 50);
    }

    public static void longPress(SubsamplingScaleImageView view, float sx, float sy) {
        press(view, view.sourceToViewCoord(sx, sy), 1000);
    }
}
