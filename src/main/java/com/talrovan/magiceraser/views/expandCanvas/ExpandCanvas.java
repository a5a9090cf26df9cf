/*
 * Shows a bitmap inside a resizable frame (the corner view) and lets a single finger drag the
 * frame's corners or edge midpoints to grow or shrink the canvas around the image. On release the
 * whole layout is rescaled and shifted with a short animation so the new frame fills 70% of the
 * container along its limiting side. The frame is kept in topLeft and bottomRight, which
 * initCorners fills lazily from the corner view. Touch handling, the two export methods and the
 * ratio presets all read and write those points. setImage must run before touch, export or
 * setRatio, since all of them use the stored bitmap and container size. The frame can be exported
 * as an ARGB image drawn on gray, plus a matching ALPHA_8 mask whose image area is cleared.
 */
package com.talrovan.magiceraser.views.expandCanvas;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrovan.magiceraser.R;

import com.talrovan.magiceraser.utils.AppContext;

import model.AspectRatio;

public class ExpandCanvas extends RelativeLayout {
    /**
     * Minimum frame size and the handle, border and inset sizes are read from dimension resources
     * when the class loads, so the AppContext singleton must already hold its resources by then.
     */
    public static final int MIN_RECT_WIDTH = AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.expand_min_rectangle_width);
    public static final int MIN_RECT_HEIGHT = AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.expand_min_rectangle_height);
    public static final float CIRCLE_RADIUS = AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.expand_circle_radius);
    public static final float BORDER_WIDTH = AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.expand_border_width);
    public static final int TOUCH_SIZE = AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.expand_touch_size);
    /**
     * Gap, in pixels, kept between the frame edge and the image, and between the frame and this
     * view's edges when dragging.
     */
    public static final int INITIAL_OFFSET = AppContext.getInstance().getResources().getDimensionPixelSize(R.dimen.expand_initial_offset);
    /**
     * Hit radius for handles in this view's coordinates; it is multiplied by the current shrink
     * factor so handles keep the same size on screen.
     */
    public int touchRadius = TOUCH_SIZE;
    public ResizableCornerView cornerView;
    public ImageView imageView;
    public View backgroundView;
    /**
     * Frame corners as they were at the last finger release, used to measure how much a drag
     * changed the frame.
     */
    public PointF prevTopLeft;
    public PointF prevBottomRight;
    /**
     * Current frame corners in this view's coordinates, since touch points are compared against
     * them directly; null until initCorners runs.
     */
    public PointF topLeft;
    public PointF bottomRight;
    public Bitmap bitmap;
    /**
     * The else-if chain in ACTION_DOWN sets at most one of these flags per gesture, and ACTION_UP
     * clears them all.
     */
    public boolean draggingBottomRight = false;
    public boolean draggingBottomLeft = false;
    public boolean draggingTopRight = false;
    public boolean draggingTopLeft = false;
    public boolean draggingBottom = false;
    public boolean draggingTop = false;
    public boolean draggingLeft = false;
    public boolean draggingRight = false;
    /**
     * Size of the area this canvas is fitted into, given to setImage; the frame targets 70% of it.
     */
    public float containerWidth = 0;
    public float containerHeight = 0;
    /**
     * -1 means no position has been recorded yet; onLayout stores the first laid-out position, and
     * setRatio returns to it.
     */
    public float originalX = -1;
    public float originalY = -1;
    public boolean keepAspectRatio = false;
    /**
     * Width divided by height of the frame, enforced only while keepAspectRatio is true.
     */
    public float aspectRatio = 1.0f;
    /**
     * Set by touch-down, rotation and fixed ratio presets, and cleared by setImage.
     */
    public boolean changed = false;

    /**
     * Inflates the layout into this view and keeps references to the resizable frame, the image
     * and the background behind the image.
     */
    public ExpandCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_expand_canvas, this, true);
        cornerView = view.findViewById(R.id.resizable_view);
        imageView = view.findViewById(R.id.iv_image);
        backgroundView = view.findViewById(R.id.v_background);
    }

    /**
     * Sizes the frame, image and background for a new bitmap, then animates back to the recorded
     * position. The side that limits the fit is chosen by comparing ratios. With a 1000x1500
     * container and a 4000x3000 bitmap, 1.33 > 0.67 picks width. The frame becomes 700 wide; with
     * an inset of 20 the image is 660x495 and the frame is 700x535.
     */
    public final void setImage(Bitmap bitmap, float containerWidth, float containerHeight) {
        float ratio;
        boolean width = false;
        this.containerHeight = containerHeight;
        this.containerWidth = containerWidth;
        this.bitmap = bitmap;
        ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        aspectRatio = ratio;
        width = ratio > this.containerWidth / this.containerHeight;
        ViewGroup.LayoutParams cornerLayoutParams = cornerView.getLayoutParams();
        ViewGroup.LayoutParams backgroundLayoutParams = backgroundView.getLayoutParams();
        ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();
        if (width) {
            cornerLayoutParams.width = Math.round(this.containerWidth * 0.7f);
            imageLayoutParams.width = cornerLayoutParams.width - INITIAL_OFFSET * 2;
            imageLayoutParams.height = Math.round(imageLayoutParams.width / ratio);
            cornerLayoutParams.height = imageLayoutParams.height + INITIAL_OFFSET * 2;
        } else {
            cornerLayoutParams.height = Math.round(this.containerHeight * 0.7f);
            imageLayoutParams.height = cornerLayoutParams.height - INITIAL_OFFSET * 2;
            imageLayoutParams.width = Math.round(imageLayoutParams.height * ratio);
            cornerLayoutParams.width = imageLayoutParams.width + INITIAL_OFFSET * 2;
        }
        // The background covers exactly the image, so the frame starts with no expansion beyond
        // it.
        backgroundLayoutParams.width = imageLayoutParams.width;
        backgroundLayoutParams.height = imageLayoutParams.height;
        cornerView.setLayoutParams(cornerLayoutParams);
        backgroundView.setLayoutParams(backgroundLayoutParams);
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setImageBitmap(bitmap);

        float actualScale;
        // The shrink factor is the image's limiting side over 70% of the container. In the example
        // above this is 660 / 700 ≈ 0.94, so the view is scaled by about 1.06.
        float imageRatio = ((float) cornerLayoutParams.width - INITIAL_OFFSET * 2) / ((float) cornerLayoutParams.height - INITIAL_OFFSET * 2);
        float containerRatio = this.containerWidth / this.containerHeight;
        if (imageRatio > containerRatio) {
            actualScale = (float) (cornerLayoutParams.width - INITIAL_OFFSET *2) / (this.containerWidth * 0.7f);
        } else {
            actualScale = (float) (cornerLayoutParams.height - INITIAL_OFFSET *2)  / (this.containerHeight * 0.7f);
        }

        float scale = 1 / actualScale;
        float pivotX = getWidth() / 2f;
        float pivotY = getHeight() / 2f;

        // The corner view is told the shrink factor, presumably so its drawn handles and border
        // offset the view's scale, and the touch radius is scaled the same way.
        cornerView.setScale(actualScale);
        touchRadius = Math.round(TOUCH_SIZE * actualScale);
        // Scaling pivots on the view centre; originalX and originalY are still -1 if no layout has
        // happened yet.
        animateTo(originalX, originalY, pivotX, pivotY, scale, scale);
        changed = false;
    }

    /**
     * Reads the corners from the corner view only when they are null, so drags keep their own
     * values until setRatio clears them. The previous-corner copies are made at the same moment,
     * so they start equal to the current corners.
     */
    public final void initCorners() {
        if (topLeft == null) {
            topLeft = new PointF(cornerView.getActualLeft(), cornerView.getActualTop());
            prevTopLeft = new PointF(topLeft.x, topLeft.y);
        }
        if (bottomRight == null) {
            bottomRight = new PointF(cornerView.getActualRight(), cornerView.getActualBottom());
            prevBottomRight = new PointF(bottomRight.x, bottomRight.y);
        }
    }

    /**
     * A touch hits a handle when its straight-line distance is at most touchRadius, edge included.
     */
    public final boolean isTouchingPoint(float touchX, float touchY, float pointX, float pointY) {
        double distance = Math.hypot(pointX - touchX, pointY - touchY);
        return distance <= touchRadius;
    }

    /**
     * Starts six separate 200 ms animations for position, pivot and scale at the same moment. Each
     * begins from the property's current value, so a call made during a running animation starts
     * from wherever the view is at that point.
     */
    public final void animateTo(float toX, float toY, float pivotX, float pivotY, float scaleX, float scaleY) {
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(this, "x", getX(), toX);
        xAnimator.setDuration(200);
        xAnimator.start();

        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(this, "y", getY(), toY);
        yAnimator.setDuration(200);
        yAnimator.start();

        ObjectAnimator pivotXAnimator = ObjectAnimator.ofFloat(this, "pivotX", getPivotX(), pivotX);
        pivotXAnimator.setDuration(200);
        pivotXAnimator.start();

        ObjectAnimator pivotYAnimator = ObjectAnimator.ofFloat(this, "pivotY", getPivotY(), pivotY);
        pivotYAnimator.setDuration(200);
        pivotYAnimator.start();

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", getScaleX(), scaleX);
        scaleXAnimator.setDuration(200);
        scaleXAnimator.start();

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", getScaleY(), scaleY);
        scaleYAnimator.setDuration(200);
        scaleYAnimator.start();
    }


    /**
     * Renders the frame area at 1920 pixels along its longer side. The image is drawn over gray,
     * positioned and rotated as on screen.
     */
    public Bitmap getImageBitmap() {
        initCorners();
        // Frame width over height decides the output size. A 600x800 frame gives ratio 0.75, so
        // the output is 1440x1920; a 0 height here would make the ratio infinite.
        float ratio = (bottomRight.x - topLeft.x)/ (bottomRight.y - topLeft.y);
        int width = ratio < 1 ? Math.round(ratio * 1920) : 1920;
        int height = ratio < 1 ? 1920 : Math.round(1920 / ratio);
        // Output pixels per view pixel, 1440 / 600 = 2.4 in the example; height uses the same
        // factor because the output keeps the frame's ratio.
        float rate = width / (bottomRight.x - topLeft.x);
        // Maps bitmap pixels to the image view's on-screen pixels, assuming the bitmap fills the
        // view's height.
        float scaleBitmap = imageView.getHeight () / (float) bitmap.getHeight ();
        // The image is taken to be centred in this view, so its left edge is width/2 -
        // imageWidth/2. Subtracting the frame's left edge gives its offset inside the frame, which
        // is then converted to output pixels.
        float translateX = (float) (getWidth() / 2f - topLeft.x - imageView.getWidth() / 2f) * rate;
        float translateY = (float) (getHeight() / 2f - topLeft.y - imageView.getHeight() / 2f) * rate;
        float rotate = imageView.getRotation();
        Bitmap bitmapExpand = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapExpand);
        // Gray marks the expanded area that the image does not cover.
        canvas.drawColor(Color.GRAY);
        Matrix matrix = new Matrix();
        // Scale first, then translate, then rotate about the image's centre in output coordinates,
        // matching the image view's rotation about its own centre.
        matrix.postScale(rate * scaleBitmap, rate * scaleBitmap);
        matrix.postTranslate(translateX, translateY);
        matrix.postRotate(rotate, translateX + imageView.getWidth() * rate / 2f, translateY + imageView.getHeight() * rate / 2f);
        canvas.drawBitmap(bitmap, matrix, null);

        return bitmapExpand;
    }

    /**
     * Builds an ALPHA_8 mask the size of getImageBitmap's output. It starts fully opaque, and the
     * area where the image is drawn is then cleared.
     */
    public Bitmap getMaskBitmap() {
        initCorners();
        float ratio = (bottomRight.x - topLeft.x)/ (bottomRight.y - topLeft.y);
        int width = ratio < 1 ? Math.round(ratio * 1920) : 1920;
        int height = ratio < 1 ? 1920 : Math.round(1920 / ratio);
        float rate = width / (bottomRight.x - topLeft.x);
        float scaleBitmap = imageView.getHeight() / (float) bitmap.getHeight ();
        float translateX = (float) (getWidth() / 2f - topLeft.x - imageView.getWidth() / 2f) * rate;
        float translateY = (float) (getHeight() / 2f - topLeft.y - imageView.getHeight() / 2f) * rate;
        float rotate = imageView.getRotation();
        Bitmap blackBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvasBlack = new Canvas(blackBitmap);
        // Only the alpha channel is stored in ALPHA_8, so filling with opaque white makes every
        // pixel fully opaque before clearing.
        canvasBlack.drawColor(0xFFFFFFFF);
        Paint paintClear = new Paint();
        // CLEAR sets to zero the pixels that the drawn bitmap covers, which cuts the image's area
        // out of the opaque mask.
        paintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The cut-out is drawn 2% smaller and moved in by 1% of the scaled image size on each
        // side. For an image drawn 1000 pixels wide, the hole is 980 wide and starts 10 in,
        // leaving a thin opaque strip over the image edges.
        float expand = scaleBitmap * rate * 0.01f;
        float translateClearX = expand * bitmap.getWidth();
        float translateClearY = expand * bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleBitmap * rate * 0.98f, scaleBitmap * rate * 0.98f);
        matrix.postTranslate(translateX + translateClearX, translateY + translateClearY);
        // Rotation uses the same centre as getImageBitmap, so the inset hole stays centred on the
        // rotated image.
        matrix.postRotate(rotate, translateX + imageView.getWidth() * rate / 2f, translateY + imageView.getHeight() * rate / 2f);
        canvasBlack.drawBitmap(bitmap, matrix, paintClear);

        return blackBitmap;
    }
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        if (originalX == -1 && originalY == -1) {
            originalX = getX();
            originalY = getY();
        }
        super.onLayout(changed, l, t, r, b);
    }


    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Multi-touch is refused by returning false, so this gesture is not consumed here.
        if (event.getPointerCount() > 1) {
            return false;
        }
        initCorners();

        float x = event.getX();
        float y = event.getY();

        // Drag bounds stay INITIAL_OFFSET inside this view and at most 1.5 image sizes from the
        // centre, whichever is tighter. For a 1080 wide view with a 200 wide image and inset 20:
        // left is max(20, 240) = 240 and right is min(1060, 840) = 840.
        float containerLeft = (float) Math.max(INITIAL_OFFSET, getWidth() / 2.0 - (imageView.getWidth() * 1.5));
        float containerTop = (float) Math.max(INITIAL_OFFSET, getHeight() / 2.0 - (imageView.getHeight() * 1.5));
        float containerRight = (float) Math.min(getWidth() - INITIAL_OFFSET, getWidth() / 2.0 + (imageView.getWidth() * 1.5));
        float containerBottom = (float) Math.min(getHeight() - INITIAL_OFFSET, getHeight() / 2.0 + (imageView.getHeight() * 1.5));

        float clampedX = Math.min(containerRight, Math.max(containerLeft, x));
        float clampedY = Math.min(containerBottom, Math.max(containerTop, y));

        switch (event.getAction()) {
            // Corners are tested before edge midpoints, bottom-right first, so overlapping hit
            // circles resolve in this order. Midpoints can only be grabbed in free-ratio mode.
            case MotionEvent.ACTION_DOWN:
                // changed is set on any touch-down, even one that grabs no handle.
                changed = true;
                if (isTouchingPoint(clampedX, clampedY, bottomRight.x, bottomRight.y)) {
                    draggingBottomRight = true;
                } else if (isTouchingPoint(clampedX, clampedY, topLeft.x, topLeft.y)) {
                    draggingTopLeft = true;
                } else if (isTouchingPoint(clampedX, clampedY, topLeft.x, bottomRight.y)) {
                    draggingBottomLeft = true;
                } else if (isTouchingPoint(clampedX, clampedY, bottomRight.x, topLeft.y)) {
                    draggingTopRight = true;
                } else if (!keepAspectRatio && isTouchingPoint(clampedX, clampedY, (bottomRight.x + topLeft.x) / 2, topLeft.y)) {
                    draggingTop = true;
                } else if (!keepAspectRatio && isTouchingPoint(clampedX, clampedY, (bottomRight.x + topLeft.x) / 2, bottomRight.y)) {
                    draggingBottom = true;
                } else if (!keepAspectRatio && isTouchingPoint(clampedX, clampedY, topLeft.x, (bottomRight.y + topLeft.y) / 2)) {
                    draggingLeft = true;
                } else if (!keepAspectRatio && isTouchingPoint(clampedX, clampedY, bottomRight.x, (bottomRight.y + topLeft.y) / 2)) {
                    draggingRight = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Each corner drag first moves the frame's x edge and enforces MIN_RECT_WIDTH.
                // With a fixed ratio, the y edge is then derived from the width. If that passes
                // the drag bounds, y is clamped and x is recomputed back from the ratio.
                if (draggingBottomRight) {
                    bottomRight.x = clampedX;
                    if (bottomRight.x - topLeft.x < MIN_RECT_WIDTH) {
                        bottomRight.x = topLeft.x + MIN_RECT_WIDTH;
                    }
                    if (keepAspectRatio) {
                        bottomRight.y = topLeft.y + (bottomRight.x - topLeft.x) / aspectRatio;
                        if (bottomRight.y > containerBottom) {
                            bottomRight.y = containerBottom;
                            bottomRight.x = topLeft.x + (bottomRight.y - topLeft.y) * aspectRatio;
                        }
                    } else {
                        bottomRight.y = clampedY;

                        if (bottomRight.y - topLeft.y < MIN_RECT_HEIGHT) {
                            bottomRight.y = topLeft.y + MIN_RECT_HEIGHT;
                        }
                    }
                    // The corner view takes float bounds, while the background needs whole pixels,
                    // so its edges are rounded. These calls move edges directly without a layout
                    // pass.
                    cornerView.setRight(bottomRight.x);
                    backgroundView.setRight(Math.round(bottomRight.x));
                    cornerView.setBottom(bottomRight.y);
                    backgroundView.setBottom(Math.round(bottomRight.y));
                } else if (draggingTopLeft) {
                    topLeft.x = clampedX;
                    if (bottomRight.x - topLeft.x < MIN_RECT_WIDTH) {
                        topLeft.x = bottomRight.x - MIN_RECT_WIDTH;
                    }
                    if (keepAspectRatio) {
                        topLeft.y = bottomRight.y - (bottomRight.x - topLeft.x) / aspectRatio;
                        if (topLeft.y < containerTop) {
                            topLeft.y = containerTop;
                            topLeft.x = bottomRight.x - (bottomRight.y - topLeft.y) * aspectRatio;
                        }
                    } else {
                        topLeft.y = clampedY;
                        if (bottomRight.y - topLeft.y < MIN_RECT_HEIGHT) {
                            topLeft.y = bottomRight.y - MIN_RECT_HEIGHT;
                        }
                    }
                    cornerView.setLeft(topLeft.x);
                    backgroundView.setLeft(Math.round(topLeft.x));
                    cornerView.setTop(topLeft.y);
                    backgroundView.setTop(Math.round(topLeft.y));
                } else if (draggingBottomLeft) {
                    topLeft.x = clampedX;
                    if (bottomRight.x - topLeft.x < MIN_RECT_WIDTH) {
                        topLeft.x = bottomRight.x - MIN_RECT_WIDTH;
                    }
                    if (keepAspectRatio) {
                        bottomRight.y = topLeft.y + (bottomRight.x - topLeft.x) / aspectRatio;
                        if (bottomRight.y > containerBottom) {
                            bottomRight.y = containerBottom;
                            topLeft.x = bottomRight.x - (bottomRight.y - topLeft.y) * aspectRatio;
                        }
                    } else {
                        bottomRight.y = clampedY;
                        if (bottomRight.y - topLeft.y < MIN_RECT_HEIGHT) {
                            bottomRight.y = topLeft.y + MIN_RECT_HEIGHT;
                        }
                    }
                    cornerView.setLeft(topLeft.x);
                    backgroundView.setLeft(Math.round(topLeft.x));
                    cornerView.setBottom(bottomRight.y);
                    backgroundView.setBottom(Math.round(bottomRight.y));
                } else if (draggingTopRight) {
                    bottomRight.x = clampedX;
                    if (bottomRight.x - topLeft.x < MIN_RECT_WIDTH) {
                        bottomRight.x = topLeft.x + MIN_RECT_WIDTH;
                    }
                    if (keepAspectRatio) {
                        topLeft.y = bottomRight.y - (bottomRight.x - topLeft.x) / aspectRatio;
                        if (topLeft.y < containerTop) {
                            topLeft.y = containerTop;
                            bottomRight.x = topLeft.x + (bottomRight.y - topLeft.y) * aspectRatio;
                        }
                    } else {
                        topLeft.y = clampedY;
                        if (bottomRight.y - topLeft.y < MIN_RECT_HEIGHT) {
                            topLeft.y = bottomRight.y - MIN_RECT_HEIGHT;
                        }
                    }
                    cornerView.setRight(bottomRight.x);
                    backgroundView.setRight(Math.round(bottomRight.x));
                    cornerView.setTop(topLeft.y);
                    backgroundView.setTop(Math.round(topLeft.y));
                } else if (draggingTop) {
                    topLeft.y = clampedY;
                    if (bottomRight.y - topLeft.y < MIN_RECT_HEIGHT) {
                        topLeft.y = bottomRight.y - MIN_RECT_HEIGHT;
                    }
                    // The minimum-height step can move the top above the drag bounds, so this
                    // later check brings it back to INITIAL_OFFSET and takes priority.
                    if (topLeft.y < INITIAL_OFFSET) {
                        topLeft.y = INITIAL_OFFSET;
                    }
                    cornerView.setTop(topLeft.y);
                    backgroundView.setTop(Math.round(topLeft.y));
                } else if (draggingBottom) {
                    bottomRight.y = clampedY;
                    if (bottomRight.y - topLeft.y < MIN_RECT_HEIGHT) {
                        bottomRight.y = topLeft.y + MIN_RECT_HEIGHT;
                    }
                    if (bottomRight.y > getHeight() - INITIAL_OFFSET) {
                        bottomRight.y = getHeight() - INITIAL_OFFSET;
                    }
                    cornerView.setBottom(bottomRight.y);
                    backgroundView.setBottom(Math.round(bottomRight.y));
                } else if (draggingLeft) {
                    topLeft.x = clampedX;
                    if (bottomRight.x - topLeft.x < MIN_RECT_WIDTH) {
                        topLeft.x = bottomRight.x - MIN_RECT_WIDTH;
                    }
                    if (topLeft.x < INITIAL_OFFSET) {
                        topLeft.x = INITIAL_OFFSET;
                    }
                    cornerView.setLeft(topLeft.x);
                    backgroundView.setLeft(Math.round(topLeft.x));
                } else if (draggingRight) {
                    bottomRight.x = clampedX;
                    if (bottomRight.x - topLeft.x < MIN_RECT_WIDTH) {
                        bottomRight.x = topLeft.x + MIN_RECT_WIDTH;
                    }
                    if (bottomRight.x > getWidth() - INITIAL_OFFSET) {
                        bottomRight.x = getWidth() - INITIAL_OFFSET;
                    }
                    cornerView.setRight(bottomRight.x);
                    backgroundView.setRight(Math.round(bottomRight.x));
                }
                // Redraws this view after the frame edges change.
                invalidate();
                break;

            // Works out how far to shift the view so the frame stays in place once the view is
            // rescaled about the frame's centre. Dragging the right edge from 400 to 500 gives
            // deltaX = (500 - 400) / 2 = 50, so x drops by 50. Dragging the left edge the same way
            // gives -50, so x rises by 50.
            case MotionEvent.ACTION_UP:
                initCorners();
                // The prev/next swap depends on which side moved. The dragging flags must
                // therefore still be set here, before they are reset below.
                float prevWidth = (draggingBottomLeft || draggingTopLeft || draggingLeft) ? prevBottomRight.x - prevTopLeft.x : bottomRight.x - topLeft.x;
                float nextWidth = (draggingBottomLeft || draggingTopLeft || draggingLeft) ? bottomRight.x - topLeft.x : prevBottomRight.x - prevTopLeft.x;
                float deltaX = (prevWidth - nextWidth) / 2f;

                // Vertical counterpart: growing the bottom by 100 gives deltaY = -50, moving y up
                // by 50, while growing the top by 100 moves it down by 50.
                float prevHeight = (draggingBottomLeft || draggingBottomRight || draggingBottom) ? prevBottomRight.y - prevTopLeft.y : bottomRight.y - topLeft.y;
                float nextHeight = (draggingBottomLeft || draggingBottomRight || draggingBottom) ? bottomRight.y - topLeft.y : prevBottomRight.y - prevTopLeft.y;
                float deltaY = (prevHeight - nextHeight) / 2f;

                float endX = getX() - deltaX;
                float endY = getY() + deltaY;

                // The released frame becomes the baseline for the next gesture's deltas.
                prevTopLeft = new PointF(topLeft.x, topLeft.y);
                prevBottomRight = new PointF(bottomRight.x, bottomRight.y);

                // Reset dragging flags
                draggingBottomRight = false;
                draggingTopLeft = false;
                draggingBottomLeft = false;
                draggingTopRight = false;
                draggingTop = false;
                draggingBottom = false;
                draggingLeft = false;
                draggingRight = false;

                // Same fit rule as setImage but using the whole frame: a 1000 wide frame that
                // limits the fit in a 1080 wide container gives 1000 / 756 ≈ 1.32. The view is
                // then scaled by about 0.76, and the touch radius grows by 1.32 so it stays the
                // same on screen.
                float cornerLayoutParamTotalWidth = bottomRight.x - topLeft.x;
                float cornerLayoutParamTotalHeight =bottomRight.y - topLeft.y;
                float ratio = cornerLayoutParamTotalWidth / cornerLayoutParamTotalHeight;
                float containerRatio = this.containerWidth / this.containerHeight;

                float actualScale;
                if (ratio > containerRatio) {
                    actualScale = cornerLayoutParamTotalWidth / (this.containerWidth * 0.7f);
                } else {
                    actualScale = cornerLayoutParamTotalHeight / (this.containerHeight * 0.7f);
                }

                float scale = 1 / actualScale;
                // Scaling now pivots on the frame centre rather than the view centre.
                float endPivotX = (bottomRight.x + topLeft.x) / 2f;
                float endPivotY = (bottomRight.y + topLeft.y) / 2f;

                cornerView.setScale(actualScale);
                touchRadius = Math.round(TOUCH_SIZE * actualScale);
                animateTo(endX, endY, endPivotX, endPivotY, scale, scale);
                break;

            default:
                // Any other action, such as cancel, is passed to RelativeLayout and leaves the
                // drag state as it is.
                return super.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Resets the view through setImage, then for a fixed preset resizes the frame to that ratio
     * around the unchanged image. The corners are cleared at the end, so the next touch or export
     * reads the new frame from the corner view.
     */
    public void setRatio(AspectRatio ratio) {
        initCorners();
        float width = containerWidth;
        float height = containerHeight;
        setImage(bitmap, width, height);

        setScaleX(1.0f);
        setScaleY(1.0f);
        // Because setRotation is overridden, this zeroes the image's rotation rather than the
        // layout's, and it also sets changed to true.
        setRotation(0);
        setX(originalX);
        setY(originalY);
        // Free mode restores the bitmap's own ratio and shows the midpoint handles; a fixed preset
        // below overrides both.
        aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        keepAspectRatio = false;
        cornerView.showMidHandles = true;
        cornerView.invalidate();
        if (ratio != AspectRatio.FREE) {
            changed = true;

            cornerView.showMidHandles = false;
            cornerView.invalidate();
            keepAspectRatio = true;

            // Each preset maps to a fixed width-over-height value; presets not listed keep the
            // bitmap's ratio while still locking it.
            if (ratio == AspectRatio.XPOST || ratio == AspectRatio.INSTAPOST) {
                aspectRatio = 1.0f;
            } else if (ratio == AspectRatio.FBPOST) {
                aspectRatio = 1.7824194f;
            } else if (ratio == AspectRatio.STORY) {
                aspectRatio = 0.5625f;
            } else if (ratio == AspectRatio.SIZE11) {
                aspectRatio = 1.0f;
            } else if (ratio == AspectRatio.SIZE34) {
                aspectRatio = 0.75f;
            } else if (ratio == AspectRatio.SIZE43) {
                aspectRatio = 1.33333333333f;
            } else if (ratio == AspectRatio.SIZE169) {
                aspectRatio = 1.77777777778f;
            } else if (ratio == AspectRatio.SIZE916) {
                aspectRatio = 0.5625f;
            }
            float imageRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            // When the target ratio is narrower than the image, width limits the fit. The frame
            // gets its height from the ratio, which makes it taller than the image. For a 660x495
            // image and ratio 1.0, the frame interior is 660x660. Otherwise the frame takes its
            // width from the ratio and is wider than the image.
            boolean widthGreater = aspectRatio < (float) bitmap.getWidth() / (float) bitmap.getHeight();
            ViewGroup.LayoutParams cornerLayoutParams = cornerView.getLayoutParams();
            ViewGroup.LayoutParams backgroundLayoutParams = backgroundView.getLayoutParams();
            ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();
            if (widthGreater) {
                cornerLayoutParams.width = Math.round(this.containerWidth * 0.7f);
                imageLayoutParams.width = cornerLayoutParams.width - INITIAL_OFFSET * 2;
                imageLayoutParams.height = Math.round(imageLayoutParams.width / imageRatio);
                cornerLayoutParams.height = Math.round(imageLayoutParams.width / aspectRatio) + INITIAL_OFFSET * 2;
            } else {
                cornerLayoutParams.height = Math.round(this.containerHeight * 0.7f);
                imageLayoutParams.height = cornerLayoutParams.height - INITIAL_OFFSET * 2;
                imageLayoutParams.width = Math.round(imageLayoutParams.height * imageRatio);
                cornerLayoutParams.width = Math.round(imageLayoutParams.height * aspectRatio) + INITIAL_OFFSET * 2;
            }
            // The background fills the whole frame interior, marking the expanded area as well as
            // the image.
            backgroundLayoutParams.width = cornerLayoutParams.width - INITIAL_OFFSET * 2;
            backgroundLayoutParams.height = cornerLayoutParams.height - INITIAL_OFFSET * 2;
            cornerView.setLayoutParams(cornerLayoutParams);
            backgroundView.setLayoutParams(backgroundLayoutParams);
            imageView.setLayoutParams(imageLayoutParams);
            imageView.setImageBitmap(bitmap);

            float actualScale;
            // Same shrink-factor rule as setImage, measured on the new frame interior, so the
            // frame fills 70% of the container.
            if ((float) (cornerLayoutParams.width - INITIAL_OFFSET * 2) / (float) (cornerLayoutParams.height - INITIAL_OFFSET * 2) > this.containerWidth / this.containerHeight) {
                actualScale = (float) (cornerLayoutParams.width - INITIAL_OFFSET * 2) / (this.containerWidth * 0.7f);
            } else {
                actualScale = (float) (cornerLayoutParams.height - INITIAL_OFFSET * 2) / (this.containerHeight * 0.7f);
            }

            // Position is kept where it was just set, so only the scale and the pivot (back to the
            // view centre) animate.
            float startX = getX();
            float startY = getY();
            float scale = 1 / actualScale;
            float endPivotX = getWidth() / 2f;
            float endPivotY = getHeight() / 2f;

            cornerView.setScale(actualScale);
            touchRadius = Math.round(TOUCH_SIZE * actualScale);
            animateTo(startX, startY, endPivotX, endPivotY, scale, scale);
        }
        topLeft = null;
        bottomRight = null;
    }

    @Override
    public void setRotation(float rotation) {
        imageView.setRotation(rotation);
        changed = true;
    }
}
