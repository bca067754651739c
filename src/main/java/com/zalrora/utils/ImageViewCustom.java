package com.zalrora.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView whose height follows the drawable's aspect ratio at the width it is given.
 */
public class ImageViewCustom extends ImageView {

	  public ImageViewCustom(Context context) {
	        super(context);
	    }

	    public ImageViewCustom(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public ImageViewCustom(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }

	    
		@Override
		public void setImageDrawable(Drawable drawable) {
			super.setImageDrawable(drawable);
		}
	    
	    

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	 
	    	
	    	 
	    	try{
    		// Get the size of the view 
	               int _imageWidth = View.MeasureSpec.getSize(widthMeasureSpec);

	                // Get the drawable for the imageview
	                Drawable drawable = getDrawable();
	                
	                if(drawable != null) {
	                	// Get the height the imageview will need
	                	int _height = drawable.getIntrinsicHeight()*_imageWidth/drawable.getIntrinsicWidth();

	                	// Set the resolved dimensions
	                	this.setMeasuredDimension(_imageWidth, _height);
	                } else {
	                	//call super if the drawable isn't set yet
	                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                }

	    	}
	    	catch(Exception exc){
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    }
	}
