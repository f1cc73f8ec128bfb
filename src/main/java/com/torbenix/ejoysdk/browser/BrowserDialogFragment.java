/*
 * Shows a web page in a full-screen dialog and records the showing dialog in a static field, which
 * BrowserOpener checks to refuse a second one. onCreate reads the url, option and injection
 * arguments; onCreateView builds the web view, a spinner and a navbar chosen by the compact
 * option; onStart stretches the window and loads the url. Page events toggle the spinner and the
 * navbar title. On dismiss the showing instance sends the close event to Lua, destroys the web
 * view and clears the static field.
 */
package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class BrowserDialogFragment extends DialogFragment{
	private String url = "about:blank";
	private BrowserOption option = null;
	private BrowserInjection injection = null;
	
	private FrameLayout mainLayout = null;
	private BrowserWebView webView = null;
	private BrowserNavbar navbar = null;
	private ProgressBar progressBar = null;
	
	/**
	 * Set by show and by a fragment restored from saved state; cleared in onDismiss, and only by
	 * the instance it names.
	 */
	private static BrowserDialogFragment showingInstance = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog restored with its recreated activity is the one showing now.
		if(savedInstanceState != null){
			BrowserDialogFragment.showingInstance = this;
		}
		
		this.initArguments();	
	}
	
	private void initArguments(){
		Bundle param = this.getArguments();
		this.url = param.getString("url");
		this.option = new BrowserOption(param.getString("option"));
		
		this.injection = new BrowserInjection(param.getString("injection"));
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		final int stretch = WindowManager.LayoutParams.MATCH_PARENT;
		Dialog dialog = this.getDialog();
		if (dialog == null){
			return;
		}
		Window window = dialog.getWindow();
		// MATCH_PARENT both ways plus FLAG_FULLSCREEN makes the dialog cover the whole screen; the
		// web view used below already exists because onCreateView runs before onStart.
		window.setLayout(stretch, stretch);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// onStart runs again each time the fragment becomes visible, so the starting url is loaded
		// only while the web view has none yet; coming back keeps the current page.
		if(this.webView.getUrl() == null){
			this.webView.loadUrl(this.url);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		final Window w = dialog.getWindow();
		// The no-title feature must be requested before content is set, so it is done as the
		// dialog is created; no dimming and resize-on-keyboard let the page fill the window and
		// shrink above the soft keyboard.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		w.setBackgroundDrawableResource(android.R.color.transparent);
		w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity activity = this.getActivity();
		
		this.progressBar = new ProgressBar(activity);
		progressBar.setIndeterminate(true);
		
		// The compact flag doubles as the web view's transparency switch, and closeEventData is
		// what the close event carries to Lua.
		this.webView = new BrowserWebView(this, option.compactMode, option.closeEventData);
		webView.setInjection(injection);
		// Page start shows the spinner; page finish or a main-frame load error hides it, and both
		// refresh the navbar title.
		webView.setOnPageChangeStatusListener(new BrowserWebView.onPageStatusChangeListener(){

			@Override
			public void onStarted(String url) {
				progressBar.setVisibility(View.VISIBLE);
				navbar.setTitle(webView.getTitle());
			}

			@Override
			public void onFinished(String url) {
				if(progressBar != null){
					progressBar.setVisibility(View.GONE);
				}
				if(navbar != null && webView != null){
					navbar.setTitle(webView.getTitle());
				}
			}

			@Override
			public void onError(String url) {
				
			}
			
		});
		
		FrameLayout.LayoutParams progressBarLayoutParams = 
			new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				Gravity.CENTER);
		this.progressBar.setLayoutParams(progressBarLayoutParams);
		this.webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));		
		
		// Compact layout: spinner, page and navbar are stacked in that order, so later children
		// draw on top; the close button floats 10dp from the top-right corner, and the spinner
		// underneath shows while the web view is still GONE before its first page finishes.
		if(option.compactMode){
			BrowserCompactNavbar compactNavbar = new BrowserCompactNavbar(activity);
			this.navbar = compactNavbar;
			
			FrameLayout.LayoutParams navbarLayoutParams = 
					new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, 
							ViewGroup.LayoutParams.WRAP_CONTENT, 
							Gravity.RIGHT);
			int margin = BrowserUtils.dp2px(activity, 10);
			navbarLayoutParams.setMargins(0, margin, margin, 0);
			compactNavbar.setLayoutParams(navbarLayoutParams);
			
			this.mainLayout = new FrameLayout(activity);
			this.mainLayout.addView(this.progressBar);
			this.mainLayout.addView(this.webView);		
			this.mainLayout.addView(compactNavbar);		
		}else{
			// Full layout: the bar sits above the page in a vertical panel, and the spinner, added
			// after the panel, draws centred over the page.
			BrowserSimpleNavbar simpleNavbar = new BrowserSimpleNavbar(activity);
			this.navbar = simpleNavbar;
			
			LinearLayout mainPanel = new LinearLayout(activity);
			mainPanel.setOrientation(LinearLayout.VERTICAL);
			mainPanel.addView(simpleNavbar);
			mainPanel.addView(this.webView);
			
			this.mainLayout = new FrameLayout(activity);
			this.mainLayout.addView(mainPanel);
			this.mainLayout.addView(this.progressBar);
		}
		
		this.navbar.setOnCloseButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					dismissDialog();
			}
		});
		
		return this.mainLayout;
	}
	
	public static BrowserDialogFragment getShowingInstance(){
		return showingInstance;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		BrowserDialogFragment.showingInstance = this;
		super.show(manager, tag);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The old instance of a recreated activity, replaced by the restored one, closes nothing.
		boolean closing = BrowserDialogFragment.showingInstance == this;
		if(this.webView != null){
			if(closing){
				// Sent before destroy, while the web view still reports its page url.
				this.webView.sendCloseBrowserEvent();
			}
			this.webView.removeAllViews();
			this.webView.destroy();
			this.webView = null;
		}		
		this.progressBar = null;
		
		this.navbar = null;
		this.mainLayout.removeAllViews();
		if(closing){
			BrowserDialogFragment.showingInstance = null;
		}
		
		super.onDismiss(dialog);
	}

	public void dismissDialog(){
		Dialog dialog = this.getDialog();
		if (dialog == null){
			return;
		}
		dialog.dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode){
			// Result of the image chooser BrowserWebView starts from this fragment; it passes the
			// picked uri, or null on cancel, back to the page.
			case BrowserWebView.FILE_CHOOSER_RESULT_CODE:
				this.webView.onFileChooserActivityClose(resultCode, data);
				break;
			default:
				break;
		}
	}
}
