/*
 * Implements the photo steps (camera capture, album pick, crop, JPEG compression) for one
 * activity. Camera, album and system crop start another activity and park a Pending entry under a
 * fixed request code. onActivityResult then takes that entry out and reports success or failure.
 * Album copies, local crops and compression run through AsyncHelper off the UI thread, and their
 * outcome goes through done, which runs onSuccess or, if present, onFail. When no crop activity
 * exists, crop falls back to a local centre crop.
 */
package com.valteza.comm.test.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * The Camera of a BaseFragmentActivity. The camera, album and crop steps start other activities
 * for a result, which BaseFragmentActivity.onActivityResult hands back here; file work runs off
 * the UI thread. Callbacks run on the UI thread, and a null onFail is allowed.
 */
public class CameraHelper implements Camera {

	private static final String TAG = "CameraHelper";

	/**
	 * The three request codes key the pending map and pick the result handling in
	 * onActivityResult; any other code passed to onActivityResult is ignored.
	 */
	private static final int REQUEST_CAMERA = 0x7C01;

	private static final int REQUEST_ALBUM = 0x7C02;

	private static final int REQUEST_CROP = 0x7C03;

	/**
	 * The local crop decodes the image at most this wide and high.
	 */
	private static final int CROP_MAX_SIDE = 2048;

	/**
	 * JPEG quality of the local crop's output.
	 */
	private static final int CROP_QUALITY = 90;

	private final Activity activity;

	/**
	 * The step waiting for its result, by request code.
	 */
	private final SparseArray<Pending> pending = new SparseArray<Pending>();

	private static class Pending {
		final String destPath;
		final Runnable onSuccess;
		final Runnable onFail;

		Pending(String destPath, Runnable onSuccess, Runnable onFail) {
			this.destPath = destPath;
			this.onSuccess = onSuccess;
			this.onFail = onFail;
		}
	}

	public CameraHelper(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void getPhotoFromCamera(String destPath, Runnable onSuccess, Runnable onFail) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes straight to destPath, so success is later judged by that file
		// alone.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(destPath)));
		start(intent, REQUEST_CAMERA, new Pending(destPath, onSuccess, onFail));
	}

