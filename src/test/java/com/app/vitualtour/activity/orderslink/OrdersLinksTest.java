/*
 * Robolectric tests for the pin ordering screen (AddOrderActivity) and the pin linking screen
 * (SetLinesActivity), run against Realm data rebuilt before each test. Each test reaches its
 * screen through a button on the site map, then waits for the plan view to be ready. It then taps
 * or presses pins at their source coordinates. The assertions read order numbers, selection flags,
 * lines and stair pairings straight from the Realm objects held in the fields, so each one checks
 * what the screen wrote. Order number 1000 marks an unnumbered pin.
 */
package com.app.vitualtour.activity.orderslink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.app.vitualtour.R;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.LineBeans;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.view.PinViewDisplay;
import com.app.vitualtour.view.Pins;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OrdersLinksTest {

    /**
     * Kept from seeding so later assertions can read the pins and lines the screens changed
     * without querying Realm again.
     */
    private FloorBean f1;
    private PointsBean a, b, s1, s2, s3;

    /** F1: A, B, stairs S1 (all unnumbered); F2: stairs S2 (1), S3 (2), T (1000); F3 has no pins. */
    @Before
    public void seed() throws Exception {
        // The property must exist before the floors that name it are created.
        Pins.property("P1");
        f1 = Pins.floor("P1", "F1", 1, null);
        FloorBean f2 = Pins.floor("P1", "F2", 2, null);
        Pins.floor("P1", "F3", 3, null);
        // Arguments are floor, id, source x, source y, order number and colour; S1, S2 and S3
        // share the second colour as stairs, and the rest use the first.
        a = Pins.point(f1, "A", 100, 100, 1000, "#ff0000");
        b = Pins.point(f1, "B", 500, 500, 1000, "#ff0000");
        s1 = Pins.point(f1, "S1", 800, 200, 1000, "#ff09ee");
        s2 = Pins.point(f2, "S2", 300, 300, 1, "#ff09ee");
        s3 = Pins.point(f2, "S3", 700, 700, 2, "#ff09ee");
        Pins.point(f2, "T", 500, 100, 1000, "#ff0000");
    }

    /** Opens the site map from the launcher and presses one of its buttons. */
    private static <T extends Activity> ActivityController<T> open(Class<T> cls, int button) throws Exception {
        Activity site = Pins.siteMap();
        site.findViewById(button).performClick();
        // setup() runs the activity through create, start and resume, built from the intent the
        // site map button started.
        ActivityController<T> c = Robolectric.buildActivity(cls, shadowOf(site).getNextStartedActivity()).setup();
        // Taps are mapped through the plan view's coordinates, so they cannot land on pins until
        // the view is ready.
        Pins.awaitReady((PinViewDisplay) c.get().findViewById(R.id.touchble_image));
        return c;
    }

    private static void tap(Activity a, PointsBean p) {
        // Taps at the pin's source x and y, which the helper maps onto the plan view.
        Pins.tap(a.findViewById(R.id.touchble_image), p.getX(), p.getY());
    }

    private static AlertDialog dialog() {
        // Only the most recent dialog is reachable, so a test must call this right after the
        // action that opens the dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tapsNumberPinsThenClearResets() throws Exception {
        AddOrderActivity order = open(AddOrderActivity.class, R.id.add_order_cv).get();
        // Order numbers follow tap order: B gets 1 and A gets 2, and the second tap on B keeps its
        // 1 instead of renumbering it.
        tap(order, b);
        tap(order, a);
        tap(order, b);
        assertEquals(1, b.getmOrderNumber());
        assertEquals(2, a.getmOrderNumber());
        assertEquals(1000, s1.getmOrderNumber());
        // Clear resets only the floor being shown: every F1 pin goes back to 1000, but S3 on F2
        // keeps its 2.
        order.findViewById(R.id.clear_tv).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the confirmed clear time to finish its write before the loop reads the pins.
        Pins.idle(10);
        for (PointsBean p : f1.getmListPoint()) {
            assertEquals(1000, p.getmOrderNumber());
        }
        assertEquals(2, s3.getmOrderNumber());
    }

    /** With no pinned floor none is selected: a tap on the blank plan and Clear do nothing. */
    @Test
    public void orderScreenWithNoPinnedFloorIgnoresTapAndClear() throws Exception {
        // Emptying every floor's pins leaves the spinner with no floor to select.
        for (FloorBean f : Realm.getDefaultInstance().where(FloorBean.class).findAll()) {
            Pins.write(() -> f.getmListPoint().clear());
        }
        AddOrderActivity order = open(AddOrderActivity.class, R.id.add_order_cv).get();
        Pins.tap(order.findViewById(R.id.touchble_image), 1, 1);
        order.findViewById(R.id.clear_tv).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Neither the tap nor the confirmed Clear may leave a Realm transaction open or close the
        // screen when no floor is selected.
        assertFalse(Realm.getDefaultInstance().isInTransaction());
        assertFalse(order.isFinishing());
    }

    @Test
    public void numberingFollowsTheFloorsOwnMaxAndSkipsEmptyFloors() throws Exception {
        AddOrderActivity order = open(AddOrderActivity.class, R.id.add_order_cv).get();
        Spinner sp = order.findViewById(R.id.floor_sp);
        // F3 has no pins, so the spinner lists only F1 and F2.
        assertEquals(2, sp.getCount());
        tap(order, a);
        // F1 has only unnumbered pins, so A becomes 1.
        assertEquals(1, a.getmOrderNumber());
        Pins.select(order, 1);
        PointsBean t = Realm.getDefaultInstance().where(PointsBean.class).equalTo("mPointId", "T").findFirst();
        tap(order, t);
        // Numbering uses F2's own highest order, S3's 2, so T becomes 3 and not 2 (the 1 given on
        // F1 does not count here).
        assertEquals(3, t.getmOrderNumber());
    }

    @Test
    public void twoTapsLinkPinsAndResumeClearsSelection() throws Exception {
        ActivityController<SetLinesActivity> c = open(SetLinesActivity.class, R.id.link_cv);
        SetLinesActivity lines = c.get();
        tap(lines, a);
        // The first tap only selects A; the second tap on another pin makes the line and clears
        // both selections.
        assertTrue(a.getmIsSelected());
        tap(lines, b);
        assertFalse(a.getmIsSelected());
        assertFalse(b.getmIsSelected());
        assertEquals(1, f1.getmListLines().size());
        LineBeans line = f1.getmListLines().get(0);
        assertEquals("A", line.getmFirstPointId());
        assertEquals("B", line.getmSecondPointId());
        // The line's start is taken from the first pin (A at x 100) and its end from the second (B
        // at y 500), and fromOrder carries A's unnumbered 1000.
        assertEquals(100, line.getStartX(), 0);
        assertEquals(500, line.getEndY(), 0);
        assertEquals(1000, line.getFromOrder());
        assertEquals("F1P1", line.getmFloorId() + line.getmPropertyId());

        tap(lines, s1);
        assertTrue(s1.getmIsSelected());
        // Pausing and resuming drops a pending selection, so a half-made link does not survive
        // leaving the screen.
        c.pause().resume();
        assertFalse(s1.getmIsSelected());
    }

    @Test
    public void linkingLinkedPinsAgainDeletesTheLineAndMissesSelectNothing() throws Exception {
        SetLinesActivity lines = open(SetLinesActivity.class, R.id.link_cv).get();
        PinViewDisplay v = lines.findViewById(R.id.touchble_image);
        PointF pa = v.sourceToViewCoord(a.getX(), a.getY());
        float r = v.getRadius();
        // Offset 0.9r on both axes puts the press about 1.27r from the centre, outside the pin's
        // radius, so nothing is selected.
        Pins.press(v, new PointF(pa.x + r * 0.9f, pa.y + r * 0.9f), 50);
        assertFalse(a.getmIsSelected());
        // Offset 0.7r on both axes gives about 0.99r, just inside the radius, so A is selected.
        Pins.press(v, new PointF(pa.x + r * 0.7f, pa.y - r * 0.7f), 50);
        assertTrue(a.getmIsSelected());
        // Tapping the selected pin again only deselects it and makes no line.
        tap(lines, a);
        assertFalse(a.getmIsSelected());
        assertEquals(0, f1.getmListLines().size());

        tap(lines, a);
        tap(lines, b);
        // Linking the same two pins again, even in reverse order (B then A), deletes their line
        // from Realm and from the floor's list.
        tap(lines, b);
        tap(lines, a);
        assertEquals(0, Realm.getDefaultInstance().where(LineBeans.class).findAll().size());
        assertEquals(0, f1.getmListLines().size());
    }

    /** Picks a row of the stairs dialog (S2, S3 of floor F2), checking its mark first. */
    private static CheckedTextView choose(int row, boolean checked) {
        ListView list = dialog().getListView();
        // Builds the row's view from the adapter so its check mark can be read before the row is
        // clicked.
        CheckedTextView view = (CheckedTextView) list.getAdapter().getView(row, null, list);
        assertEquals(checked, view.isChecked());
        list.performItemClick(view, row, row);
        return view;
    }

    @Test
    public void stairsPairingSetsBothPins() throws Exception {
        SetLinesActivity lines = open(SetLinesActivity.class, R.id.link_cv).get();
        PinViewDisplay v = lines.findViewById(R.id.touchble_image);
        Pins.longPress(v, a.getX(), a.getY());
        // A is not a stairs pin, so a long press on it opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        Pins.longPress(v, s1.getX(), s1.getY());
        // The dialog lists the stairs on other floors, S2 and S3 on F2, and row 1 is S3.
        assertEquals(2, dialog().getListView().getAdapter().getCount());
        assertEquals("Photo S3- Floor F2", choose(1, false).getText().toString());
        // Pairing is written both ways: S1 points to S3 on F2 and S3 points back to S1 on F1.
        assertEquals("S3", s1.getmStrairPointId());
        assertEquals("F2", s1.getmConnectedFloorId());
        assertEquals("S1", s3.getmStrairPointId());
        assertEquals("F1", s3.getmConnectedFloorId());

        Pins.longPress(v, s1.getX(), s1.getY());
        // The pairing with S3 shows as a checked row; the test clicks it again, then picks S2 on
        // the next long press.
        choose(1, true);
        Pins.longPress(v, s1.getX(), s1.getY());
        choose(0, false);
        assertEquals("S2", s1.getmStrairPointId());
        assertEquals("S1", s2.getmStrairPointId());
        assertEquals("F1", s2.getmConnectedFloorId());
        // Moving S1's pairing to S2 clears both of S3's pairing fields.
        assertNull(s3.getmStrairPointId());
        assertNull(s3.getmConnectedFloorId());
    }
}
