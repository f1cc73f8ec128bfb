/*
 * Builds the navigation bar used outside compact mode: a white horizontal strip with the page
 * title on the left and a "×" close button on the right. The dialog sets the title from each page
 * and routes the button to dismissing the dialog.
 */
package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BrowserSimpleNavbar extends LinearLayout implements BrowserNavbar{
	private TextView titleLabel;
	private TextView closeButton;
	
	public BrowserSimpleNavbar(Activity activity) {
		super(activity);
		
		this.initSelf();
		this.initTitleTextView();
		this.initCloseButton();
	}
	
	private void initSelf(){		
		this.setBackgroundColor(Color.WHITE);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		final int padding = BrowserUtils.dp2px(this.getContext(), 4);
		// Side padding is twice the top and bottom padding, both derived from one dp2px(4) value.
		this.setPadding(padding * 2, padding, padding * 2, padding);
	}
	
	private void initTitleTextView(){
		final int textSize = BrowserUtils.sp2px(this.getContext(), 8);
		
		this.titleLabel = new TextView(this.getContext());
		// sp2px already yields pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling it a
		// second time.
		this.titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Weight 1 gives the title all the width the close button leaves, and END ellipsizing cuts
		// a long title rather than pushing the button off the bar.
		this.titleLabel.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				1));
		titleLabel.setEllipsize(TextUtils.TruncateAt.END);
		titleLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		titleLabel.setText("");
		
		this.addView(titleLabel);
	}
	
	private void initCloseButton(){
		final int textSize = BrowserUtils.sp2px(this.getContext(), 14);
		
		this.closeButton = new TextView(this.getContext());
		this.closeButton.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				0));
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		closeButton.setText("×");
		closeButton.setGravity(Gravity.CENTER);
		
		this.addView(closeButton);
	}
	
	@Override
	public void setTitle(String title) {
		this.titleLabel.setText(title);
	}

	@Override
	public void setOnCloseButtonClickListener(OnClickListener listener) {
		this.closeButton.setOnClickListener(listener);
	}
	
	
}
