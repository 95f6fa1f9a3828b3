package com.veldanex.schoolworld.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veldanex.schoolworld.R;

/**
 * TextView whose typeface comes from the app's "fonts/" assets, set from layout XML or passed in
 * code.
 */
public class CustomTextView extends TextView {

	private String fontName;
	
	/* (non-Javadoc)
	 * @see android.widget.TextView#TextView(android.content.Context, android.util.AttributeSet)
	 */
	public CustomTextView(final Context context, final AttributeSet attrs) {
		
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
	
	/**
	 * Code-only constructor: unlike the XML one it has no null check, so fontName must name an
	 * existing file under "fonts/", e.g. "x.ttf" loads "fonts/x.ttf".
	 */
	public CustomTextView(final Context context, String fontName) {
		
		//Call the super constructor
		super(context);
		
		this.fontName = fontName;
		
		//Create a Typeface based on the found font name
		Typeface customTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/"
				+ fontName);
		//Apply the Typeface to the rendered font
		setTypeface(customTypeface);
	}
	
}
