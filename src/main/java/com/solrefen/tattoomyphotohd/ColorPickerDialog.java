/*
 * Builds a title-less dialog whose only content is a custom view: a rainbow strip drawn column by
 * column over a swatch filled with the colour passed in. Drawing and touch handling both turn an x
 * position into a colour through the same hueAt, so the colour handed to the listener on finger
 * lift is the one drawn under the finger. The swatch only shows the starting colour and never
 * changes.
 */
package com.solrefen.tattoomyphotohd;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

/*
 * A dialog with a strip of hues over a swatch of the current colour. Lifting a finger on the
 * strip hands the hue under it to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {
	/**
	 * Both heights are in pixels; the touch test accepts only y below STRIP_HEIGHT, so taps on the
	 * swatch are ignored.
	 */
	static final int STRIP_HEIGHT = 80, SWATCH_HEIGHT = 40;

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	public ColorPickerDialog(Context context, final int initialColor,
			final OnColorSelectedListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new View(context) {
			Paint paint = new Paint();

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The width prefers 360 but yields to the parent's spec, while the height is
				// always 120.
				setMeasuredDimension(resolveSize(360, widthMeasureSpec),
						STRIP_HEIGHT + SWATCH_HEIGHT);
			}

			@Override
			protected void onDraw(Canvas canvas) {
				// The strip is drawn as one 1-pixel-wide rectangle per column.
				for (int x = 0; x < getWidth(); x++) {
					paint.setColor(hueAt(x));
					canvas.drawRect(x, 0, x + 1, STRIP_HEIGHT, paint);
				}
				paint.setColor(initialColor);
				canvas.drawRect(0, STRIP_HEIGHT, getWidth(), STRIP_HEIGHT + SWATCH_HEIGHT, paint);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				float x = event.getX(), y = event.getY();
				// Only a lift inside the strip picks a colour. Returning true for every event
				// keeps this view receiving the gesture, so its ACTION_UP arrives.
				if (event.getAction() == MotionEvent.ACTION_UP && x >= 0 && x < getWidth() && y >= 0
						&& y < STRIP_HEIGHT) {
					listener.onColorSelected(hueAt((int) x));
					dismiss();
				}
				return true;
			}

			int hueAt(int x) {
				// The hue is 360·x/width at full saturation and value. For example, with width 360
				// and x 120 the hue is 120, a pure green, and x 0 gives red.
				return Color.HSVToColor(new float[] { 360f * x / getWidth(), 1, 1 });
			}
		});
	}
}