	@Override
	public void choosePhotoFromAlbum(String destPath, Runnable onSuccess, Runnable onFail) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Falls back to a generic GET_CONTENT image chooser when nothing handles ACTION_PICK on
		// the gallery.
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		}
		start(intent, REQUEST_ALBUM, new Pending(destPath, onSuccess, onFail));
	}

	@Override
	public void crop(final String srcPath, final String destPath, final int aspectX,
			final int aspectY, final int outputX, final int outputY, Runnable onSuccess,
			Runnable onFail) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(new File(srcPath)), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		// Output size is requested only when both sides are positive; otherwise the crop activity
		// keeps its own size.
		if (outputX > 0 && outputY > 0) {
			intent.putExtra("outputX", outputX);
			intent.putExtra("outputY", outputY);
		}
		intent.putExtra("scale", true);
		// return-data false with EXTRA_OUTPUT makes the crop activity write the file instead of
		// returning a bitmap in the intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(destPath)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// resolveActivity decides between the external crop and the local fallback before anything
		// is started.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			start(intent, REQUEST_CROP, new Pending(destPath, onSuccess, onFail));
			return;
		}
		// No crop activity on this device: centre crop to the aspect ratio here.
		inBackground(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return centreCrop(srcPath, destPath, aspectX, aspectY, outputX, outputY);
			}
		}, onSuccess, onFail);
	}

	@Override
	public void compress(final String srcPath, final String destPath, final int quality,
			Runnable onSuccess, Runnable onFail) {
		inBackground(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
				// An undecodable source yields false and so onFail, not an exception.
				return bitmap != null && writeJpeg(bitmap, destPath, quality);
			}
		}, onSuccess, onFail);
	}

	/**
	 * Called by BaseFragmentActivity.onActivityResult with every result it receives.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		final Pending p = pending.get(requestCode);
		if (p == null) {
			return;
		}
		// The entry is removed before any callback, so a repeated result with the same code finds
		// nothing and does nothing.
		pending.remove(requestCode);
		boolean ok = resultCode == Activity.RESULT_OK;
		switch (requestCode) {
		case REQUEST_ALBUM:
			// The picked image arrives as a content URI in data, which must be copied to destPath
			// off the UI thread.
			final Uri uri = data == null ? null : data.getData();
			if (!ok || uri == null) {
				done(false, p.onSuccess, p.onFail);
				return;
			}
			inBackground(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return copy(uri, p.destPath);
				}
			}, p.onSuccess, p.onFail);
			break;
		default:
			File dest = new File(p.destPath);
			// Camera and crop results count as success only with RESULT_OK and a non-empty file at
			// destPath.
			done(ok && dest.isFile() && dest.length() > 0, p.onSuccess, p.onFail);
			break;
		}
	}

	private void start(Intent intent, int requestCode, Pending p) {
		// Registered before starting so the result can find it; if no activity handles the intent,
		// the entry is dropped and onFail runs at once.
		pending.put(requestCode, p);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no activity for " + intent, e);
			pending.remove(requestCode);
			done(false, p.onSuccess, p.onFail);
		}
	}

	private static void done(boolean ok, Runnable onSuccess, Runnable onFail) {
		Runnable r = ok ? onSuccess : onFail;
		if (r != null) {
			r.run();
		}
	}

	/**
	 * Runs work off the UI thread, then onSuccess when it returned true, otherwise onFail.
	 */
	private static void inBackground(Callable<Boolean> work, final Runnable onSuccess,
			final Runnable onFail) {
		AsyncHelper.getInstance().async(work, new AsyncHelper.UIRunnable<Boolean>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(Boolean t) {
				// A null result from the work counts as failure.
				done(t != null && t, onSuccess, onFail);
			}
		});
	}

	private boolean copy(Uri uri, String destPath) throws IOException {
		InputStream in = activity.getContentResolver().openInputStream(uri);
		if (in == null) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(destPath);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
		// An empty copy counts as failure even though no exception was thrown.
		return new File(destPath).length() > 0;
	}

	/**
	 * Cuts the largest centred part of srcPath with the ratio aspectX:aspectY, scales it to
	 * outputX x outputY when both are above 0, and writes it to destPath as a JPEG.
	 */
	private static boolean centreCrop(String srcPath, String destPath, int aspectX, int aspectY,
			int outputX, int outputY) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return false;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Halves the decode size until both sides fit 2048; for 5000x3000 the sample goes 1, 2, 4,
		// giving 1250x750.
		while (options.outWidth / options.inSampleSize > CROP_MAX_SIDE
				|| options.outHeight / options.inSampleSize > CROP_MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			return false;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int cropWidth = width;
		int cropHeight = height;
		// Compares width/height with aspectX/aspectY by cross-multiplying in long. For 1250x750 at
		// 1:1, 1250 > 750, so cropWidth becomes 750 and the cut starts at x = (1250 - 750) / 2 =
		// 250.
		if ((long) width * aspectY > (long) height * aspectX) {
			cropWidth = Math.max(1, (int) ((long) height * aspectX / aspectY));
		} else {
			cropHeight = Math.max(1, (int) ((long) width * aspectY / aspectX));
		}
		Bitmap result = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2,
				(height - cropHeight) / 2, cropWidth, cropHeight);
		if (outputX > 0 && outputY > 0) {
			result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
		}
		return writeJpeg(result, destPath, CROP_QUALITY);
	}

	private static boolean writeJpeg(Bitmap bitmap, String destPath, int quality)
			throws IOException {
		OutputStream out = new FileOutputStream(destPath);
		try {
			// Bitmap.compress reports whether encoding succeeded; the stream is closed either way.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
	}
}
