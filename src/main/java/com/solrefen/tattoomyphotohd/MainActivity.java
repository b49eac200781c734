/*
 * Shows a single button that asks any image picker for a photo. On a successful pick, the chosen
 * content is copied byte for byte into a cache file, its path is published in a static field, and
 * then EditActivity is started, which reads that field. A cancelled or failed pick leaves the
 * field unchanged and starts nothing.
 */
package com.solrefen.tattoomyphotohd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity {
	// Read by EditActivity: the file that holds the picked photo.
	public static String selectedImagePath;
	/**
	 * This request code is matched again in onActivityResult to recognise the pick's answer.
	 */
	static final int PICK_IMAGE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.btnpick1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_IMAGE);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK) {
			return;
		}
		// Copies the picked image into the cache folder, so a content:// pick gets a file path
		// too and keeps the EXIF that EditActivity reads.
		File copy = new File(getCacheDir(), "picked_photo");
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			FileOutputStream out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read reports the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The path is set before startActivity so that EditActivity finds it when it is created.
		selectedImagePath = copy.getAbsolutePath();
		startActivity(new Intent(this, EditActivity.class));
	}
}
