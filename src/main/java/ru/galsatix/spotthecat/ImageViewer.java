/*
 * A zoomable, scrollable view that shows one bitmap and reports taps on a target zone inside it.
 * The bitmap is drawn into a rectangle anchored at content origin with size image × mScaleFactor,
 * and the view's scroll offset moves the visible window over it. Touch events go to a pinch
 * detector, which zooms around the focus point, and to a gesture detector, which drags with
 * edge-glow clamping, flings through an OverScroller stepped in computeScroll, and hit-tests
 * single taps. checkSizeAndPosition refits and re-centres after a pinch, on a first draw and after
 * a restored size change. Scale and viewport centre survive recreation through SavedState.
 */
package ru.galsatix.spotthecat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

public class ImageViewer extends View {
    /**
     * Minimum tap target size in dp; the constructors multiply it by display density, so density 2
     * gives a minScaleTargetZoneSize of 96 px.
     */
    private final float minTouchSize = 48f;
    /**
     * Static, so it is shared by every instance: newLevel, loadLevel and Rotate set it, and the
     * next onDraw of any viewer with an image consumes it to fit the image into the view.
     */
    private static boolean mFirstDraw = false;
    private Bitmap mImage = null;
    /**
     * Rectangle in unscaled bitmap pixel coordinates; while it is null no tap completes the level.
     */
    private RectF mTargetZone = null;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Left and top stay 0, and onDraw sets right and bottom to the scaled size, so the bitmap
     * occupies (0,0)-(scaled size) in content coordinates.
     */
    private Rect mCanvasRect = new Rect();
    /**
     * View pixels per bitmap pixel.
     */
    private float mScaleFactor;
    /**
     * Upper zoom bound, 2.5 × density; at density 3 this is 7.5.
     */
    private final float maxScaleFactor;
    private final float maxScaleCoeff = 2.5f;
    private OverScroller mScroller;
    private GestureDetector mGestureDetector;

    // Edge effect / overscroll tracking objects.
    private EdgeEffectCompat mEdgeGlowLeft;
    private EdgeEffectCompat mEdgeGlowRight;
    private EdgeEffectCompat mEdgeGlowTop;
    private EdgeEffectCompat mEdgeGlowBottom;
    private boolean mMeasurementChanged = true;
    /**
     * Set by onRestoreInstanceState so that the next onSizeChanged shifts the restored scroll by
     * half the size change and re-clamps it, then cleared.
     */
    private boolean mScrollToFlag;

    private static boolean DEBUG = false;
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Reused buffer, overwritten on each getscaleTargetZone call to avoid allocating per tap or
     * frame.
     */
    private RectF mScaleTargetZone = new RectF();

    private final float minScaleTargetZoneSize;
    /**
     * Taps count as rapid when each follows the previous one within this many milliseconds.
     */
    private final long singleTapUpTimeout = 1000;
    private final int maxSingleTapUp = 3;
    private int mSingleTapUpCount;
    private long mLastonSingleTapUpTime;

    /**
     * Must be set before the user taps, because onSingleTapUp calls the listener without a null
     * check.
     */
    public void setCallbackListener(Callback mCallbackListener) {
        this.mCallbackListener = mCallbackListener;
    }

    private Callback mCallbackListener;

    /**
     * onComplete fires when a single tap lands in the scaled target zone; onManyTap fires when
     * taps come in too quickly.
     */
    public interface Callback {
        void onComplete();

        void onManyTap();
    }

