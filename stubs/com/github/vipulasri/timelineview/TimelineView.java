// Stand-in for the timelineview library's TimelineView: a vertical timeline cell that draws its marker in the middle
// and the line above and/or below it, depending on whether the row is first, last, alone or in between.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {
    public static final int NORMAL = 0;
    public static final int START = 1;
    public static final int END = 2;
    public static final int ONLYONE = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private Drawable marker;
    private boolean showStartLine = true;
    private boolean showEndLine = true;

    public TimelineView(Context context) {
        this(context, null);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        // XML attributes such as marker, marker size and line colours are not read here, unlike
        // the library, which styles the cell from them.
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2 * density);
    }

    /** The row kind for a list position: START, END, ONLYONE or NORMAL. */
    public static int getTimeLineViewType(int position, int totalSize) {
        if (totalSize == 1) return ONLYONE;
        if (position == 0) return START;
        if (position == totalSize - 1) return END;
        return NORMAL;
    }

    /** A START row has no line above its marker, an END row none below, an ONLYONE row neither. */
    public void initLine(int viewType) {
        showStartLine = viewType != START && viewType != ONLYONE;
        showEndLine = viewType != END && viewType != ONLYONE;
        invalidate();
    }

    public Drawable getMarker() {
        return marker;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (24 * density);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int size = Math.min(getWidth() - left - getPaddingRight(), getHeight() - top - getPaddingBottom());
        if (size <= 0) return;
        float centerX = left + (getWidth() - left - getPaddingRight()) / 2f;
        int markerTop = top + (getHeight() - top - getPaddingBottom() - size) / 2;
        int markerLeft = (int) (centerX - size / 2f);
        if (showStartLine) canvas.drawLine(centerX, 0, centerX, markerTop, paint);
        if (showEndLine) canvas.drawLine(centerX, markerTop + size, centerX, getHeight(), paint);
        if (marker != null) {
            marker.setBounds(markerLeft, markerTop, markerLeft + size, markerTop + size);
            marker.draw(canvas);
        } else {
            canvas.drawCircle(centerX, markerTop + size / 2f, size / 2f, paint);
        }
    }
}
