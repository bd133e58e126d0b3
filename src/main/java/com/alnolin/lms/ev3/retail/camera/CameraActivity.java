/*
 * Shows a live back-camera preview, takes a full-quality JPEG on request, writes it to a file in
 * the background and hands that file to PreviewPhotoActivity. The camera is opened in onResume and
 * released in onPause. The surface callbacks registered in onResume size and start the preview,
 * and that is where capture becomes enabled. A capture disables the button, shows a progress
 * dialog, autofocuses when the focus mode is auto, then takes the picture, and onPictureTaken
 * passes the bytes to SavePhotoTask. On success the task opens the preview screen and finishes
 * this one; on failure it restarts the preview, re-enables capture and shows an error dialog.
 */
package com.alnolin.lms.ev3.retail.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.alnolin.lms.ev3.retail.BaseActivity;
import com.alnolin.lms.ev3.retail.EV3Application;
import com.alnolin.lms.ev3.retail.dialog.ShareInfoDialogFragment;
import com.alnolin.mindstorms.robotcommander.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraActivity extends BaseActivity implements View.OnClickListener, Camera.PictureCallback, SurfaceHolder.Callback, Camera.AutoFocusCallback {
	
	public static final int REQUEST_PROCESSING = 10;
	public static final int REQUEST_CONFIRM    = 42;

	/**
	 * Ids for the showDialog/onCreateDialog pair, built once per id by onCreateDialog.
	 */
	public static final int DIALOG_PROGRESS = 0;
	public static final int DIALOG_SUCCESS = 1;
	public static final int DIALOG_ERROR = 2;
	
	/**
	 * Fragment tag used both to show the share info dialog and to look it up again.
	 */
	public static final String DIALOG_SHARE_INFO = "share info";
	
	public static final String TAG = CameraActivity.class.getSimpleName();
	
	/**
	 * Non-null only between a successful Camera.open in onResume and releaseCamera.
	 */
	private Camera mCamera;
	private SurfaceHolder mSurfaceHolder;
	
	private SurfaceView mPreview;
	private Button mCapture;
	private Button mBtnAlbum;
	private Button mBtnFlash;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_camera);
		
		mPreview = (SurfaceView) findViewById(R.id.camera_preview);
		mPreview.setOnClickListener(this);
		
		mCapture = (Button) findViewById(R.id.btn_capture);
		mCapture.setOnClickListener(this);
		
		mBtnAlbum = (Button) findViewById(R.id.btn_album);
		mBtnAlbum.setOnClickListener(this);

		mBtnFlash = (Button) findViewById(R.id.btn_flash);
		mBtnFlash.setOnClickListener(this);
		
		// Shows the share info dialog unless EV3Application reports that it has already been
		// shown.
		if (!EV3Application.hasShownShareInfoDialog(this)) {
			showShareInfoDialog();
		}
	}
	
	private void showShareInfoDialog() {
		// The fragment manager restores a shown dialog fragment after recreation, so looking it up
		// by tag first keeps a second copy from being added.
		DialogFragment menuFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_SHARE_INFO);
		if (menuFragment == null) {
			menuFragment = ShareInfoDialogFragment.newInstance();
			menuFragment.show(getSupportFragmentManager(), DIALOG_SHARE_INFO);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// Camera.open() without an id opens the first back-facing camera; it returns null when
			// there is none and throws when the camera cannot be opened, and both cases reach the
			// blocking dialog below.
			mCamera = Camera.open();
		}
		catch (RuntimeException e) {
			Log.e(TAG, e.getMessage(), e);
			mCamera = null;
		}
		if (mCamera != null) {
			setCameraDisplayOrientation(this, Camera.CameraInfo.CAMERA_FACING_BACK, mCamera);
			mSurfaceHolder = mPreview.getHolder();
			// The holder callbacks are registered here, so surfaceChanged runs initPreview and
			// starts the preview once the surface has its size.
			mSurfaceHolder.addCallback(this);
			mPreview.setVisibility(View.VISIBLE);
			// The flash button is usable only when FLASH_MODE_ON is in the supported list; a
			// device with no flash modes at all reports false.
			if(!cameraSupportsFlashMode(Camera.Parameters.FLASH_MODE_ON)){
				mBtnFlash.setEnabled(false);
			}
			else{
				mBtnFlash.setEnabled(true);
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Camera unavailable");
			builder.setMessage("A back facing camera is required to take pictures");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			// Not cancelable, so the only way out is OK, which finishes the activity.
			builder.setCancelable(false);
			
			builder.create().show();
		}
	}

	@Override
	public void onPause() {
		if (mCamera != null) {
			// The preview is stopped before the camera is released.
			mCamera.stopPreview();
		}
		mPreview.setVisibility(View.INVISIBLE);
		
		// releaseCamera also removes the holder callback, so later surface events cannot reach
		// surfaceChanged, which uses mCamera without a null check.
		releaseCamera();
		
		super.onPause();
	}
	
	/**
	 * Sets JPEG output at full quality, both through the raw jpeg-quality key and the picture
	 * format, and turns the preview display by 90 degrees for portrait before p is pushed to the
	 * camera.
	 */
	private void setCameraDisplayOrientation(CameraActivity activity,
			int cameraId, Camera camera) {
		Camera.Parameters p = camera.getParameters();
		p.set("jpeg-quality", 100);
		p.setPictureFormat(ImageFormat.JPEG);
		
		setDisplayOrientation(camera, 90);
		camera.setParameters(p);
	}
	
	/**
	 * Looks up setDisplayOrientation(int) by reflection and calls it with angle; any failure, such
	 * as the method not existing on this Camera class, is only logged and leaves the display
	 * orientation as it was.
	 */
	private void setDisplayOrientation(Camera camera, int angle) {
		try {
			Method setOrientation;
			setOrientation = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
			if (setOrientation != null) {
				setOrientation.invoke(camera, new Object[] { angle });
			}
		}
		catch (Exception e1) {
			Log.e("ApplicationObject.setDisplayOrientation", e1.getMessage(), e1);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		// Not cancelable, even by a touch outside, so the user cannot close it while the photo is
		// being saved; SavePhotoTask or a failed takePicture dismisses it.
		case DIALOG_PROGRESS:
			{
				ProgressDialog pd = new ProgressDialog(this);
				result = pd;
				
				pd.setTitle("Please hold still...");
				pd.setCancelable(false);
				pd.setCanceledOnTouchOutside(false);
				pd.setMessage("Saving document to private storage.");
			}
			break;
		// Send closes the dialog and finishes the activity, while Add Page only closes the dialog.
		case DIALOG_SUCCESS:
			result = new AlertDialog.Builder(this)
				.setTitle("Success")
				.setMessage("Would you like to add another page or send this document?")
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				})
				.setNegativeButton("Add Page", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
			break;
		case DIALOG_ERROR:
			result = new AlertDialog.Builder(this)
				.setTitle("Error")
				.setMessage("Unable to save image, please try again.")
				.create();
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		
		return result;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) { }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.release();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		if (mSurfaceHolder.getSurface() == null){
			// Preview surface does not exist
			Log.w(TAG, "surfaceChanged: surface null!");
		} else { 
			// Make sure we stop before resizing
			mCamera.cancelAutoFocus();
			mCamera.stopPreview();
			
			// initialize and start preview
			initPreview(width, height);
			mCamera.startPreview();
			// Capture is enabled only after the preview is running, since takePicture needs an
			// active preview.
			mCapture.setEnabled(true);
		} 
	}

	/**
	 * The picture is taken whether or not focusing succeeded. If takePicture throws, the progress
	 * dialog is dismissed and the capture button enabled, so the screen is not left blocked.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		try {
			mCamera.takePicture(null, null, this);
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			dismissDialog(DIALOG_PROGRESS);
			mCapture.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_capture:
			// Disabling the button first stops a second tap from starting another capture before
			// this one has finished or failed.
			mCapture.setEnabled(false);
			showDialog(DIALOG_PROGRESS);

			// Check if we need to perform auto-focus
			if ("auto".equalsIgnoreCase(mCamera.getParameters().getFocusMode())) {
				mCamera.autoFocus(this);
			}
			else {
				// A failure here dismisses the progress dialog and enables the capture button
				// again.
				try {
					mCamera.takePicture(null, null, this);
				}
				catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					dismissDialog(DIALOG_PROGRESS);
					mCapture.setEnabled(true);
				}
			}
			break;
		case R.id.btn_flash:
			// Any flash mode other than on, including off, auto or none, switches to on; otherwise
			// it switches to off, and the button's selected state follows the new mode.
			Camera.Parameters flashParams = this.mCamera.getParameters();
			if (Camera.Parameters.FLASH_MODE_ON.equalsIgnoreCase(flashParams.getFlashMode())) {
				flashParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mBtnFlash.setSelected(false);
			} else {
				flashParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				mBtnFlash.setSelected(true);
			}

			this.mCamera.setParameters(flashParams);
			break;
		}
		super.onClick(v);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Writing the file runs off the main thread in SavePhotoTask; the preview stays stopped
		// until the task fails or the activity moves on.
		new SavePhotoTask(this).execute(data);
		mCamera.stopPreview();
	}
	
	private void initPreview(int width, int height) {
		if (mCamera != null && mPreview != null){
			try {
				// A failure to attach the surface is only logged, and the parameters below are
				// still applied.
				mCamera.setPreviewDisplay(mSurfaceHolder);
			} catch (Throwable ex) {
				Log.e("PreviewDemo-surfaceCallback", "Exception in setPreviewDisplay()", ex);
			}

			Camera.Parameters parameters = mCamera.getParameters();
			
			Camera.Size previewSize = getBestPreviewSize(width, height, parameters);
			Camera.Size pictureSize = getLargestPictureSize(parameters);
			// Parameters are applied only when both a preview size and a picture size were found;
			// otherwise the camera keeps its current sizes.
			if (previewSize != null && pictureSize != null){
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				parameters.setPictureSize(pictureSize.width, pictureSize.height);
				parameters.setPictureFormat(ImageFormat.JPEG);
				// Asks the camera to rotate the JPEG by 90 degrees to match the portrait preview.
				parameters.setRotation(90);
				parameters.set("jpeg-quality", 100);
				parameters.setJpegQuality(100);
				parameters.setJpegThumbnailQuality(100);
				if (cameraSupportsFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}

				mCamera.setParameters(parameters);
			}
		}
	}
	
	/**
	 * Returns the supported preview size with the largest area that fits within width by height,
	 * or null when none fits. For an 800x1280 surface with sizes 1280x720, 800x480 and 640x480,
	 * the first is too wide, and 800x480 (area 384000) beats 640x480 (307200).
	 */
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		Camera.Size result=null;
		
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
				
					if (newArea > resultArea) {
						result = size;
					}
				}
			}
		}
		
		return (result);
	}
	
	/**
	 * Returns the supported picture size with the largest area strictly below 640 * 1000, or null
	 * when every size reaches that limit. With 1280x960 (1228800), 800x600 (480000) and 640x480
	 * (307200), the first is skipped and 800x600 is chosen; 800x800 (exactly 640000) would also be
	 * skipped.
	 */
	private Camera.Size getLargestPictureSize(Camera.Parameters parameters) {
		Camera.Size result=null;
		int maxSize = 640 * 1000;
		
		for (Camera.Size size : parameters.getSupportedPictureSizes()) {
			int newArea = size.width * size.height;
			if (result == null && newArea < maxSize) {
				result = size;
			} else if (result != null ) {
				int resultArea = result.width * result.height;
				if (newArea < maxSize && newArea > resultArea) {
					result = size;
				}
			}
		}
		
		return (result);
	}
	
	private boolean cameraSupportsFocusMode(String focusMode) {
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		
		return (focusModes.contains(focusMode));
	}
	
	private boolean cameraSupportsFlashMode(String flashMode) {
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> flashModes = parameters.getSupportedFlashModes();
		
		// A null list means the camera reports no flash modes, which counts as unsupported.
		return (flashModes == null) ? false : flashModes.contains(flashMode);
	}
	
	private void releaseCamera(){
		if (mCamera != null){
			mCamera.release();
			// Setting the field to null lets SavePhotoTask see that the camera is gone and skip
			// restarting the preview.
			mCamera = null;
		}
		
		if (mSurfaceHolder != null)
			mSurfaceHolder.removeCallback(this);		
	}
	
	/**
	 * Picks a directory for the photo and returns a timestamp-named .jpg file in it. The first
	 * choice is a LEGO folder at the root of external storage, created with mkdir if missing and
	 * rejected if it is not writable; any IOException on that path, including an unusable storage
	 * state, falls back to the app cache directory.
	 */
	private static File getOutputMediaFile(Context ctx) throws IOException {
		File dir = null; 
		
		try {
			String state = Environment.getExternalStorageState();
			
			if (Environment.MEDIA_MOUNTED.equals(state) || "shared".equals(state)) {
				File directory = new File(Environment.getExternalStorageDirectory(), "LEGO");
				if (directory.exists()) {
					if (!directory.canWrite()) {
						throw new IOException("Can't write in directory: " + directory.getAbsolutePath());
					}
				}
				else {
					boolean success = directory.mkdir();
					if (!success) {
						throw new IOException("Failed to create directory: " + directory.getAbsolutePath());
					}
				}
				
				dir = directory;
			}
			else {
				throw new IOException("External storage state invalid: " + state);
			}
		}
		catch (IOException ex) {
			Log.w(TAG, "Using cache dir because: " + ex.getMessage(), ex);
			dir = ctx.getCacheDir();
		}
		
		String fileName = String.format(Locale.US, "%s%s%s.jpg",
				dir.getAbsolutePath(), File.separator,
				new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
		Log.i(TAG, "File to save to: " + fileName);
		return new File(fileName);
	}
	
	/**
	 * Asynchronously saves the photo to the file system.
	 */
	private static class SavePhotoTask extends AsyncTask<byte[], Void, Boolean> {
		
		protected WeakReference<CameraActivity> mActivity;
		private File mPictureFile;
		
		public SavePhotoTask(CameraActivity activity) {
			mActivity = new WeakReference<CameraActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(byte[]... params) {
			CameraActivity ctx = mActivity.get();
			FileOutputStream fos = null;
			try {
				mPictureFile = getOutputMediaFile(ctx);
				fos = new FileOutputStream(mPictureFile);
				// params[0] is the complete JPEG byte array handed over by onPictureTaken.
				fos.write(params[0]);
				fos.close();
					
				return true;
			}
			catch (FileNotFoundException ex) {
				Log.e(TAG, "File not found: " + ex.getMessage());
			}
			catch (IOException ex) {
				Log.e(TAG, "Error accessing file: " + ex.getMessage());
			}
			finally {
				// Closes the stream when writing failed part way; after a successful write it was
				// already closed above and the second close has no effect.
				if (fos != null) {
					try {
						fos.close();
					}
					catch (IOException ex) {
						// Just make sure the stream is closed.
					}
				}
			}
			
			// Either exception ends here, which sends onPostExecute down the error path.
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			CameraActivity ctx = mActivity.get();
			
			Log.i(TAG, "SavePhotoTask.onPostExecute: " + ctx);
			
			if (ctx == null) {
				return;
			}
			
			// The progress dialog is dismissed on both outcomes.
			ctx.dismissDialog(DIALOG_PROGRESS);
			
			if (result.booleanValue()) {
				Intent intent = new Intent(ctx, PreviewPhotoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// PreviewPhotoActivity requires this extra and throws when it is missing.
				intent.putExtra(PreviewPhotoActivity.EXTRA_PATH, Uri.fromFile(mPictureFile));
				ctx.startActivity(intent);
				ctx.finish();
			}
			else {
				// The camera may already be released by onPause, so the preview is restarted and
				// capture re-enabled only if it is still held.
				if (ctx.mCamera != null) {
					ctx.mCamera.startPreview();
					ctx.mCapture.setEnabled(true);
				}
				ctx.showDialog(DIALOG_ERROR);
			}
		}
	}
}
