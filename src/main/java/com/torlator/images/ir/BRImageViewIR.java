/*
 * Passes every constructor straight to BRImageRunnable and adds no behavior of its own.
 */
package com.torlator.images.ir;

import android.widget.ImageView;

/**
 * @deprecated use {@link BRImageRunnable} instead
 */
@Deprecated
public class BRImageViewIR extends BRImageRunnable {

	public BRImageViewIR(ImageView imageView) {
		super(imageView);
	}
	
    public BRImageViewIR(ImageView imageView, int flags) {
    	super(imageView, flags);
    }
	
	public BRImageViewIR(ImageView imageView, int flags, boolean clearExistingImage) {
		super(imageView, flags, clearExistingImage);
    }

}
