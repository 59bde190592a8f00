/*
 * A Button that draws its text in a handwriting font loaded from the app's assets. On physically
 * wide screens, it also enlarges the text of buttons whose background is nearly square. The one-
 * and two-argument constructors chain to the three-argument one, which does all the setup, so each
 * way of creating the button gets the same result.
 */
package com.peldazo.lel;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;

public class HandwritingButton extends Button {
    public HandwritingButton(Context context) {
        this(context, null);
    }

    public HandwritingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HandwritingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try{
        	
        	// If the font asset can't be loaded, the stack trace is printed and the default
        	// typeface stays.
        	Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/ShadowsIntoLightTwo-Regular.ttf");
            setTypeface(tf);
        	
        } catch(Exception e){
        	e.printStackTrace();
        }
        
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        float density = dm.density;
        
        float y_inches = (dm.heightPixels / dm.ydpi);
        // Physical width in inches: 1600 pixels at 320 dpi gives 5.
        float x_inches = (dm.widthPixels / dm.xdpi);
        
        Log.d("debug", "density: " + density);
        Log.d("debug", "xinches: " + x_inches);

        
        // A background whose intrinsic width-to-height ratio lies strictly between 1.008 and 1.01
        // gets 20sp text and 32 pixels of bottom padding. Example: a 1009 by 1000 background gives
        // 1.009 and qualifies; a square one gives 1.0 and doesn't.
        if(x_inches > 4 && getBackground() != null){
	        int width = getBackground().getIntrinsicWidth();
	        int height = getBackground().getIntrinsicHeight();
	        
	        double background_ratio = (width * 1.0 / (height * 1.0));
	        
	        if(background_ratio > 1.008 && background_ratio < 1.01){
        		setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), 32);
	        }	        
        }
        
        setClickable(true);
        setEnabled(true);
        // The button can be clicked but never takes focus.
        setFocusable(false);
        setFocusableInTouchMode(false);
        
    }
}
