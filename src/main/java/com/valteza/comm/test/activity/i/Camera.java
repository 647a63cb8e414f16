package com.valteza.comm.test.activity.i;

/**
 * Photo steps of the host activity, obtained with getSystemService("camera_service").
 * Callbacks run on the UI thread; onFail may be null.
 */
public interface Camera {

	/**
	 * Takes a picture with the camera app and saves it to destPath.
	 */
	void getPhotoFromCamera(String destPath, Runnable onSuccess, Runnable onFail);

	/**
	 * Lets the user pick an image of the gallery and copies it to destPath.
	 */
	void choosePhotoFromAlbum(String destPath, Runnable onSuccess, Runnable onFail);

	/**
	 * Crops srcPath to the aspect ratio aspectX:aspectY and writes it to destPath; outputX and
	 * outputY give the size of the result, 0 meaning no fixed size.
	 */
	void crop(String srcPath, String destPath, int aspectX, int aspectY, int outputX, int outputY,
			Runnable onSuccess, Runnable onFail);

	/**
	 * Writes srcPath to destPath as a JPEG of the given quality (0-100).
	 */
	void compress(String srcPath, String destPath, int quality, Runnable onSuccess, Runnable onFail);
}
