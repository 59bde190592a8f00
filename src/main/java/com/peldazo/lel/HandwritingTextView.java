/*
 * A TextView that draws its text in the same handwriting font asset, keeping the default typeface
 * if the asset fails to load.
 */
package com.peldazo.lel;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class HandwritingTextView extends TextView {
    public HandwritingTextView(Context context) {
        this(context, null);
    }

    public HandwritingTextView(Context context, AttributeSet attrs) {
        // Passes the platform's textViewStyle as the default style, so theme styling for text
        // views still applies.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public HandwritingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try{
        	
        	Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/ShadowsIntoLightTwo-Regular.ttf");
            setTypeface(tf);
        	
        } catch(Exception e){
        	// Load failures are only printed; the view still works with its default font.
        	e.printStackTrace();
        }
        
    }
}
