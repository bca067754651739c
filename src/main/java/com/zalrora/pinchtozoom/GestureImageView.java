/*
 * Pinch-zoom image view. Every touch event goes to a ScaleGestureDetector, whose onScale callback
 * applies that step's scale factor to a copy of the current image matrix, centred on the fingers'
 * focus point.
 */
package com.zalrora.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can pinch to zoom: each scale gesture scales the current image matrix
 * around the fingers' focus point.
 */
public class GestureImageView extends ImageView {
    private final ScaleGestureDetector detector;

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Scales compound across steps, e.g. factors 1.1 then 1.2 leave the image at 1.32
                // times its starting size.
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                // MATRIX scale type makes the view draw with the matrix set here instead of
                // recomputing its own.
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
