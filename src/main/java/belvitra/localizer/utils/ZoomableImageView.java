package belvitra.localizer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * classe utilizzata per la visualizzare una im,maggine con possibilita di
 * Zoommare
 */

public class ZoomableImageView extends AppCompatImageView
{
    /**
     * Keeps zoomScale within minZoom..maxZoom and applies the same factor to imageMatrix. When
     * zooming out it then pulls the image back inside the pan limits.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Scale the image
            float scaleFactor = detector.getScaleFactor();
            // The scale before this step is kept so a clamped step can be turned into the factor
            // that lands exactly on the limit.
            float origScale = zoomScale;
            zoomScale *= scaleFactor;

            // Don't let the object get too small or too large.
            if (zoomScale > maxZoom)
            {
                zoomScale = maxZoom;
                // For example, zoomScale 3.5 with factor 1.5 would give 5.25. It becomes 4 with
                // factor 4 / 3.5 ≈ 1.14, so the matrix and zoomScale stay in step.
                scaleFactor = maxZoom / origScale;
            }
            else if (zoomScale < minZoom)
            {
                zoomScale = minZoom;
                scaleFactor = minZoom / origScale;
            }

            // Let's restrict the amount of panning we can do so that we don't get any blank space on the sides
            maxScrollX = ((viewWidth * zoomScale) - viewWidth)
                    - (2 * offsetX * zoomScale);
            maxScrollY = ((viewHeight * zoomScale) - viewHeight)
                    - (2 * offsetY * zoomScale);

            // If the width/height are not larger than the view, scale around the centre of the view
            if ((contentWidth * zoomScale) <= viewWidth
                    || (contentHeight * zoomScale) <= viewHeight)
            {
                imageMatrix.postScale(scaleFactor, scaleFactor,
                        viewWidth / 2, viewHeight / 2);

                // If we're scalling out of bounds, then snap the image back to the allowable viewport.
                if (scaleFactor < 1)
                {
                    // We need to get the latest values out of the matrix
                    imageMatrix.getValues(matrixValues);

                    float currentWidth = Math.round(contentWidth * zoomScale);
                    float panX = matrixValues[Matrix.MTRANS_X];
                    float panY = matrixValues[Matrix.MTRANS_Y];

                    // If the content width is smaller than the view width, only lock the top and bottom edges
                    if (currentWidth < viewWidth)
                    {
                        // The vertical translation must stay between -maxScrollY and 0. Each
                        // branch moves it back to the nearer bound.
                        if (panY < -maxScrollY)
                        {
                            imageMatrix.postTranslate(0, -(panY + maxScrollY));
                        }
                        else if (panY > 0)
                        {
                            imageMatrix.postTranslate(0, -panY);
                        }
                    }
                    // Otherwise, lock the left and right edges
                    else
                    {
                        if (panX < -maxScrollX)
                        {
                            imageMatrix.postTranslate(-(panX + maxScrollX), 0);
                        }
                        else if (panX > 0)
                        {
                            imageMatrix.postTranslate(-panX, 0);
                        }
                    }
                }
            }
            else
            {
                // Scale around the focus point of the gesture
                imageMatrix.postScale(scaleFactor, scaleFactor,
                        detector.getFocusX(), detector.getFocusY());

                // We need to get the latest values out of the matrix
                imageMatrix.getValues(matrixValues);

                float panX = matrixValues[Matrix.MTRANS_X];
                float panY = matrixValues[Matrix.MTRANS_Y];

                // Lock the edges after scaling out
                if (scaleFactor < 1)
                {
                    // Both axes are clamped here to the range -maxScroll..0, horizontal first,
                    // then vertical.
                    if (panX < -maxScrollX)
                    {
                        imageMatrix.postTranslate(
                                -(panX + maxScrollX),
                                0);
                    }
                    else if (panX > 0)
                    {
                        imageMatrix.postTranslate(-panX,
                                0);
                    }

                    if (panY < -maxScrollY)
                    {
                        imageMatrix.postTranslate(
                                0,
                                -(panY + maxScrollY));
                    }
                    else if (panY > 0)
                    {
                        imageMatrix.postTranslate(
                                0,
                                -panY);
                    }
                }
            }

            return true;
        }

        /**
         * Returning true lets the detector go on to report onScale for this gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Set the touch mode to zoom so we ignore single-finger actions
            touchMode = ZOOM;
            return true;
        }
    }

    // We can be in one of these 3 states
    static final int NONE = 0;
    /**
     * touchMode is NONE when idle, DRAG after one finger goes down, and ZOOM during a pinch.
     */
    static final int DRAG = 1;
    static final int ZOOM = 2;

    // Remember some things for zooming
    PointF lastTouch = new PointF();
    PointF downTouch = new PointF();
    Context context;

    int touchMode = NONE;
    /**
     * minZoom 1 is the fitted size set in onMeasure. maxZoom is four times that unless setMaxZoom
     * changes it.
     */
    float minZoom = 1f;
    float maxZoom = 4f;
    float zoomScale = 1f;

    ScaleGestureDetector scaleDetector;
    Matrix imageMatrix = new Matrix();
    float[] matrixValues;
    float bitmapWidth;
    float bitmapHeight;
    float viewWidth;
    float viewHeight;
    float contentWidth;
    float contentHeight;
    float offsetY;
    float offsetX;
    /**
     * How far the image may be translated left or up from 0 before blank space shows. Translations
     * are kept within -maxScroll..0.
     */
    float maxScrollX;
    float maxScrollY;

    public ZoomableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        super.setClickable(true);
        this.context = context;

