package com.veldanex.schoolworld.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.veldanex.schoolworld.R;

/**
 * Button that loads its typeface from the app's "fonts/" assets, named by the first attribute of
 * the CustomTextView styleable.
 */
public class CustomButton extends Button {

	private String fontName;
	
	/* (non-Javadoc)
	 * @see android.widget.TextView#TextView(android.content.Context, android.util.AttributeSet)
	 */
	public CustomButton(final Context context, final AttributeSet attrs) {
		
		//Call the super constructor
		super(context, attrs);
		
		//Obtain styled attributes
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView, 0, 0);
		
		//Try to get the font name attribute
		try {
			// Index 0 is the first attribute of the CustomTextView styleable; null when the layout
			// omits it.
			fontName = ta.getString(0);
		} finally {
			//Recycle the obtained styled attributes
			ta.recycle();
		}
		
		// Without a font attribute the platform's default typeface is kept.
		if (fontName != null) {
			//Create a Typeface based on the found font name
			Typeface customTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/"
					+ fontName);
			setTypeface(customTypeface);
		} 
	}


}
