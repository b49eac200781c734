/*
 * Lets the user place tattoo pictures over a photo picked in MainActivity, then save or share the
 * result as a PNG. onCreate reads the photo's EXIF rotation and stored size, decodes it sampled
 * and scaled to fit a 500-pixel box, and shows it in a SandboxView. After the user confirms the
 * dialog, the tattoo gallery opens, and each pick stacks one more SandboxView on a second layout.
 * Saving snapshots the ownphoto layout, stretches it to the display size and writes it to an
 * app-named folder on external storage. Sharing sends that same saved file.
 */
package com.solrefen.tattoomyphotohd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditActivity extends Activity {
	/**
	 * Sampled decode of the photo before it is scaled and rotated; getResizedOriginalBitmap sets
	 * it and coloredbitmap returns it.
	 */
	Bitmap bitmap;
	/**
	 * Final scaled and rotated photo shown in the main SandboxView; it is null when the photo
	 * could not be opened or read.
	 */
	public Bitmap resizeimage = null;
	SandboxView sand;
	FrameLayout photo, frame1;
	View view, v1;
	RelativeLayout rel, ownphoto;
	int width, height, current;
	final Context context = this;
	ImageAdapter imgAdapter;
	View v2, v3;
	Gallery frame;
	Drawable images1;
	Button save, share, frames, changecolor, fxbut;
	ImageView imageview, tattoo;
	Integer[] instant;
	Integer[] present;
	/**
	 * choosen becomes 99 once the gallery has been opened from the dialog, and the dialog's "no"
	 * button tests for that value.
	 */
	int choosen, currenteffect = 0;
	protected int instant1;
	float degree = 45, maxResolution = 0;
	/**
	 * EXIF rotation in degrees (0, 90, 180 or 270), applied after scaling in
	 * getResizedOriginalBitmap.
	 */
	float Orientation;
	/**
	 * Target width, and with imageheight the target height, written by getAspectRatio and read as
	 * the decode target.
	 */
	int imagwidth;
	int imageBackground;
	int imageheight;
	int index;
	int choosen_color;
	/**
	 * Output folder path, the external storage root plus the app name; SaveBackground uses it both
	 * to make the folder and to build the returned path.
	 */
	StringBuilder sb;
	int count = 0;
	Uri uri;
	File isfile;
	String ImagePath;
	String fieName1;

	String shareImageFileName;

	/**
	 * Tattoo drawables in gallery order; the adapter's count and the click handler's position both
	 * index this array, so a new entry here is enough to offer it.
	 */
	Integer[] face_small = { R.drawable.tattoo_1, R.drawable.tattoo_2,
			R.drawable.tattoo_3, R.drawable.tattoo_4, R.drawable.tattoo_5,
			R.drawable.tattoo_6, R.drawable.tattoo_7, R.drawable.tattoo_8,
			R.drawable.tattoo_9, R.drawable.tattoo_10, R.drawable.tattoo_11,
			R.drawable.tattoo_12, R.drawable.tattoo_13, R.drawable.tattoo_14,
			R.drawable.tattoo_15, R.drawable.tattoo_16, R.drawable.tattoo_17,
			R.drawable.tattoo_18, R.drawable.tattoo_19, R.drawable.tattoo_20,
			R.drawable.tattoo_21, R.drawable.tattoo_22, R.drawable.tattoo_23,
			R.drawable.tattoo_24, R.drawable.tattoo_25, R.drawable.tattoo_26,
			R.drawable.tattoo_27, R.drawable.tattoo_28, R.drawable.tattoo_29,
			R.drawable.tattoo_30, R.drawable.tattoo_31, R.drawable.tattoo_32,
			R.drawable.tattoo_33, R.drawable.tattoo_34, R.drawable.tattoo_35,
			R.drawable.tattoo_36, R.drawable.tattoo_37, R.drawable.tattoo_38,
			R.drawable.tattoo_39, R.drawable.tattoo_40, R.drawable.tattoo_41,
			R.drawable.tattoo_42, R.drawable.tattoo_43, R.drawable.tattoo_44,
			R.drawable.tattoo_45, R.drawable.tattoo_46, R.drawable.tattoo_47,
			R.drawable.tattoo_48, R.drawable.tattoo_49, R.drawable.tattoo_50,
			R.drawable.tattoo_51, R.drawable.tattoo_52, R.drawable.tattoo_53,
			R.drawable.tattoo_54, R.drawable.tattoo_55, R.drawable.tattoo_56,
			R.drawable.tattoo_57, R.drawable.tattoo_58, R.drawable.tattoo_59,
			R.drawable.tattoo_60, R.drawable.tattoo_61, R.drawable.tattoo_62,
			R.drawable.tattoo_63, R.drawable.tattoo_64, R.drawable.tattoo_65,
			R.drawable.tattoo_66, R.drawable.tattoo_67, R.drawable.tattoo_68,
			R.drawable.tattoo_69

	};

	/**
	 * Decodes only the stored width and height and fits them into a 500 by 500 box, keeping the
	 * ratio: 2000x1000 gives ratio 2 and a 500x250 target, 1000x2000 gives 250x500, and a square
	 * photo stays 500x500. These sizes are the stored ones, before any EXIF rotation.
	 */
	private void getAspectRatio() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(MainActivity.selectedImagePath, o);

		float aspect_ratio = (float) o.outWidth / o.outHeight;
		float aspect_w = 500, aspect_h = 500;
		if (aspect_ratio > 1) // Width > Height
		{
			aspect_h = aspect_w / aspect_ratio;

		} else // Height > Width
		{
			aspect_w = aspect_h * aspect_ratio;
		}

		imagwidth = (int) aspect_w;
		imageheight = (int) aspect_h;
	}

	/**
	 * Reads the ImagePath field rather than the argument, so ImagePath must be set first, as
	 * onCreate does. Other orientation values, a missing tag and a read failure all give 0.
	 */
	private float getImageOrientation(String path) {
		try {
			ExifInterface exif = new ExifInterface(ImagePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) { // for 90 rotation
				return 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				return 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				return 270;
			} else // there other orientation e.g. 5,7
				return 0;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public Bitmap coloredbitmap() {
		return bitmap;
	}

	/*
	 * Resizing the selected image to 500px by maintaining the aspect ratio
	 */
	public Bitmap getResizedOriginalBitmap() {
		// Halves the source size while half of it is still wider than the target, then decodes
		// with that power-of-two inSampleSize to save memory, and finally scales exactly to the
		// target and rotates. Example: 4000x3000 to 500x375 halves to 2000, then 1000, and stops
		// because 500 is not above 500. So inSampleSize is 4, the decode is about 1000x750, and
		// the matrix scales by 0.5.
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			FileInputStream bounds = new FileInputStream(ImagePath);
			BitmapFactory.decodeStream(bounds, null, options);
			bounds.close();
			int srcWidth = options.outWidth;
			int srcHeight = options.outHeight;

			int inSampleSize = 1;

			int dstWidth = imagwidth;
			int dstHeight = imageheight;

			while (srcWidth / 2 > dstWidth) {
				srcWidth /= 2;
				srcHeight /= 2;
				inSampleSize *= 2;
			}

			float desiredScaleX = (float) dstWidth / srcWidth;
			float desiredScaleY = (float) dstHeight / srcHeight;

			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inSampleSize = inSampleSize;
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			try {
				FileInputStream in = new FileInputStream(ImagePath);
				bitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
				Matrix matrix = new Matrix();
				matrix.postScale(desiredScaleX, desiredScaleY);
				// Rotation is posted after scaling, so at 90 or 270 degrees the returned bitmap
				// has the target width and height swapped.
				matrix.postRotate(Orientation);
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {

		}
		// Reached only when opening or reading the photo fails, so callers get null in that case.
		return null;
	}

	// To clear the memory
	private void clearMemory() {
		ownphoto.clearDisappearingChildren();
		ownphoto.destroyDrawingCache();
		System.gc();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result with request code 30 clears the layout's caches; any other result goes
		// only to the superclass.
		int NEW_PICTURE = 30;
		if (requestCode == NEW_PICTURE) {
			clearMemory();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The no-title feature has to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory().toString())
				.append(File.separator).append(getString(R.string.app_name));

		rel = (RelativeLayout) findViewById(R.id.home);
		ownphoto = (RelativeLayout) findViewById(R.id.ownphoto1);
		frame1 = (FrameLayout) findViewById(R.id.Frame11);
		frame1.setDrawingCacheEnabled(true);
		photo = (FrameLayout) findViewById(R.id.Framelayout22);
		frame = (Gallery) findViewById(R.id.ga1);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) frame
				.getLayoutParams();
		// Pulls the gallery left by half the screen width; the other margins are kept.
		mlp.setMargins(-(metrics.widthPixels / 2), mlp.topMargin,
				mlp.rightMargin, mlp.bottomMargin);

		frames = (Button) findViewById(R.id.btntatoo1);
		save = (Button) findViewById(R.id.btnsave1);
		share = (Button) findViewById(R.id.btnshare1);
		changecolor = (Button) findViewById(R.id.btnchangecolor1);
		frame.setVisibility(View.GONE);

		Display display = getWindowManager().getDefaultDisplay();
		height = display.getHeight();
		width = display.getWidth();
		maxResolution = width - 20;

		imgAdapter = new ImageAdapter(this);

		// Order matters: ImagePath must be set before the orientation read, and getAspectRatio
		// must fill imagwidth and imageheight before the resize uses them as its target.
		ImagePath = MainActivity.selectedImagePath;
		Orientation = getImageOrientation(MainActivity.selectedImagePath);
		getAspectRatio();
		resizeimage = getResizedOriginalBitmap();
		view = new SandboxView(getApplicationContext(), resizeimage);
		photo.addView(view);
		changecolor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showColorPickerDialogDemo();
			}

		});
		frames.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showalertdialog();
			}
		});
		frame.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
					long id) {
				if (images1 != null) {
					images1 = null;
					System.gc();
				}
				frame1.refreshDrawableState();
				// Each pick adds another SandboxView on top of the earlier ones instead of
				// replacing them; only the dialog's "no", after the gallery was opened, removes
				// them all.
				frame1.addView(new SandboxView(getApplicationContext(),
						BitmapFactory.decodeResource(getResources(),
								face_small[position])));

				current = position;
				frame.setVisibility(View.GONE);

			}

		});
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String saved = SaveBackground();
				// SaveBackground returns null only when the output file cannot be opened, and then
				// nothing is shared.
				if (saved == null)
					return;
				File uriFile = new File(saved);
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("image/png");
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(uriFile));
				startActivity(Intent.createChooser(shareIntent, "Share Image"));
			}

		});
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String saved = SaveBackground();

				Toast.makeText(EditActivity.this, saved != null ? "Image Saved Sucessfully"
						: "Image not saved", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/*
	 * Saving the image and return the sdcard path, or null when the file can't be opened
	 */
	public String SaveBackground() {
		// The cache bitmap is copied with createBitmap before caching is turned off, so the
		// snapshot no longer depends on the view's cache.
		ownphoto.invalidate();
		ownphoto.setDrawingCacheEnabled(true);
		ownphoto.buildDrawingCache();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayHeight = metrics.heightPixels;
		int displayWidth = metrics.widthPixels;

		Bitmap tobeScreenhot = Bitmap.createBitmap(ownphoto.getDrawingCache());
		// The snapshot is stretched to the full display size whatever the layout's own size, so
		// its proportions can change.
		Bitmap screenshot = Bitmap.createScaledBitmap(tobeScreenhot,
				displayWidth, displayHeight, true);

		ownphoto.setDrawingCacheEnabled(false);

		File dir = new File(sb.toString());
		// mkdir creates only the last folder level, and its result is not checked; if the folder
		// is still missing, opening the stream fails and the method returns null.
		dir.mkdir();

		FileOutputStream fos = null;

		// A millisecond timestamp keeps the names of separate saves distinct.
		String file_name = "Face_Change_" + System.currentTimeMillis() + ".png";
		try {

			fos = new FileOutputStream(new File(dir, file_name));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		// PNG is lossless, so the quality value 100 has no effect.
		screenshot.compress(Bitmap.CompressFormat.PNG, 100, fos);

		StringBuilder path = new StringBuilder();
		path.append(sb.toString()).append(File.separator).append(file_name);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Asks the media scanner to index the new file so gallery apps list it; the completion
		// callback does nothing.
		MediaScannerConnection.scanFile(this,
				new String[] { path.toString() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
					}
				});
		return path.toString();
	}

	/*
	 * Showing the color picker dialog
	 */
	private void showColorPickerDialogDemo() {
		ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this,
				-1, new ColorPickerDialog.OnColorSelectedListener() {
					@Override
					public void onColorSelected(int color) {
					}
				});

		colorPickerDialog.show();
	}

	/*
	 * Showing a dialog box to delete or preserve the filter
	 */
	public void showalertdialog() {
		// "Yes" opens the tattoo gallery; "no" either clears all placed tattoos or just closes,
		// depending on whether the gallery was opened before.
		new AlertDialog.Builder(context)
				.setTitle("Delete entry")
				.setMessage("Are you sure you want to save the changes?")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								frame.setAdapter(imgAdapter);
								frame.setVisibility(View.VISIBLE);
								// Marks that the gallery was opened, so a later "no" removes the
								// picked tattoos.
								choosen = 99;
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (choosen == 99) {
									frame1.removeAllViews();
								} else {
									dialog.dismiss();
								}

							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	// Custom Adapter to set and display the gallery
	class ImageAdapter extends BaseAdapter {
		private Context context;
		Integer[] mImagesList;

		public ImageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// The count follows face_small, so gallery positions always stay within that array.
			return face_small.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is made for every position without reusing convertView, and each one
			// is also stored in the activity's imageview field.
			imageview = new ImageView(context);
			imageview.setImageResource(face_small[position]);

			// The size is 180 by 180 pixels. imageBackground is never assigned in this class, so
			// it stays 0, and a resource id of 0 means no background.
			imageview.setLayoutParams(new Gallery.LayoutParams(180, 180));
			imageview.setBackgroundResource(imageBackground);
			return imageview;
		}

	}
}
