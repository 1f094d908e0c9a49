/*
 * Handles zoom and pan itself. Every touch goes to a scale detector and a gesture detector, whose
 * callbacks change a shared matrix and the current scale, and apply pins the image to the view
 * before setting that matrix. zoom clamps the scale between 1 and 4 and falls back to reset when
 * it reaches 1; reset restores the saved scale type. The view consumes every touch, so a click
 * arrives only through the confirmed single tap.
 */
package yzy.cc.util.gallery.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片控件：双指缩放、双击放大/还原、放大后拖动。单击仍交给点击监听。
 * At scale 1 the view keeps the scale type set on it; zooming starts from the matrix that type drew
 * with and switches to MATRIX until the image is back at scale 1.
 */
public class PhotoView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix matrix = new Matrix();
    /**
     * 1 means not zoomed; zoom and the gesture callbacks test scale > 1 to tell whether the matrix
     * is in use.
     */
    private float scale = 1f;
    private ScaleType baseScaleType;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector see the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once a double tap is ruled out, so a double tap never also clicks.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scale > 1f) {
                    reset();
                } else {
                    zoom(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale > 1f) {
                    // distanceX and distanceY are the last move reversed, hence the negation;
                    // apply then keeps the image from leaving a gap.
                    matrix.postTranslate(-distanceX, -distanceY);
                    apply();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed the drag moves the image instead of the pager holding this view.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        }
        // Consumes the event even at scale 1.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Drops the zoom first so the new drawable is laid out with the original scale type.
        reset();
        super.setImageDrawable(drawable);
    }

    private void zoom(float factor, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        // On the first zoom step the matrix starts from the one the scale type produced, so the
        // picture does not jump when the type becomes MATRIX.
        if (scale == 1f) {
            baseScaleType = getScaleType();
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        // Clamped between 1 and 4: at scale 3 a factor of 2 gives 6, cut to 4, so postScale below
        // uses 4 / 3. Shrinking to 1 or below ends in reset.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        if (target == 1f) {
            reset();
            return;
        }
        matrix.postScale(target / scale, target / scale, focusX, focusY);
        scale = target;
        apply();
    }

    /**
     * Keeps the zoomed image over the view: no gap at an edge, centred on an axis where it is
     * smaller than the view.
     */
    private void apply() {
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        // Corrects the position after every scale or drag, horizontally and vertically in turn.
        matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * For a 1000 px wide view, an image mapped to 100–700 is narrower, so it moves by (1000 - 700
     * - 100) / 2 = 100, to 200–800; one mapped to -500–900 is wider and leaves a 100 px gap on the
     * right, so it moves by 1000 - 900 = 100.
     */
    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - end - start) / 2;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    private void reset() {
        // scale is still 0 when the ImageView constructor sets an android:src drawable.
        if (scale > 1f) {
            scale = 1f;
            matrix.reset();
            setScaleType(baseScaleType);
        }
    }
}
