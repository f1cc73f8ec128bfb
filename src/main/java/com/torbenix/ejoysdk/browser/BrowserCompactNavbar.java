/*
 * Builds the compact navigation bar, a horizontal strip holding only a round white "×" close
 * button; it shows no title. The browser dialog uses it in compact mode, floats it over the page's
 * top-right corner and wires the button through setOnCloseButtonClickListener.
 */
package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BrowserCompactNavbar extends LinearLayout implements BrowserNavbar {
	private TextView closeButton = null;
	
	public BrowserCompactNavbar(Activity activity){
		super(activity);
		
		this.initSelf();
		this.initCloseButton();
	}
	
	private void initSelf() {
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
	}
	
	private void initCloseButton(){
		closeButton = new TextView(this.getContext());
		closeButton.setText("×");
		closeButton.setTextColor(Color.WHITE);
		closeButton.setGravity(Gravity.CENTER);
		closeButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The corner radius and the button's side both come from dp2px(10), so each side is twice
		// the radius and the corners meet: the dark grey background draws as a full circle.
		Drawable d = this.createCircleDrawable(10, 0xff4d4d4d);
		// setBackground exists only from API 16; older devices use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			closeButton.setBackground(d);
		}else{
			closeButton.setBackgroundDrawable(d);			
		}
		
		int radius = BrowserUtils.dp2px(this.getContext(), 10);
		closeButton.setWidth(radius * 2);
		closeButton.setHeight(radius * 2);
		
		this.addView(closeButton);
	}
	
	private Drawable createCircleDrawable(int size, int color){
		int radius = BrowserUtils.dp2px(this.getContext(), size);
		
		// RoundRectShape takes an x and a y radius for each of four corners, hence eight equal
		// values; the null inset gives a solid shape with no hole.
		float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape rr = new RoundRectShape(radii, null, null);

        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(color);
        drawable.getPaint().setStyle(Paint.Style.FILL);

        return drawable;
    }
	
	@Override
	public void setTitle(String title) {
		
	}

	@Override
	public void setOnCloseButtonClickListener(OnClickListener listener) {
		closeButton.setOnClickListener(listener);
	}	
}