        // Create our ScaleGestureDetector
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleListener());

        // Set the matrix so we can zoom and pan
        imageMatrix.setTranslate(1f, 1f);
        // Matrix.getValues fills 9 slots, one per entry of the 3x3 matrix.
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // The MATRIX scale type makes the view draw through imageMatrix, which every zoom and pan
        // edits.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                // Let the ScaleGestureDetector inspect all events.
                scaleDetector.onTouchEvent(event);

                // Grab the matrix so we can edit it
                imageMatrix.getValues(matrixValues);
                // The translation before this event moves the image. The pan limits below are
                // checked against it.
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];

                // Store the coordinates of the currently touched point for later processing
                PointF curr = new PointF(event.getX(), event.getY());

                // Handle touch events here...
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(event.getX(), event.getY());
                        // downTouch keeps the start point, so a tap can be told from a drag on
                        // release.
                        downTouch.set(lastTouch);
                        touchMode = DRAG;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        lastTouch.set(event.getX(), event.getY());
                        downTouch.set(lastTouch);
                        touchMode = ZOOM;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // && binds tighter than ||, so any move pans in ZOOM, but a one-finger
                        // DRAG pans only when zoomed in past minZoom.
                        if (touchMode == ZOOM
                                || touchMode == DRAG && zoomScale > minZoom)
                        {
                            float deltaX = curr.x - lastTouch.x;
                            float deltaY = curr.y - lastTouch.y;

                            float currentWidth = Math.round(contentWidth * zoomScale);
                            float currentHeight = Math.round(contentHeight * zoomScale);

                            // If the zoomed content is narrower than the view, only vertical
                            // panning is allowed; if shorter, only horizontal; otherwise both.
                            // Each is limited to -maxScroll..0.
                            if (currentWidth < viewWidth)
                            {
                                deltaX = 0;

                                if (y + deltaY > 0)
                                {
                                    // For example, y = -10 and deltaY = 30 would overshoot. deltaY
                                    // becomes 10, so y ends at 0.
                                    deltaY = -y;
                                }
                                else if (y + deltaY < -maxScrollY)
                                {
                                    deltaY = -(y + maxScrollY);
                                }
                            }
                            else if (currentHeight < viewHeight)
                            {
                                if (x + deltaX > 0)
                                {
                                    deltaX = -x;
                                }
                                else if (x + deltaX < -maxScrollX)
                                {
                                    deltaX = -(x + maxScrollX);
                                }

                                deltaY = 0;
                            }
                            else
                            {
                                if (x + deltaX > 0)
                                {
                                    deltaX = -x;
                                }
                                else if (x + deltaX < -maxScrollX)
                                {
                                    deltaX = -(x + maxScrollX);
                                }
                                if (y + deltaY > 0)
                                {
                                    deltaY = -y;
                                }
                                else if (y + deltaY < -maxScrollY)
                                {
                                    deltaY = -(y + maxScrollY);
                                }
                            }

                            // Move the image with the matrix
                            imageMatrix.postTranslate(deltaX, deltaY);

                            // Set the last touch location to the current
                            lastTouch.set(curr.x, curr.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        touchMode = NONE;
                        int xDiff = (int) Math.abs(curr.x - downTouch.x);
                        int yDiff = (int) Math.abs(curr.y - downTouch.y);
                        // Movement under 3 pixels on both axes since the first touch counts as a
                        // tap and is reported as a click.
                        if (xDiff < 3 && yDiff < 3)
                        {
                            performClick();
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting either pinch finger stops all panning until the next
                        // ACTION_DOWN.
                        touchMode = NONE;
                        break;
                }

                // The matrix is set again after every event so that the change is drawn.
                setImageMatrix(imageMatrix);

                // Indicate event was handled
                invalidate();
                return true;
            }
        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Sizes come from the incoming specs, not from the measured dimensions.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Rescale image to fit control
        float scaleX = viewWidth / bitmapWidth;
        float scaleY = viewHeight / bitmapHeight;
        // The smaller ratio keeps the whole bitmap visible. This needs setImageBitmap first,
        // because both ratios divide by the bitmap size.
        float scale = Math.min(scaleX, scaleY);
        imageMatrix.setScale(scale, scale);
        setImageMatrix(imageMatrix);
        // Every measure pass rebuilds the matrix and resets zoomScale to 1, so any zoom and pan in
        // progress is lost on relayout.
        zoomScale = 1f;

        // Half the spare space on each side centres the image. For example, with view 1000x800 and
        // bitmap 500x500: scale 1.6, image 800x800, offsetX 100, offsetY 0.
        offsetX = viewWidth - (bitmapWidth * scale);
        offsetX /= 2;

        offsetY = viewHeight - (bitmapHeight * scale);
        offsetY /= 2;


        // Center the content
        imageMatrix.postTranslate(offsetX, offsetY);

        // Let's restrict the amount of panning we can do so that we don't get any blank space on the sides
        contentWidth = viewWidth - (2 * offsetX);
        // contentWidth and contentHeight are the fitted image size, 800x800 in the example above.
        contentHeight = viewHeight - (2 * offsetY);
        // This is the overflow past the view at the current zoom. At zoomScale 2 in the example:
        // (2000 - 1000) - 400 = 600, the 1600-pixel-wide image minus the 1000 view.
        maxScrollX = ((viewWidth * zoomScale) - viewWidth)
                - (2 * offsetX * zoomScale);
        maxScrollY = ((viewHeight * zoomScale) - viewHeight)
                - (2 * offsetY * zoomScale);

        setImageMatrix(imageMatrix);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        super.setImageBitmap(bitmap);
        // Only this setter records the bitmap size that onMeasure divides by.
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
    }

    /**
     * Takes effect at the next pinch step. A current zoomScale above the new limit is not reduced.
     */
    public void setMaxZoom(float maxZoom)
    {
        this.maxZoom = maxZoom;
    }


}
