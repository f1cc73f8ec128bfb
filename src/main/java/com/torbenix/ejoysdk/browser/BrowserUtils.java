/*
 * Turns dp and sp sizes into whole pixels using the context's display metrics, rounded to nearest:
 * 16 dp at density 1.5 gives 24 px.
 */
package com.torbenix.ejoysdk.browser;

import android.content.Context;
import android.util.TypedValue;

public class BrowserUtils {
	public static int dp2px(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}
	
	public static int sp2px(Context context, int sp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
	}
}