    /**
     * The density-derived finals must be assigned before init; the same three steps repeat in each
     * constructor.
     */
    public ImageViewer(Context context) {
        super(context);
        float dpfactor = getResources().getDisplayMetrics().density;
        maxScaleFactor = maxScaleCoeff * dpfactor;
        minScaleTargetZoneSize = minTouchSize * dpfactor;
        init(context);
    }

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dpfactor = getResources().getDisplayMetrics().density;
        maxScaleFactor = maxScaleCoeff * dpfactor;
        minScaleTargetZoneSize = minTouchSize * dpfactor;
        init(context);
    }

    public ImageViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float dpfactor = getResources().getDisplayMetrics().density;
        maxScaleFactor = maxScaleCoeff * dpfactor;
        minScaleTargetZoneSize = minTouchSize * dpfactor;
        init(context);
    }

    /**
     * Adds the scroll offset to turn a view-relative tap into content coordinates: scroll (100,50)
     * and tap (20,30) test the point (120,80).
     */
    private boolean checkTapTargetZone(float x, float y) {
        return mTargetZone == null ? false : getscaleTargetZone().contains(getScrollX() + x, getScrollY() + y);
    }

    /**
     * Recycles the previous bitmap before replacing it, so no other holder may still draw it.
     * first can only raise mFirstDraw, never clear it, and the tap counter restarts from this
     * moment.
     */
    public void loadLevel(Level lvl, boolean first) {
        if (mImage != null) mImage.recycle();
        mImage = lvl.image;
        mTargetZone = lvl.targetZone;
        if (!mFirstDraw) mFirstDraw = first;
        mLastonSingleTapUpTime = System.currentTimeMillis();
        mSingleTapUpCount = 0;
        invalidate();
    }

    /**
     * Makes the next draw of any viewer refit its image, since the flag is static.
     */
    public static void newLevel() {
        mFirstDraw = true;
    }

    private void init(Context context) {
        this.mScaleFactor = 1;

        mScrollToFlag = false;
        if (!this.isInEditMode()) {
            // Detectors are not created in the layout editor preview.
            mGestureDetector = new GestureDetector(context, mGestureListener);
            mScaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);
        }

        // Drives both flings and the animated correction from checkSizeAndPosition; computeScroll
        // reads it each frame.
        mScroller = new OverScroller(context);

        final TypedArray a = context.getTheme().obtainStyledAttributes(new int[0]);
        a.recycle();

        this.setHorizontalScrollBarEnabled(true);
        this.setVerticalScrollBarEnabled(true);

        mEdgeGlowLeft = new EdgeEffectCompat(context);
        mEdgeGlowRight = new EdgeEffectCompat(context);
        mEdgeGlowTop = new EdgeEffectCompat(context);
        mEdgeGlowBottom = new EdgeEffectCompat(context);

        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMeasurementChanged) {
            mMeasurementChanged = false;
        }

        if (mImage != null) {
            // The fit is done at draw time because the view has its size by then; inscribed mode
            // sets the fit scale and jumps the scroll without animation.
            if (mFirstDraw) {
                checkSizeAndPosition(true);
                mFirstDraw = false;
            }
            mCanvasRect.right = getScaledWidth();
            mCanvasRect.bottom = getScaledHeight();
            canvas.drawBitmap(mImage, null, mCanvasRect, mPaint);
            // Drawn after the bitmap so the glow lies on top of it.
            drawEdgeEffect(canvas);
        }
        // Debug overlay: crosshair through the viewport centre and the target zone, coloured by
        // checkMinTargetZone according to how many axes it enlarged.
        if (DEBUG) {
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(getScrollX() + 0, getHeight() / 2 + getScrollY(), getWidth() + getScrollX(), getHeight() / 2 + getScrollY(), mPaint);
            canvas.drawLine(getWidth() / 2 + getScrollX(), getScrollY() + 0, getWidth() / 2 + getScrollX(), getHeight() + getScrollY(), mPaint);
            if (mTargetZone != null) {
                canvas.drawRect(getscaleTargetZone(), mPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mScrollToFlag) {
            // Keeps the same content point centred: if the width grows by 200, scrollX drops by
            // 100.
            scrollTo(this.getScrollX() - (w - oldw) / 2, this.getScrollY() - (h - oldh) / 2);
            if (mImage != null) {
                checkSizeAndPosition(false);
            }
            mScrollToFlag = false;
        }
    }

    /**
     * Requires mTargetZone to be non-null. Zone (10,20,30,40) at scale 2 becomes (20,40,60,80)
     * before the minimum-size enlargement.
     */
    private RectF getscaleTargetZone() {
        mScaleTargetZone.left = mScaleFactor * mTargetZone.left;
        mScaleTargetZone.top = mScaleFactor * mTargetZone.top;
        mScaleTargetZone.right = mScaleTargetZone.left + mScaleFactor * mTargetZone.width();
        mScaleTargetZone.bottom = mScaleTargetZone.top + mScaleFactor * mTargetZone.height();
        checkMinTargetZone();
        return mScaleTargetZone;
    }

    /**
     * Grows each axis that is below minScaleTargetZoneSize to exactly that size around its old
     * centre: width 40 with a minimum of 96 gives a deficit of 56, so left moves 28 and right
     * becomes left+96. t counts enlarged axes and only matters for the debug colour.
     */
    private void checkMinTargetZone() {
        float w = mScaleTargetZone.width();
        float h = mScaleTargetZone.height();
        int t = 0;

        w = minScaleTargetZoneSize - w;
        if (w > 0) {
            mScaleTargetZone.left -= w / 2;
            mScaleTargetZone.right = mScaleTargetZone.left + minScaleTargetZoneSize;
            ++t;
        }

        h = minScaleTargetZoneSize - h;
        if (h > 0) {
            mScaleTargetZone.top -= h / 2;
            mScaleTargetZone.bottom = mScaleTargetZone.top + minScaleTargetZoneSize;
            ++t;
        }

        if (DEBUG) {
            switch (t) {
                case 0:
                    mPaint.setColor(Color.GREEN);
                    break;
                case 1:
                    mPaint.setColor(Color.YELLOW);
                    break;
                case 2:
                    mPaint.setColor(Color.RED);
            }
        }
    }

    private void drawEdgeEffect(Canvas canvas) {
        // Glows are cleared when overscroll is disabled; otherwise each unfinished glow is drawn
        // in its own saved canvas transform.
        final int overscrollMode = ViewCompat.getOverScrollMode(this);
        if (overscrollMode != ViewCompat.OVER_SCROLL_ALWAYS &&
                overscrollMode != ViewCompat.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            mEdgeGlowLeft.finish();
            mEdgeGlowRight.finish();
            mEdgeGlowTop.finish();
            mEdgeGlowBottom.finish();
        } else {
            boolean needsInvalidate = false;

            if (!mEdgeGlowLeft.isFinished()) {
                final int restoreCount = canvas.save();
                final int height = getHeight();
                final int width = getWidth();

                // The effect draws along the top edge of its own frame, so rotating by 270 and
                // translating by the scroll maps that edge onto the visible left side; width and
                // height swap for the same reason.
                canvas.rotate(270);
                canvas.translate(-height - getScrollY(), 0);
                mEdgeGlowLeft.setSize(height, width);

                if (mEdgeGlowLeft.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }

            if (!mEdgeGlowRight.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth();
                final int height = getHeight();

                // Rotating by 90 maps the effect onto the right edge of the viewport, offset by
                // the current scroll.
                canvas.rotate(90);
                canvas.translate(getScrollY(), -width - getScrollX());
                mEdgeGlowRight.setSize(height, width);

                if (mEdgeGlowRight.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }

            if (!mEdgeGlowTop.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth();
                final int height = getHeight();

                // The top edge needs only a move to the viewport origin.
                canvas.translate(getScrollX(), getScrollY());
                mEdgeGlowTop.setSize(width, height);

                if (mEdgeGlowTop.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }

            if (!mEdgeGlowBottom.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth();
                final int height = getHeight();

                // Rotating by 180 flips the effect onto the bottom edge of the viewport.
                canvas.rotate(180);
                canvas.translate(-getScrollX() - width, -height - getScrollY());
                mEdgeGlowBottom.setSize(width, height);

                if (mEdgeGlowBottom.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }

            // Asks for another frame while any glow is still animating.
            if (needsInvalidate) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState st = new SavedState(super.onSaveInstanceState());
        st.scaleFactor = mScaleFactor;
        // Stores the viewport centre in content coordinates rather than raw scroll, so a view of
        // another size can re-centre on it: scrollX 300 and width 400 save 500.
        st.scrollX = getScrollX() + getWidth() / 2;
        st.scrollY = getScrollY() + getHeight() / 2;
        return st;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            mScaleFactor = ss.scaleFactor;
            // Uses the current size here; mScrollToFlag lets onSizeChanged correct the position by
            // half of the later size change.
            int scX = ss.scrollX - getWidth() / 2;
            int scY = ss.scrollY - getHeight() / 2;
            scrollTo(scX, scY);
            mScrollToFlag = true;
        } else
            super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the pinch detector first and its result is ignored; the return value
        // comes from super or the gesture detector.
        mScaleGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event) || mGestureDetector.onTouchEvent(event);
    }

    /**
     * The parcel order is float, int, int in both writeToParcel and the Parcel constructor; the
     * two must change together.
     */
    public static class SavedState extends BaseSavedState {
        float scaleFactor;
        int scrollX;
        int scrollY;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(scaleFactor);
            out.writeInt(scrollX);
            out.writeInt(scrollY);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            scaleFactor = in.readFloat();
            scrollX = in.readInt();
            scrollY = in.readInt();
        }
    }

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Stops a running fling on touch-down, and returns true so the detector keeps
            // delivering the rest of the gesture.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A positive distance moves the window right or down. An axis narrower than the view
            // does not scroll. Past an edge, the glow is pulled and the step is cut to land
            // exactly on the edge: scaled width 1000, view 400, scrollX 580 and distanceX 50 give
            // 1030 > 1000, so the glow is pulled by 50/400 and the step becomes 20.
            if (ImageViewer.this.getScaledWidth() < ImageViewer.this.getWidth()) {
                distanceX = 0;
            } else if (ImageViewer.this.getScrollX() + ImageViewer.this.getWidth() + distanceX > ImageViewer.this.getScaledWidth()) {
                mEdgeGlowRight.onPull(distanceX / ImageViewer.this.getWidth());
                distanceX = ImageViewer.this.getScaledWidth() - ImageViewer.this.getWidth() - ImageViewer.this.getScrollX();
            } else if (ImageViewer.this.getScrollX() + distanceX < 0) {
                mEdgeGlowLeft.onPull(distanceX / ImageViewer.this.getWidth());
                distanceX = -ImageViewer.this.getScrollX();
            }

            if (ImageViewer.this.getScaledHeight() < ImageViewer.this.getHeight()) {
                distanceY = 0;
            } else if (ImageViewer.this.getScrollY() + ImageViewer.this.getHeight() + distanceY > ImageViewer.this.getScaledHeight()) {
                mEdgeGlowBottom.onPull(distanceY / ImageViewer.this.getHeight());
                distanceY = ImageViewer.this.getScaledHeight() - ImageViewer.this.getHeight() - ImageViewer.this.getScrollY();
            } else if (ImageViewer.this.getScrollY() + distanceY < 0) {
                mEdgeGlowTop.onPull(distanceY / ImageViewer.this.getHeight());
                distanceY = -ImageViewer.this.getScrollY();
            }

            // The int cast drops fractional pixels of each step.
            ImageViewer.this.scrollBy((int) distanceX, (int) distanceY);
            ImageViewer.this.awakenScrollBars();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int fixedScrollX = ImageViewer.this.getScrollX();
            int fixedScrollY = ImageViewer.this.getScrollY();
            int maxScrollX = ImageViewer.this.getScaledWidth();
            int maxScrollY = ImageViewer.this.getScaledHeight();

            // For an axis narrower than the view the centred offset is negative whenever the gap
            // is at least two pixels, so the check below then refuses the fling.
            if (ImageViewer.this.getScaledWidth() < ImageViewer.this.getWidth()) {
                fixedScrollX = -(ImageViewer.this.getWidth() - ImageViewer.this.getScaledWidth()) / 2;
                maxScrollX = fixedScrollX + ImageViewer.this.getScaledWidth();
            }

            if (ImageViewer.this.getScaledHeight() < ImageViewer.this.getHeight()) {
                fixedScrollY = -(ImageViewer.this.getHeight() - ImageViewer.this.getScaledHeight()) / 2;
                maxScrollY = fixedScrollY + ImageViewer.this.getScaledHeight();
            }

            if (fixedScrollX < 0 || fixedScrollX > maxScrollX ||
                    fixedScrollY < 0 || fixedScrollY > maxScrollY) {
                return false;
            }
            // Velocities are negated because content moves against the finger; the bounds keep the
            // fling inside 0 to scaled size minus view size.
            mScroller.fling(ImageViewer.this.getScrollX(), ImageViewer.this.getScrollY(), -(int) velocityX, -(int) velocityY,
                    0, ImageViewer.this.getScaledWidth() - ImageViewer.this.getWidth(),
                    0, ImageViewer.this.getScaledHeight() - ImageViewer.this.getHeight());
            ImageViewer.this.awakenScrollBars();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The counter restarts at 1 after a pause of a second or more. After loadLevel it is
            // 0, so four quick taps bring it to 4 and are hit-tested normally; the fifth quick tap
            // sees 4 > 3, fires onManyTap, resets the counter and skips the hit test.
            if ((System.currentTimeMillis() - mLastonSingleTapUpTime) < singleTapUpTimeout) {
                if (mSingleTapUpCount > maxSingleTapUp) {
                    mSingleTapUpCount = 0;
                    mCallbackListener.onManyTap();
                    return super.onSingleTapUp(e);
                }
                ++mSingleTapUpCount;
            } else {
                mSingleTapUpCount = 1;
            }
            mLastonSingleTapUpTime = System.currentTimeMillis();
            if (ImageViewer.this.checkTapTargetZone(e.getX(), e.getY())) {
                mCallbackListener.onComplete();
            }
            return super.onSingleTapUp(e);
        }
    };

    /**
     * Truncated to int; 0 with no image, which also makes the scroll range 0.
     */
    private int getScaledWidth() {
        if (mImage != null) {
            return (int) (mImage.getWidth() * mScaleFactor);
        } else {
            return 0;
        }
    }

    private int getScaledHeight() {
        if (mImage != null) {
            return (int) (mImage.getHeight() * mScaleFactor);
        } else {
            return 0;
        }
    }


    /**
     * The scroll bar range equals the scaled content size.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        return getScaledWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getScaledHeight();
    }

    @Override
    public void computeScroll() {
        // Runs during drawing; each step moves to the scroller's position and posts another
        // invalidate until the animation ends.
        if (mScroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            scrollTo(x, y);
            if (oldX != getScrollX() || oldY != getScrollY()) {
                onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);
            }
            postInvalidate();
        }
    }

    private ScaleGestureDetector.OnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            checkSizeAndPosition(false);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        // Only the upper bound is enforced here; onScaleEnd refits when the image ends up smaller
        // than the view on both axes. Near the cap, mScaleFactor 7, cap 7.5 and a step of 1.2 give
        // 8.4, so the step becomes 7.5/7 ≈ 1.071.
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float sfactor;

            if (mScaleFactor * detector.getScaleFactor() > maxScaleFactor) {
                sfactor = maxScaleFactor / mScaleFactor;
                mScaleFactor = maxScaleFactor;
            } else {
                mScaleFactor = mScaleFactor * detector.getScaleFactor();
                sfactor = detector.getScaleFactor();
            }

            // Keeps the content point under the focus fixed: scroll 100, focus 200 and step 1.5
            // give (300 × 1.5) − 200 = 250.
            int newScrollX = (int) ((getScrollX() + detector.getFocusX()) * sfactor - detector.getFocusX());
            int newScrollY = (int) ((getScrollY() + detector.getFocusY()) * sfactor - detector.getFocusY());
            ImageViewer.this.scrollTo(newScrollX, newScrollY);
            return true;
        }
    };

    /**
     * Fits the scale when inscribed is set or the image is smaller than the view on both axes.
     * Each axis is then centred when narrower than the view, else clamped to [0, scaled − view]; a
     * view of 400 over a scaled width of 300 gives scrollX −50. Inscribed mode jumps there, and
     * otherwise startScroll animates the move through computeScroll.
     */
    private void checkSizeAndPosition(boolean inscribed) {
        if (mImage != null) {
            if ((getScaledHeight() < getHeight() && getScaledWidth() < getWidth()) || inscribed) {
                mScaleFactor = getInscribeScaleFactor();
            }
            int newScrollX = getScrollX();
            if (getScaledWidth() < getWidth())
                newScrollX = -(getWidth() - getScaledWidth()) / 2;
            else if (getScrollX() < 0)
                newScrollX = 0;
            else if (getScrollX() > getScaledWidth() - getWidth())
                newScrollX = getScaledWidth() - getWidth();

            int newScrollY = getScrollY();
            if (getScaledHeight() < getHeight())
                newScrollY = -(getHeight() - getScaledHeight()) / 2;
            else if (getScrollY() < 0)
                newScrollY = 0;
            else if (this.getScrollY() > this.getScaledHeight() - getHeight())
                newScrollY = this.getScaledHeight() - getHeight();

            if (newScrollX != getScrollX() || newScrollY != getScrollY()) {
                int startX = getScrollX(), startY = getScrollY();
                int dX = newScrollX - startX;
                int dY = newScrollY - startY;

                if (inscribed)
                {
                    scrollTo(newScrollX, newScrollY);
                } else {
                    mScroller.startScroll(startX, startY, dX, dY);
                }
                this.awakenScrollBars();
            }
        }
    }

    /**
     * Needs a non-null image and target zone. The zone is remapped with the bitmap: clockwise, a
     * point (x,y) goes to (h−y, x), so with h=100 zone (10,20,30,40) becomes (60,10,80,30);
     * counter-clockwise, (x,y) goes to (y, w−x). The static flag makes the next draw refit.
     */
    public void Rotate(boolean right) {
        int h = mImage.getHeight();
        int w = mImage.getWidth();
        Matrix matrix = new Matrix();
        if (right) {
            matrix.postRotate(90);
            mImage = Bitmap.createBitmap(mImage, 0, 0, w, h, matrix, true);
            mTargetZone = new RectF(h - mTargetZone.bottom, mTargetZone.left, h - mTargetZone.top, mTargetZone.right);
        } else {
            matrix.postRotate(-90);
            mImage = Bitmap.createBitmap(mImage, 0, 0, w, h, matrix, true);
            mTargetZone = new RectF(mTargetZone.top, w - mTargetZone.right, mTargetZone.bottom, w - mTargetZone.left);
        }
        mFirstDraw = true;
        invalidate();
    }

    /**
     * After this, onDraw draws nothing and the scaled size reads 0.
     */
    public void FreeMem() {
        if (mImage != null) {
            mImage.recycle();
            mImage = null;
            System.gc();
        }
    }

    public int getImageWidth() {
        return (mImage != null) ? mImage.getWidth() : 0;
    }

    public int getImageHeight() {
        return (mImage != null) ? mImage.getHeight() : 0;
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    /**
     * Does not redraw or re-clamp the scroll, so the caller has to follow up.
     */
    public void setScaleFactor(float scaleFactor) {
        this.mScaleFactor = scaleFactor;
    }

    /**
     * Scales so the image covers the view, matching the axis on which the view is relatively
     * longer, then centres. It needs a non-zero current scale, because the aspect test uses the
     * scaled size. View 400×800 with image 200×200: 0.5 is not > 1, so the scale is 800/200 = 4,
     * giving 800×800 with scrollX 200 and scrollY 0.
     */
    public void setCenterCropParams() {
        if (mImage != null) {
            float dvW = this.getWidth();
            float dvH = this.getHeight();
            float IscW = this.getScaledWidth();
            float IscH = this.getScaledHeight();

            if (dvW / dvH > IscW / IscH) {
                mScaleFactor = dvW / mImage.getWidth();
            } else {
                mScaleFactor = dvH / mImage.getHeight();
            }

            int newScrollX = (this.getScaledWidth() - this.getWidth()) / 2;
            int newScrollY = (this.getScaledHeight() - this.getHeight()) / 2;
            this.setScrollX(newScrollX);
            this.setScrollY(newScrollY);
        }
    }

    /**
     * Returns the scale that fits the whole image inside the view, using the same aspect
     * comparison on the current scaled size. View 400×800 with image 200×100: 0.5 < 2, so the
     * scale is 400/200 = 2, giving 400×200.
     */
    private float getInscribeScaleFactor() {
        float dvW = this.getWidth();
        float dvH = this.getHeight();
        float IscW = this.getScaledWidth();
        float IscH = this.getScaledHeight();
        float scale;
        if (dvW / dvH < IscW / IscH) {
            scale = dvW / mImage.getWidth();
        } else {
            scale = dvH / mImage.getHeight();
        }
        return scale;
    }

    /**
     * Centres the fitted image; the axis with spare room gets a negative offset, so the 400×200
     * example in an 800-high view gets scrollY (200−800)/2 = −300.
     */
    public void setInscribedParams() {
        mScaleFactor = getInscribeScaleFactor();
        int newScrollX = (getScaledWidth() - getWidth()) / 2;
        int newScrollY = (getScaledHeight() - getHeight()) / 2;
        setScrollX(newScrollX);
        setScrollY(newScrollY);
    }
}
