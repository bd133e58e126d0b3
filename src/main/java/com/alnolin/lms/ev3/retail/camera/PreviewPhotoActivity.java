/*
 * Shows the photo from the file Uri passed in EXTRA_PATH, turned upright when it is wider than
 * tall, and lets the user discard it or pass it on. Trash returns to CameraActivity; share opens
 * ShareActivity with the same Uri and a flag telling whether the shown image was rotated, and both
 * finish this screen. Back returns RESULT_CANCELED with the path.
 */
package com.alnolin.lms.ev3.retail.camera;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alnolin.lms.ev3.retail.BaseActivity;
import com.alnolin.lms.ev3.retail.share.ShareActivity;
import com.alnolin.mindstorms.robotcommander.R;

public class PreviewPhotoActivity extends BaseActivity implements View.OnClickListener {
	
	public static final String EXTRA_PATH = "extra_path";
	
	public static final int DIALOG_PROCESS = 0;
	public static final int DIALOG_SAVE = 1;
	
	public static final String TAG = PreviewPhotoActivity.class.getSimpleName();
	
	public final int DELAY = 100;
	
	private Uri mImageURI_Path;
	private ImageView mPreviewImageView;
	private Button mBtnTrash;
	private Button mBtnShare;
	
	/**
	 * Static, so it is shared by all instances; onCreate resets it to false before deciding
	 * whether this photo needs rotation.
	 */
	private static boolean sNeedOrientationFix;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_photo);
		
		if (!getIntent().hasExtra(EXTRA_PATH))
			throw new IllegalArgumentException("EXTRA_PATH is required");
		
		mImageURI_Path = (Uri)(getIntent().getParcelableExtra(EXTRA_PATH));
		
		
		mPreviewImageView = (ImageView)findViewById(R.id.image);
		
		mBtnTrash = (Button)findViewById(R.id.btn_trash);
		mBtnTrash.setOnClickListener(this);
		mBtnShare = (Button)findViewById(R.id.btn_share);
		mBtnShare.setOnClickListener(this);
		sNeedOrientationFix = false;
		
		
		// decodeFile returns null for a missing or undecodable file, which leaves the image view
		// empty and the flag false.
		Bitmap bitmap = BitmapFactory.decodeFile(mImageURI_Path.getPath());
		
		// rotate the preview to portrait if the bitmap is wider than it is tall
		if (bitmap != null && bitmap.getWidth() > bitmap.getHeight()) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90.f);
			// Rotating by 90 degrees swaps the dimensions, so an 800x600 image is shown as
			// 600x800; only the bitmap in memory changes, not the file.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			sNeedOrientationFix = true;
		}
		
				
		mPreviewImageView.setImageBitmap(bitmap);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		
		switch (id) {
		case DIALOG_PROCESS: {
				ProgressDialog pd = new ProgressDialog(this);
				result = pd;
				
				pd.setTitle("Processing...");
				pd.setMessage("Converting to black and white.");
			}
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		
		return result;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_trash:
				Intent intent = new Intent(this, CameraActivity.class);
				// With CLEAR_TOP, any activities above an existing CameraActivity in the task are
				// removed before it comes to the front.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
			case R.id.btn_share:									
				intent = new Intent(this, ShareActivity.class);
				// The key is the same string as EXTRA_PATH.
				intent.putExtra("extra_path", mImageURI_Path);
				intent.putExtra("extra_orientation_fix", sNeedOrientationFix);
				startActivity(intent);
				finish();
				break;
		}
		super.onClick(v);
	}

	@Override
	public void onBackPressed() {
		// The caller gets the path back with RESULT_CANCELED.
		setResult(PreviewPhotoActivity.RESULT_CANCELED, new Intent().putExtra(EXTRA_PATH, mImageURI_Path));
		super.onBackPressed();
	}
}
