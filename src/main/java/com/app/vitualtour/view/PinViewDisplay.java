package com.app.vitualtour.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import androidx.core.graphics.ColorUtils;

import com.app.vitualtour.realm.LineBeans;
import com.app.vitualtour.realm.PointsBean;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.List;

/**
 * Floor plan view that draws the floor's lines and pins over the image. Pins and lines are kept in
 * image (source) coordinates and placed through sourceToViewCoord on each draw, so they follow
 * zoom and pan.
 */
public class PinViewDisplay extends SubsamplingScaleImageView {

    // Pin radius in dp; getRadius() gives it in view pixels.
    private static final float PIN_RADIUS_DP = 12f;

    protected List<PointsBean> mListPoints;
    protected List<LineBeans> mListLines;

    protected Paint mPinPaint, mLinePaint, mTextPaint;
    private float mRadius;

    public PinViewDisplay(Context context) {
        this(context, null);
    }

    public PinViewDisplay(Context context, AttributeSet attr) {
        super(context, attr);
        // Density turns dp into pixels: at density 2 the radius is 24 px.
        float density = getResources().getDisplayMetrics().density;
        mRadius = PIN_RADIUS_DP * density;

        mPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPinPaint.setStyle(Paint.Style.FILL);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        // Line stroke is 3 dp, so 6 px at density 2.
        mLinePaint.setStrokeWidth(3 * density);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Text size equals the radius, which is half the pin's diameter.
        mTextPaint.setTextSize(mRadius);
        mTextPaint.setFakeBoldText(true);
    }

    /**
     * Keeps the list passed in, not a copy; each draw reads it as it then stands.
     */
    public void updatePoints(List<PointsBean> listPoints) {
        mListPoints = listPoints;
        invalidate();
    }

    public void updateLines(List<LineBeans> listLines) {
        mListLines = listLines;
        invalidate();
    }

    /**
     * Radius of a pin in view pixels; it does not change with zoom.
     */
    public float getRadius() {
        return mRadius;
    }

    /**
     * Clears the image and forgets the pins and lines.
     */
    public void reset() {
        // After recycle the view is not ready, so onDraw draws no pins or lines until a new image
        // loads.
        recycle();
        mListPoints = null;
        mListLines = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // sourceToViewCoord needs a loaded image, so nothing is drawn over the image before that.
        if (!isReady()) {
            return;
        }

        // Lines are drawn first, so pins cover the line ends.
        if (mListLines != null) {
            for (LineBeans line : mListLines) {
                PointF start = sourceToViewCoord(line.getStartX(), line.getStartY());
                PointF end = sourceToViewCoord(line.getEndX(), line.getEndY());
                // A null colour draws black; any other value must be a string that
                // Color.parseColor accepts, or it throws.
                mLinePaint.setColor(parseColor(line.getmLineColor()));
                canvas.drawLine(start.x, start.y, end.x, end.y, mLinePaint);
            }
        }

        if (mListPoints != null) {
            // Text is centred on the pin: the baseline sits half the glyph height below the centre.
            float textOffset = (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            // With ascent -22 and descent 6, textOffset is -8, so the number's baseline sits at y
            // + 8.
            for (PointsBean point : mListPoints) {
                PointF vPoint = sourceToViewCoord(point.getX(), point.getY());
                // The pin colour also picks the number's colour: pure red has luminance about
                // 0.21, above 0.18, so its number is black.
                mPinPaint.setColor(parseColor(point.getmImageColor()));
                // The number is black on a light pin and white on a dark one, so it reads on each.
                mTextPaint.setColor(ColorUtils.calculateLuminance(mPinPaint.getColor()) > 0.18 ? Color.BLACK : Color.WHITE);
                // Circle first, then the subclass extra, then the number, so the number stays on
                // top.
                canvas.drawCircle(vPoint.x, vPoint.y, mRadius, mPinPaint);
                drawPinExtra(canvas, point, vPoint);
                // 1000 marks a pin that has no order number yet.
                if (point.getmOrderNumber() != 1000) {
                    canvas.drawText(String.valueOf(point.getmOrderNumber()), vPoint.x, vPoint.y - textOffset, mTextPaint);
                }
            }
        }
    }

    /**
     * Hook for subclasses to draw more on a pin, after its circle and before its number.
     */
    protected void drawPinExtra(Canvas canvas, PointsBean point, PointF vPoint) {
    }

    /**
     * Null falls back to black; a string Color.parseColor does not accept throws.
     */
    static int parseColor(String color) {
        return color != null ? Color.parseColor(color) : Color.BLACK;
    }
}
