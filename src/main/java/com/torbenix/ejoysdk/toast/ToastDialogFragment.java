/*
 * Shows a message as a centered, title-less dialog whose content is a padded TextView, with
 * option.modal deciding whether back or an outside touch can dismiss it; no result is reported.
 * The static showingInstance, set in show() and cleared in onDismiss, lets ToastOpener find the
 * visible toast, rewrite its arguments bundle and call update(). update() then re-reads message
 * and option and refreshes the text and cancelability in place.
 */
package com.torbenix.ejoysdk.toast;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ToastDialogFragment extends DialogFragment {
	private String message = "";
	private ToastOption option = null;
	private TextView textView = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initArguments();
	}
	
	private void initArguments() {
		Bundle bundle = getArguments();
		message = bundle.getString("message");
		option = new ToastOption(bundle.getString("option"));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
        // requestFeature must run before any content view is set; DialogFragment attaches the view
        // from onCreateView only after this method returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.getAttributes().gravity = Gravity.CENTER;
        
        setCancelable(!option.modal);
        return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		
		textView = new TextView(activity);
		textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		textView.setText(message);
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundColor(0xcc000000);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		
		// getTextSize returns pixels, so padding scales with density: 16sp at a scale of 2 is
		// 32px, giving 10px of padding after truncation.
		int textPadding = (int)(textView.getTextSize() / 3);
		textView.setPadding(textPadding, textPadding, textPadding, textPadding);
		
		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.addView(textView);
		return frameLayout;
	}
	
	private static ToastDialogFragment showingInstance = null;
	
	public static ToastDialogFragment getShowingInstance() {
		return showingInstance;
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		showingInstance = this;
		super.show(manager, tag);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		showingInstance = null;
		super.onDismiss(dialog);
	}
	
	public void update() {
		initArguments();
		
		// textView is null until onCreateView has run; in that case the new message is picked up
		// when the view is built.
		if (textView != null) {
			textView.setText(message);
		}
		
		setCancelable(!option.modal);
	}
}
