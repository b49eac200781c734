/*
 * Holds one bitmap layer and keeps its placement in a Matrix that onDraw applies. Touch handling
 * is a small state machine: each gesture start copies the matrix into savedMatrix. Every move then
 * rebuilds the matrix from that copy plus the total shift, scale or turn since the start, so small
 * steps never pile up errors. Returning false on a down outside the bitmap passes the touch to the
 * views below.
 */
package com.solrefen.tattoomyphotohd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/*
 * One layer of the picture: draws its bitmap through a matrix; one finger drags it, two fingers
 * zoom and turn it about their midpoint.
 */
public class SandboxView extends View {
	Bitmap bitmap;
	/**
	 * Maps bitmap coordinates to view coordinates.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	static final int NONE = 0, DRAG = 1, ZOOM = 2;
	int mode = NONE;
	float startX, startY, midX, midY, startDistance, startAngle;

	public SandboxView(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, matrix, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch beside the bitmap as it is drawn now goes to the layer below.
			Matrix inverse = new Matrix();
			// The inverse maps the touch back into bitmap coordinates. For example, if the layer
			// is shifted by (60, 50), a touch at (100, 100) becomes (40, 50).
			matrix.invert(inverse);
			float[] point = { event.getX(), event.getY() };
			inverse.mapPoints(point);
			if (point[0] < 0 || point[1] < 0 || point[0] > bitmap.getWidth()
					|| point[1] > bitmap.getHeight()) {
				return false;
			}
			savedMatrix.set(matrix);
			startX = event.getX();
			startY = event.getY();
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger turns the drag into a zoom anchored at the midpoint of the first two
			// pointers.
			savedMatrix.set(matrix);
			midX = (event.getX(0) + event.getX(1)) / 2;
			midY = (event.getY(0) + event.getY(1)) / 2;
			startDistance = distance(event);
			startAngle = angle(event);
			mode = ZOOM;
			break;
		case MotionEvent.ACTION_MOVE:
			// Each move starts again from the snapshot, so scale and offset are measured from the
			// gesture start.
			matrix.set(savedMatrix);
			if (mode == DRAG) {
				matrix.postTranslate(event.getX() - startX, event.getY() - startY);
			} else if (mode == ZOOM) {
				// The scale is the ratio of finger spans; for fingers 100 apart at the start and
				// 200 now, the layer doubles.
				float scale = distance(event) / startDistance;
				matrix.postScale(scale, scale, midX, midY);
				matrix.postRotate(angle(event) - startAngle, midX, midY);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture, and the remaining finger does not drag again
			// until a new down.
			mode = NONE;
			break;
		}
		return true;
	}

	private float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
	}

	/**
	 * Gives the angle in degrees of the line from pointer 0 to pointer 1. Because y grows
	 * downward, a positive change turns the layer clockwise on screen.
	 */
	private float angle(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
				event.getX(1) - event.getX(0)));
	}
}
