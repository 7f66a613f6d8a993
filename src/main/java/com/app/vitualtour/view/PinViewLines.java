package com.app.vitualtour.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.app.vitualtour.adapter.MySimpleArrayAdapter;
import com.app.vitualtour.realm.FloorBean;
import com.app.vitualtour.realm.LineBeans;
import com.app.vitualtour.realm.PointsBean;
import com.app.vitualtour.realm.RealmController;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Pin view for linking pins, which saves its own changes to Realm. A tap on a pin selects it, a
 * tap on a second pin of the same floor adds a line between the two, or deletes the line if there
 * is one already, and clears the selection. A long press on a stairs pin opens a dialog to pair it
 * with a stairs pin of another floor.
 */
public class PinViewLines extends PinViewDisplay {

    /**
     * Colour stored on every line made here; onDraw parses it with Color.parseColor.
     */
    private static final String LINE_COLOR = "#000000";

    private FloorBean mCurrentFloor;
    private String mPropertyId;
    private Paint mSelectedPaint;
    private final GestureDetector mGestureDetector;

    public PinViewLines(Context context) {
        this(context, null);
    }

    public PinViewLines(Context context, AttributeSet attr) {
        super(context, attr);
        mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedPaint.setStyle(Paint.Style.STROKE);
        mSelectedPaint.setColor(Color.BLACK);
        mSelectedPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);

