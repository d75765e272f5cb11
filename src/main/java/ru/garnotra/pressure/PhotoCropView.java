/*
 * Shows a bitmap fitted inside the view and lets a finger drag select a rectangle on it. The
 * rectangle is kept in area as fractions 0..1 of the image, together with a count of quarter
 * turns. destination() computes the fitted image rectangle, and both onDraw and onTouchEvent use
 * it to map between screen pixels and fractions. rotate() replaces the bitmap with a turned copy
 * and resets the selection, so selection(float[]) must rotate before it restores an area. crop()
 * turns the fractions into pixel bounds on the current, possibly rotated, bitmap.
 */
package ru.garnotra.pressure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** Rotate and manually select one screen-aligned portion of a camera photo. */
public final class PhotoCropView extends View {
    private Bitmap image;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by destination() on every draw and touch so that no RectF is allocated per frame.
     */
    private final RectF viewport = new RectF();
    private final RectF box = new RectF();
    /**
     * Selection as fractions of the displayed image, not pixels, so it stays valid at any view
     * size; starts as the whole image.
     */
    private final RectF area = new RectF(0f, 0f, 1f, 1f);
    /**
     * Snapshot taken on ACTION_DOWN and put back when a drag is cancelled or ends too small.
     */
    private final RectF previous = new RectF();
    private float anchorX;
    private float anchorY;
    private boolean dragging;
    /**
     * False for the bitmap passed to the constructor, which this view never recycles; true once
     * rotate() has made a copy the view owns.
     */
    private boolean ownsImage;
    /**
     * Quarter turns applied so far, always kept in 0..3 by the modulo in rotate().
     */
    private int turns;

    public PhotoCropView(Context context, Bitmap image) {
        super(context);
        this.image = image;
        setContentDescription("Фото тонометра. Проведите от одного угла экрана тонометра к другому, чтобы выделить все три показателя.");
        setFocusable(true);
    }

    private RectF destination() {
        // Uses the smaller ratio so the whole image fits, centred with bars on the longer side;
        // for example a 1000x500 view and a 4000x3000 image give scale 0.1667, a 666.7x500
        // rectangle, with left edge 166.7.
        float scale = Math.min((float) getWidth() / image.getWidth(),
                (float) getHeight() / image.getHeight());
        float width = image.getWidth() * scale;
        float height = image.getHeight() * scale;
        viewport.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                (getWidth() + width) / 2f, (getHeight() + height) / 2f);
        return viewport;
    }

    public float[] selection() {
        // The fifth element carries the turn count as a float so one array can round-trip through
        // selection(float[]).
        return new float[]{area.left, area.top, area.right, area.bottom, turns};
    }
    public void selection(float[] value) {
        // Accepts four values (turns taken as 0) or five; any other length, a null array or a
        // non-finite element leaves the state untouched.
        if (value == null || value.length != 4 && value.length != 5) return;
        for (float part : value) if (!Float.isFinite(part)) return;
        int desired = value.length == 5 ? Math.round(value[4]) : 0;
        if (desired < 0 || desired > 3) return;
        while (turns != desired) rotate();
        float left = clamp(value[0]), top = clamp(value[1]);
        float right = clamp(value[2]), bottom = clamp(value[3]);
        // Rejects areas narrower or shorter than 3% of the image, the same limit a drag must meet
        // in onTouchEvent; the current area is then kept.
        if (right - left < .03f || bottom - top < .03f) return;
        area.set(left, top, right, bottom);
        invalidate();
    }
    public void reset() { area.set(0f, 0f, 1f, 1f); invalidate(); }

    public void rotate() {
        Matrix matrix = new Matrix();
        matrix.postRotate(90f);
        Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
                image.getHeight(), matrix, false);
        if (rotated == image) {
            turns = (turns + 1) % 4;
            reset();
            return;
        }
        // The old bitmap is recycled only if this view made it, so the caller's original survives
        // the first rotation.
        if (ownsImage && !image.isRecycled()) image.recycle();
        image = rotated;
        ownsImage = true;
        turns = (turns + 1) % 4;
        reset();
    }

    public void dispose() { if (ownsImage && !image.isRecycled()) image.recycle(); }

    public Bitmap crop() {
        // Fractions are rounded to pixels and clamped so the crop is at least one pixel wide and
        // tall; area 0.25..0.75 on an 800-pixel-wide image gives columns 200 to 600.
        int left = clamp(Math.round(area.left * image.getWidth()), 0, image.getWidth() - 1);
        int top = clamp(Math.round(area.top * image.getHeight()), 0, image.getHeight() - 1);
        int right = clamp(Math.round(area.right * image.getWidth()), left + 1,
                image.getWidth());
        int bottom = clamp(Math.round(area.bottom * image.getHeight()), top + 1,
                image.getHeight());
        Bitmap source = Bitmap.createBitmap(image, left, top, right - left, bottom - top);
        // The copy gives the caller an independent ARGB_8888 bitmap, so the intermediate region
        // can be recycled whatever happens to the view's bitmap later.
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, false);
        // createBitmap can hand back the view's own bitmap when the region covers all of it, and
        // that one must not be recycled here.
        if (source != image) source.recycle();
        if (result == null) throw new IllegalStateException("Bitmap copy failed");
        return result;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xff14211e);
        // Guards against drawing a bitmap that dispose() or the dialog has already recycled.
        if (image.isRecycled()) return;
        RectF target = destination();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(image, null, target, paint);
        // Maps the fractional area into screen coordinates inside the fitted image rectangle.
        box.set(target.left + area.left * target.width(), target.top + area.top * target.height(),
                target.left + area.right * target.width(), target.top + area.bottom * target.height());
        paint.setColor(0x88000000);
        // Four rectangles dim the image above, below, left and right of the box, leaving the
        // selection undimmed.
        canvas.drawRect(target.left, target.top, target.right, box.top, paint);
        canvas.drawRect(target.left, box.bottom, target.right, target.bottom, paint);
        canvas.drawRect(target.left, box.top, box.left, box.bottom, paint);
        canvas.drawRect(box.right, box.top, target.right, box.bottom, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
        canvas.drawRect(box, paint);
        // Resets the style so the next onDraw starts from FILL, as its first rectangles expect.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        RectF target = destination();
        if (target.width() <= 0 || target.height() <= 0) return false;
        // Touch points are clamped into 0..1, so dragging past the image edge pins the box to that
        // edge.
        float x = clamp((event.getX() - target.left) / target.width());
        float y = clamp((event.getY() - target.top) / target.height());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the image is refused, so the parent can handle it.
                if (!target.contains(event.getX(), event.getY())) return false;
                previous.set(area);
                anchorX = x; anchorY = y; dragging = true;
                // Stops a scrolling parent from taking over the gesture as a scroll while the box
                // is dragged.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                // Min and max let the drag go in any direction from the anchor and still yield a
                // well-ordered rectangle.
                area.set(Math.min(anchorX, x), Math.min(anchorY, y),
                        Math.max(anchorX, x), Math.max(anchorY, y));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) return false;
                dragging = false;
                // A tap or a tiny drag would otherwise collapse the selection, so the earlier area
                // is restored.
                if (area.width() < .03f || area.height() < .03f) area.set(previous);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false; area.set(previous);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
        }
        // Other actions, such as extra pointers, are consumed only while a drag is in progress.
        return dragging;
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
