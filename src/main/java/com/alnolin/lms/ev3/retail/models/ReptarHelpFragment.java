/*
 * Fragment that shows one drawable in the image view of a help layout. The resource id travels in
 * the argument bundle under BACKGROUND, is resolved to a drawable in onCreate, and is set on the
 * image when the view is inflated.
 */
package com.alnolin.lms.ev3.retail.models;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnolin.mindstorms.robotcommander.R;

public class ReptarHelpFragment extends Fragment {

	public static final String TAG = ReptarHelpFragment.class.getSimpleName();
	
	public static final String BACKGROUND = "background";
	
	private ImageView mModelImage;
	private Drawable mBackground;
	
	public static ReptarHelpFragment newInstance(int animationDrawableResourceId) {
    	ReptarHelpFragment f = new ReptarHelpFragment();
        Bundle args = new Bundle(); 
        args.putInt(BACKGROUND, animationDrawableResourceId);
        f.setArguments(args);
        return f;
	}
	
    /**
     * Android calls this no-argument constructor when it recreates the fragment, so the id is kept
     * in the arguments rather than in a field.
     */
    public ReptarHelpFragment() {
    	Log.i(TAG, "System instantiated new RetailModelFragment: "+toString());
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Depends on the arguments set by newInstance. Without them, getArguments() returns null
        // and this line throws.
        int resId = getArguments().getInt(BACKGROUND);
        mBackground = getResources().getDrawable(resId);
        super.onCreate(savedInstanceState);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs after onCreate, so mBackground is already loaded. The layout must contain a view
        // with the id image.
        FrameLayout v = (FrameLayout)inflater.inflate(R.layout.frag_reptar_help, container, false);
        mModelImage = (ImageView)v.findViewById(R.id.image);
        mModelImage.setImageDrawable(mBackground);
        return v;
    }
}