        // Taps and long presses are read from the same events the image view uses for pan and
        // zoom.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                PointsBean point = findPin(e.getX(), e.getY());
                if (point != null) {
                    onPinTapped(point);
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                PointsBean point = findPin(e.getX(), e.getY());
                // Only stairs pins can be paired; a long press anywhere else does nothing.
                if (point != null && point.ismIsStrair()) {
                    showStairDialog(point);
                }
            }
        });
    }

    /**
     * Must be set before the user taps: while it is null, findPin finds nothing and taps and long
     * presses do nothing.
     */
    public void setCurrentFloor(FloorBean currentFloor) {
        mCurrentFloor = currentFloor;
    }

    public void setCurrentPropertyId(String propertyId) {
        mPropertyId = propertyId;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is not used, so a tap on a pin also reaches the image view.
        mGestureDetector.onTouchEvent(event);
        // The image view keeps its own pan and zoom.
        return super.onTouchEvent(event);
    }

    /**
     * Returns the first pin whose circle (getRadius() in view pixels around its view position)
     * holds the view point, or null.
     */
    private PointsBean findPin(float x, float y) {
        // Pins can only be placed once the image is ready, and the tap handling needs the current
        // floor.
        if (!isReady() || mListPoints == null || mCurrentFloor == null) {
            return null;
        }
        float radius = getRadius();
        // List order decides which pin wins where circles overlap. The test is in view pixels, so
        // a pin's touch area does not grow with zoom.
        for (PointsBean point : mListPoints) {
            PointF vPoint = sourceToViewCoord(point.getX(), point.getY());
            float dx = vPoint.x - x;
            float dy = vPoint.y - y;
            // Squared distances avoid a square root: with radius 24, dx 15 and dy 18 give 549 ≤
            // 576, which is a hit.
            if (dx * dx + dy * dy <= radius * radius) {
                return point;
            }
        }
        return null;
    }

    private void onPinTapped(PointsBean point) {
        Realm realm = RealmController.getInstance().getRealm();
        // A pin still selected on another floor does not count; the tap starts a new selection.
        List<PointsBean> selected = new ArrayList<>(RealmController.getInstance().getAllSelected(mPropertyId));
        PointsBean first = null;
        // If more than one selected pin is on this floor, the last one found becomes the first
        // end.
        for (PointsBean bean : selected) {
            if (mCurrentFloor.getmId().equals(bean.getmFloorId())) {
                first = bean;
            }
        }

        LineBeans oldLine = null;
        // A tap on the selected pin itself looks up no line and only clears the selection.
        if (first != null && !first.getmPointId().equals(point.getmPointId())) {
            oldLine = RealmController.getInstance().getLineBetweenPoints(first.getmPointId(), point.getmPointId());
        }

        // Realm objects may only be changed inside a transaction, so every change below goes in
        // this one.
        realm.beginTransaction();
        // Every selected pin of the property is cleared, on every floor. At most the tapped pin
        // stays selected.
        for (PointsBean bean : selected) {
            bean.setmIsSelected(false);
        }
        // With no first end, the tapped pin becomes the selection.
        if (first == null) {
            point.setmIsSelected(true);
        } else if (oldLine != null) {
            // Tapping the two ends of an existing line deletes that line instead of adding a
            // second one.
            oldLine.deleteFromRealm();
        } else if (!first.getmPointId().equals(point.getmPointId())) {
            LineBeans line = new LineBeans();
            line.setmLineId("Line_" + UUID.randomUUID());
            line.setmFirstPointId(first.getmPointId());
            line.setmSecondPointId(point.getmPointId());
            // Ends are stored in source coordinates, the same space onDraw converts with
            // sourceToViewCoord.
            line.setStartX(first.getX());
            line.setStartY(first.getY());
            line.setEndX(point.getX());
            line.setEndY(point.getY());
            line.setFromOrder(first.getmOrderNumber());
            line.setToOrder(point.getmOrderNumber());
            line.setmLineColor(LINE_COLOR);
            line.setmFloorId(mCurrentFloor.getmId());
            line.setmPropertyId(mPropertyId);
            // The line is stored by adding it to the current floor's list of lines.
            mCurrentFloor.getmListLines().add(line);
        }
        realm.commitTransaction();
        invalidate();
    }

    /**
     * Lists the stairs pins of the other floors, the current pair checked; the choice pairs both
     * pins with each other, and a pin left by either of them loses its pair.
     */
    private void showStairDialog(final PointsBean point) {
        final List<PointsBean> stairs = RealmController.getInstance().getAllStairPoint(mPropertyId, mCurrentFloor.getmId());
        // With nothing to pair with, no dialog opens.
        if (stairs.isEmpty()) {
            Toast.makeText(getContext(), "No stairs on other floors.", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Connect Stairs")
                .setAdapter(new MySimpleArrayAdapter(getContext(), stairs, point.getmStrairPointId()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PointsBean pair = stairs.get(which);
                        Realm realm = RealmController.getInstance().getRealm();
                        realm.beginTransaction();
                        // Must run before the setters below, because unpair reads each pin's
                        // current pair id and the setters overwrite it.
                        unpair(point);
                        unpair(pair);
                        // The link is written both ways, and each pin also records the other pin's
                        // floor.
                        point.setmStrairPointId(pair.getmPointId());
                        point.setmConnectedFloorId(pair.getmFloorId());
                        pair.setmStrairPointId(point.getmPointId());
                        pair.setmConnectedFloorId(point.getmFloorId());
                        realm.commitTransaction();
                        invalidate();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Clears the pair of the pin that point is paired with, if that pin still points back at it.
     */
    private void unpair(PointsBean point) {
        // A pin with no pair has nothing to clear.
        if (point.getmStrairPointId() == null) {
            return;
        }
        PointsBean old = RealmController.getInstance().getPointtoUpdate(point.getmStrairPointId());
        // A pin that is missing, or already paired elsewhere, is left as it is.
        if (old != null && point.getmPointId().equals(old.getmStrairPointId())) {
            old.setmStrairPointId(null);
            old.setmConnectedFloorId(null);
        }
    }

    @Override
    protected void drawPinExtra(Canvas canvas, PointsBean point, PointF vPoint) {
        if (point.getmIsSelected()) {
            // The selection ring is 1.3 times the radius: 31.2 px around a 24 px pin, outside the
            // fill.
            canvas.drawCircle(vPoint.x, vPoint.y, getRadius() * 1.3f, mSelectedPaint);
        }
    }
}
