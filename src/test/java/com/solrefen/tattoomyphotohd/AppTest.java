/*
 * Robolectric tests that drive the app end to end with real graphics. A generated JPEG is returned
 * as the picker's result, and the EditActivity is built from the intent that MainActivity started.
 * Layers, dialogs and saved files are then checked by rendering views into bitmaps and sampling
 * pixels. Helpers build the photo, answer the pick, open the editor, make multi-pointer touches
 * and render views; each test starts from a fresh editor.
 */
package com.solrefen.tattoomyphotohd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes JPEG encoding, decoding and Canvas drawing produce real pixels, which
 * every pixel check depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
	/**
	 * Each test gets a new directory. TemporaryFolder.newFile fails on an existing name, so
	 * photo() can run only once per test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// An 800 x 600 red JPEG with the given EXIF orientation.
	private File photo(int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = folder.newFile("photo.jpg");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The orientation tag is written into the already saved JPEG. EXIF 1 is upright and 6 asks
		// for a quarter turn.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	// Presses MainActivity's button and answers the pick with the photo.
	private MainActivity pick(File photo, int resultCode) {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.btnpick1).performClick();
		// The pick request is checked and then answered with a file URI for the photo.
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals("image/*", request.getType());
		shadowOf(main).receiveResult(request, resultCode, new Intent().setData(Uri.fromFile(photo)));
		return main;
	}

	private EditActivity editor(int orientation) throws Exception {
		// Opens the editor from the intent MainActivity started after the pick, so it sees the
		// same selectedImagePath.
		Intent next = shadowOf(pick(photo(orientation), Activity.RESULT_OK)).getNextStartedActivity();
		return Robolectric.buildActivity(EditActivity.class, next).setup().get();
	}

	/**
	 * Each x,y pair becomes a pointer with ids 0, 1 and so on. The action may carry a pointer
	 * index in its upper bits. The result tells whether the view took the event, which is how
	 * tests see SandboxView refusing a touch beside its bitmap.
	 */
	private boolean touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0,
				0, 1, 1, 0, 0, 0, 0));
	}

	private Bitmap drawn(View view) {
		// Anything the view does not draw stays transparent, so its red channel reads 0.
		Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private boolean isPhoto(View layer, int x, int y) {
		// The threshold of 200 allows for JPEG rounding of pure red.
		return Color.red(drawn(layer).getPixel(x, y)) > 200;
	}

	private void answerTattooDialog(EditActivity editor, int button) {
		editor.findViewById(R.id.btntatoo1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs posted work so the button's effects are applied before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedPhotoOpensEditor() throws Exception {
		File photo = photo(1);
		MainActivity main = pick(photo, Activity.RESULT_OK);
		assertArrayEquals(Files.readAllBytes(photo.toPath()),
				Files.readAllBytes(new File(MainActivity.selectedImagePath).toPath()));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), next.getComponent().getClassName());
		EditActivity editor = Robolectric.buildActivity(EditActivity.class, next).setup().get();
		// The 800 × 600 photo is expected scaled to 500 × 375, keeping the 4:3 ratio.
		assertEquals(500, editor.resizeimage.getWidth());
		assertEquals(375, editor.resizeimage.getHeight());
		assertTrue(isPhoto(editor.photo.getChildAt(0), 10, 10));
	}

	@Test
	public void cancelledPickStartsNothing() throws Exception {
		MainActivity.selectedImagePath = null;
		MainActivity main = pick(photo(1), Activity.RESULT_CANCELED);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(MainActivity.selectedImagePath);
	}

	@Test
	public void exifOrientationTurnsPhoto() throws Exception {
		EditActivity editor = editor(6);
		// Orientation 6 swaps the dimensions to 375 × 500.
		assertEquals(375, editor.resizeimage.getWidth());
		assertEquals(500, editor.resizeimage.getHeight());
	}

	@Test
	public void oneFingerDragsLayerAndLeavesTouchBesideItBelow() throws Exception {
		View layer = editor(1).photo.getChildAt(0);
		// y = 400 is below a 375-pixel-high layer, so the touch is refused.
		assertFalse(touch(layer, MotionEvent.ACTION_DOWN, 100, 400));
		assertFalse(isPhoto(layer, 550, 420));
		assertTrue(touch(layer, MotionEvent.ACTION_DOWN, 100, 100));
		touch(layer, MotionEvent.ACTION_MOVE, 160, 150);
		// The move adds (60, 50), so (550, 420) maps back to (490, 370), inside 500 × 375, and
		// (30, 30) maps back to (-30, -20), outside it.
		assertTrue(isPhoto(layer, 550, 420));
		assertFalse(isPhoto(layer, 30, 30));
	}

	@Test
	public void twoFingersZoomAndTurnLayer() throws Exception {
		View layer = editor(1).photo.getChildAt(0);
		assertTrue(isPhoto(layer, 480, 100));
		touch(layer, MotionEvent.ACTION_DOWN, 50, 100);
		// The pointer index 1 is placed in the action's index bits. The fingers start 100 apart,
		// at angle 0, with their midpoint at (100, 100).
		touch(layer, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				50, 100, 150, 100);
		// Twice the distance, turned a quarter clockwise about (100, 100).
		touch(layer, MotionEvent.ACTION_MOVE, 100, 0, 100, 200);
		// Reversing the turn and halving the scale about (100, 100) maps (100, 860) back to bitmap
		// point (480, 100), which was red before. The view point (480, 100) now maps to (100,
		// -90), off the bitmap.
		assertTrue(isPhoto(layer, 100, 860));
		assertFalse(isPhoto(layer, 480, 100));
	}

	@Test
	public void colourButtonPicksHueUnderFinger() throws Exception {
		EditActivity editor = editor(1);
		editor.findViewById(R.id.btnchangecolor1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown instanceof ColorPickerDialog);
		View field = ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		// y = 100 falls on the swatch, so the dialog stays open, while y = 40 is on the strip and
		// closes it.
		touch(field, MotionEvent.ACTION_UP, 120, 100);
		assertTrue(shown.isShowing());
		touch(field, MotionEvent.ACTION_UP, 120, 40);
		assertFalse(shown.isShowing());

		int[] picked = { 0 };
		ColorPickerDialog dialog = new ColorPickerDialog(editor, -1, color -> picked[0] = color);
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		field = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		touch(field, MotionEvent.ACTION_UP, 120, 40);
		// The value handed to the listener must equal the pixel drawn at the same spot, since
		// drawing and touch share hueAt.
		assertEquals(drawn(field).getPixel(120, 40), picked[0]);
	}

	@Test
	public void pickedTattoosStackAsLayers() throws Exception {
		EditActivity editor = editor(1);
		answerTattooDialog(editor, DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, editor.frame.getVisibility());
		// Choosing an item hides the gallery, and the layer picked first is expected at child 0
		// showing tattoo_5.
		assertEquals(69, editor.frame.getAdapter().getCount());
		editor.frame.performItemClick(null, 4, 4);
		assertEquals(View.GONE, editor.frame.getVisibility());
		editor.frame.performItemClick(null, 0, 0);
		assertEquals(2, editor.frame1.getChildCount());
		Bitmap tattoo5 = BitmapFactory.decodeResource(editor.getResources(), R.drawable.tattoo_5);
		assertEquals(tattoo5.getPixel(24, 24), drawn(editor.frame1.getChildAt(0)).getPixel(24, 24));
	}

	@Test
	public void noRemovesPickedTattoosOnlyAfterGalleryOpened() throws Exception {
		EditActivity editor = editor(1);
		// A No before the gallery has ever opened must remove nothing. After a pick, two Nos are
		// expected to clear frame1 while ownphoto keeps the photo below frame1.
		answerTattooDialog(editor, DialogInterface.BUTTON_NEGATIVE);
		answerTattooDialog(editor, DialogInterface.BUTTON_POSITIVE);
		editor.frame.performItemClick(null, 4, 4);
		assertEquals(1, editor.frame1.getChildCount());
		answerTattooDialog(editor, DialogInterface.BUTTON_NEGATIVE);
		answerTattooDialog(editor, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, editor.frame1.getChildCount());
		assertSame(editor.photo, editor.ownphoto.getChildAt(0));
		assertSame(editor.frame1, editor.ownphoto.getChildAt(1));
	}

	@Test
	public void saveWritesDisplaySizedPng() throws Exception {
		EditActivity editor = editor(1);
		File folder = new File(Environment.getExternalStorageDirectory(),
				editor.getString(R.string.app_name));
		// A file where the folder should be: the PNG can't be opened.
		assertTrue(folder.createNewFile());
		editor.findViewById(R.id.btnsave1).performClick();
		assertEquals("Image not saved", ShadowToast.getTextOfLatestToast());
		editor.findViewById(R.id.btnshare1).performClick();
		// A failed save also keeps share from starting anything.
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertTrue(folder.delete());

		editor.findViewById(R.id.btnsave1).performClick();
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		// The saved PNG is named with a number, sized to the display, and registered with the
		// media scanner.
		assertTrue(saved[0].getName().matches("Face_Change_\\d+\\.png"));
		Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
		DisplayMetrics metrics = editor.getResources().getDisplayMetrics();
		assertEquals(metrics.widthPixels, png.getWidth());
		assertEquals(metrics.heightPixels, png.getHeight());
		assertTrue(Color.red(png.getPixel(5, 5)) > 200);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
		assertEquals("Image Saved Sucessfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOffersSavedPng() throws Exception {
		EditActivity editor = editor(1);
		editor.findViewById(R.id.btnshare1).performClick();
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share Image", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		// The chooser wraps an ACTION_SEND of type image/png whose stream URI points at an
		// existing file.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(stream.getPath()).isFile());
	}
}
