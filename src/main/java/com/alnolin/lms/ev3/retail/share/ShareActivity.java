/*
 * Shows a picked image with title, description and tag fields, and uploads them as a project
 * submission. The image Uri arrives in an intent extra, is decoded at a reduced sample size for
 * display and may be rotated. The share button unlocks only once all three fields hold text. A
 * click checks the network and login, then hands a multipart request to FileUploadService with
 * this activity as listener; the result closes the progress dialog and either finishes or shows an
 * error. Touches are watched to hide the soft keyboard.
 */
package com.alnolin.lms.ev3.retail.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.torlator.service.FileUploadService;
import com.torlator.tools.NetworkTools;
import com.flurry.android.FlurryAgent;
import com.alnolin.lms.ev3.retail.BaseActivity;
import com.alnolin.lms.ev3.retail.EV3Application;
import com.alnolin.lms.ev3.retail.config.ConfigUrlKey;
import com.alnolin.lms.ev3.retail.user.LegoUserAuth;
import com.alnolin.mindstorms.robotcommander.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareActivity extends BaseActivity implements View.OnClickListener, FileUploadService.FileUploadListener, TextWatcher {

    public static final String TAG = ShareActivity.class.getSimpleName();

    //Intents
    public static final String EXTRA_PATH = "extra_path";
    /**
     * Boolean extra; when true, the decoded image is rotated 90 degrees before display.
     */
    public static final String EXTRA_ORIENTATION_FIX = "extra_orientation_fix";

    // Dialogs
    private static final int DIALOG_NETWORK_UNAVAILABLE = 0;
    private static final int DIALOG_NETWORK_ERROR = 1;
    private static final int DIALOG_PROGRESS = 2;
    
    /**
     * Image Uri taken from EXTRA_PATH. Its path is decoded for the preview and sent as the
     * upload's file name, and the Uri is returned on back press.
     */
    private Uri path;
    private ImageView mImageMain;
    private EditText mEditName;
    private EditText mEditDescription;
    private EditText mEditTags;
    private Button mBtnShare;

    /**
     * Time of the latest ACTION_DOWN in elapsedRealtime milliseconds, used to tell a quick tap
     * from a longer press.
     */
    private long touchDownTime;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        if (getIntent().hasExtra(EXTRA_PATH)) {
            path = getIntent().getParcelableExtra(EXTRA_PATH);
        } else {
            // Without the extra there is no image to show or upload, so creation fails outright.
            throw new IllegalArgumentException("EXTRA_PATH is required");
        }

        mImageMain = (ImageView) findViewById(R.id.main_image);

        mEditName = (EditText) findViewById(R.id.edit_name);
        mEditName.addTextChangedListener(this);
        mEditDescription = (EditText) findViewById(R.id.edit_desc);
        mEditDescription.addTextChangedListener(this);
        mEditTags = (EditText) findViewById(R.id.edit_tags);
        mEditTags.addTextChangedListener(this);
        mBtnShare = (Button) findViewById(R.id.btn_share);
        mBtnShare.setOnClickListener(this);
        // Stays disabled until afterTextChanged sees text in all three fields.
        mBtnShare.setEnabled(false);
        
		// Center-crop the image to the fixed size view
		mImageMain.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        // Decodes scaled down towards the screen size; decodeFile returns null for an unreadable
        // file, leaving the view empty.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight, which
        // calculateInSampleSize needs before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.getPath(), options);
        options.inSampleSize = calculateInSampleSize(options, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        options.inJustDecodeBounds = false;
        Bitmap thumpnailBitmap = BitmapFactory.decodeFile(path.getPath(), options);
        
        Boolean needFix = getIntent().getBooleanExtra(EXTRA_ORIENTATION_FIX, false);
        // The null check keeps an unreadable file away from createBitmap; the rotation builds a
        // new bitmap with width and height swapped.
        if(needFix && thumpnailBitmap!=null){
        	Matrix matrix = new Matrix();
        	matrix.postRotate(90);
        	thumpnailBitmap = Bitmap.createBitmap(thumpnailBitmap, 0, 0, thumpnailBitmap.getWidth(), thumpnailBitmap.getHeight(), matrix, false);
        }

        mImageMain.setImageBitmap(thumpnailBitmap);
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
        Dialog dialog;
        
        switch(id) {
        
        case DIALOG_NETWORK_UNAVAILABLE:
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(R.string.share_network_unavailable);
            alertBuilder.setNeutralButton(R.string.dialog_btn_ok, null);
            dialog = alertBuilder.create();
            break;
            
        case DIALOG_NETWORK_ERROR:
        	AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
        	errorBuilder.setMessage(R.string.share_network_error);
        	errorBuilder.setNeutralButton(R.string.dialog_btn_ok, null);
        	dialog = errorBuilder.create();
        	break;
            
        case DIALOG_PROGRESS:
            dialog = new ProgressDialog(this);
            // Outside touches do not close it; onFileUploadResult dismisses it.
            dialog.setCanceledOnTouchOutside(false);
            ((ProgressDialog)dialog).setMessage("Uploading...");
            break;
            
        default:
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_share:
        	
        	// Checks run in this order: no network shows the unavailable dialog, a logged-out user
        	// gets the login prompt, and only after both pass does the upload start.
        	if(NetworkTools.isNetworkConnected(this)){
        		if(LegoUserAuth.getInstance().isLoggedIn()){
        			String endpoint = EV3Application.getConfig().getUrl(ConfigUrlKey.PROJECT_SUBMIT);
        			NetworkTools.BRMultipartPostDataParameter imageData = new NetworkTools.BRMultipartPostDataParameter();
        			imageData.contentType = "image/jpeg";
        			imageData.fieldName = "mainImage";
        			// The local file path is sent as the part's file name, declared as JPEG under
        			// the field "mainImage". The text fields travel as plain post parameters, and
        			// the login cookies go in a Cookie header.
        			imageData.fileName = path.getEncodedPath();
        			
        			ArrayList<NetworkTools.BRMultipartPostDataParameter> multipartParameters = new ArrayList<NetworkTools.BRMultipartPostDataParameter>();
        			multipartParameters.add(imageData);
        			
        			HashMap<String, String> postParameters = new HashMap<String, String>();
        			postParameters.put("title", mEditName.getText().toString());
        			postParameters.put("description", mEditDescription.getText().toString());
        			postParameters.put("tags", mEditTags.getText().toString());
        			
        			HashMap<String, String> headerParameters = new HashMap<String, String>();
        			headerParameters.put("Cookie", LegoUserAuth.getInstance().getIdentifierCookiesAsString());

        			// Passes request id 0, and this activity receives the progress and result
        			// callbacks. The progress dialog is shown right after the request is handed
        			// off.
        			FileUploadService.uploadFile(this, this, endpoint, 0, multipartParameters, postParameters, headerParameters);
        			showDialog(DIALOG_PROGRESS);
        		}
        		else {
        			//Ask user to login
        			EV3Application.loginUserPrompt(this);
        		}
        	}
        	else {
        		showDialog(DIALOG_NETWORK_UNAVAILABLE);
        	}

        	
            break;
        default:
            break;
        }

        // Every click, including the share button's, is also passed on to the base class's
        // onClick.
        super.onClick(v);
    }

    @Override
    public void onBackPressed() {
        // Hands the same image Uri back with RESULT_CANCELED, even though nothing was shared.
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_PATH, path));
        super.onBackPressed();
    }

    // Utils
	
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Picks one ratio by orientation: a landscape image divides height by reqHeight, any other
        // divides width by reqWidth, and the result is rounded. With 1080x1920 requested, a
        // 4000x3000 image gives 3000/1920=1.56, which rounds to 2. A 3000x4000 image gives
        // 3000/1080=2.78, which rounds to 3. An image within both limits keeps 1.
        int inSampleSize = 1;

        System.out.println("width = " + width + " & height = " + height);

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                // The result can round to 0: for a 2000x500 image against 1080x1920, 500/1920
                // rounds to 0. BitmapFactory treats any sample size of 1 or less as 1.
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

	@Override
	public void onFileUploadProgress(int requestId, float percentage, long bytesPerSecond) {}

	@Override
	public void onFileUploadResult(boolean success, int statusCode, Bundle resultData) {
		// Runs for both outcomes, so the progress dialog closes before either the toast and finish
		// or the error dialog.
		dismissDialog(DIALOG_PROGRESS);
		if(success){
			//Track success
			FlurryAgent.logEvent("ImageUploaded");
			
			Toast.makeText(this, "Project shared!", Toast.LENGTH_LONG).show();
			
			finish();
		}
		else {
			showDialog(DIALOG_NETWORK_ERROR);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after a change in any of the three fields, since this activity is registered on
		// each. The button is enabled only when none is empty; whitespace-only text counts as
		// filled.
		boolean enabled = !TextUtils.isEmpty(mEditName.getText().toString()) &&
						!TextUtils.isEmpty(mEditDescription.getText().toString()) &&
						!TextUtils.isEmpty(mEditTags.getText().toString());
		
		mBtnShare.setEnabled(enabled);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			touchDownTime = SystemClock.elapsedRealtime();
			break;
		case MotionEvent.ACTION_UP:
			// A down-up pair within 150 ms counts as a tap: a tap inside any of the three fields
			// leaves the keyboard up, and a tap elsewhere hides it. Anything longer hides the
			// keyboard even over a field.
			if(SystemClock.elapsedRealtime() - touchDownTime <= 150){
				//It's a click

				boolean clickIsOutsideEditTexts = true;
				
				float x = ev.getRawX();
				float y = ev.getRawY();
				if(isPointInsideView(x, y, mEditName) || isPointInsideView(x, y, mEditDescription) || isPointInsideView(x, y, mEditTags)){
					clickIsOutsideEditTexts = false;
				}
				
				if(clickIsOutsideEditTexts){
					//The user clicked outside the EditTexts
					hideSoftKeyboard();
				}
			} else {
				//It's a drag
				hideSoftKeyboard();
			}
			break;
		}
		
		// The event is always passed on, so views still receive the touch after the keyboard
		// check.
		return super.dispatchTouchEvent(ev);
	}
	
	private boolean isPointInsideView(float x, float y, View view){
	    Rect location = new Rect();
	    int[] location2d = new int[2];
	    // Uses screen coordinates to match getRawX and getRawY, building the view's on-screen
	    // bounds as the rectangle.
	    view.getLocationOnScreen(location2d);
	    location.set(location2d[0], location2d[1], location2d[0] + view.getWidth(), location2d[1] + view.getHeight());
	    return location.contains((int)x,(int) y);
	}

	private void hideSoftKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focused = getCurrentFocus();
		// With no focused view there is no window token to pass, so nothing is hidden.
		if (focused != null) {
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}
}
