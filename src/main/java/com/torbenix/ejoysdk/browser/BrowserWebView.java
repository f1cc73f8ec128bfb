package com.torbenix.ejoysdk.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbenix.ejoysdk.LuaCall;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserWebView extends WebView {
	/**
	 * Event codes passed first to LuaCall.sendWebViewEvent so Lua can tell a close from a page
	 * start.
	 */
	private static int CLOSE_EVENT = 1;
	private static int URL_REDIRECT = 2;
	private static int JSARGS_EVENT;
	
	interface onPageStatusChangeListener{
		void onStarted(String url);
		void onFinished(String url);
		void onError(String url);
	}
	
	private BrowserInjection injection = null;	
	private onPageStatusChangeListener onPageStatusChangeListener;
	private boolean transparentable = false;
	private String closeEventData = "";
	private DialogFragment dialogFragment;	
	/**
	 * At most one of these is non-null at a time: each chooser entry point sets its own and clears
	 * the other.
	 */
	private ValueCallback<Uri> legacyFilePathValueCallback;
	private ValueCallback<Uri[]> modernFilePathCallback;
	public final static int FILE_CHOOSER_RESULT_CODE = 10001;  
	
	public BrowserWebView(DialogFragment dialogFragment, boolean transparentable, String closeEventData){
		super(dialogFragment.getActivity());
		this.dialogFragment = dialogFragment;
		this.transparentable = transparentable;
		this.closeEventData = closeEventData;
		
		this.initSettings();
	    this.initWebViewClient();		
	    this.initWebChromeClient();
	    
	    // Hidden until onPageFinished makes it visible, so nothing of the view is drawn before the
	    // first page has loaded.
	    if(transparentable){
	    	this.setBackgroundColor(Color.TRANSPARENT);
	    	this.setVisibility(WebView.GONE);
	    }
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	// This static switch is process-wide, so it turns off remote debugging for every
	    	// WebView in the app.
	    	WebView.setWebContentsDebuggingEnabled(false);
	    }
	}
	
	public void setInjection(BrowserInjection injection){
		this.injection = injection;
	}
	

	@SuppressLint("SetJavaScriptEnabled") private void initSettings(){
		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
	}
	
	private void initWebViewClient(){
		this.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				// Each navigation start, including redirects and the first load, is reported to
				// Lua before the background is chosen; exceptions there are caught and printed.
				BrowserWebView.this.jsUrlRedirectNotifyLua(url, new JSONObject());
				
				if(isUrlTransparentable(url)){
		    		BrowserWebView.this.setBackgroundColor(Color.TRANSPARENT);
		    	}else{
		    		BrowserWebView.this.setBackgroundColor(Color.WHITE);
		    	}
				
				if(onPageStatusChangeListener != null){
					onPageStatusChangeListener.onStarted(url);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				BrowserWebView.this.setVisibility(WebView.VISIBLE);
				
				if(onPageStatusChangeListener != null){
					onPageStatusChangeListener.onFinished(url);
				}
			}
			
		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    	// A failed load is reported as finished, not through onError, so the dialog still
		    	// hides its spinner; the background is forced to white.
		    	BrowserWebView.this.setBackgroundColor(Color.WHITE);
		    	
		    	if(onPageStatusChangeListener != null){
					onPageStatusChangeListener.onFinished(failingUrl);
				}
		    }
		    
		    @Override
		    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {	
		    	// Errors of sub-resources are ignored; only main frame errors count
		    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
		    		if(!request.isForMainFrame()){
		    			return;
		    		}
		    	}
		    	
		    	BrowserWebView.this.setBackgroundColor(Color.WHITE);
		    	
		    	if(onPageStatusChangeListener != null){
					onPageStatusChangeListener.onFinished(request.getUrl().toString());
				}
		    }
		    
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// Returning false lets this view load every link itself instead of handing it to
		    	// another app.
		    	return false;
		    }
		});
	}
	
	/**
	 * True only when transparency is enabled, the injection has an item for the url, and that item
	 * has "transparent": true; with compact mode off the result is false whatever the item says.
	 */
	private boolean isUrlTransparentable(String url){
		if(!this.transparentable){
			return false;
		}    		
		
		JSONObject item = this.injection.getItemByUrl(url);
		if(item == null){
			return false;
		}
		return item.optBoolean("transparent", false);
	}
	
	public void setOnPageChangeStatusListener(onPageStatusChangeListener onPageStatusChangeListener){
		this.onPageStatusChangeListener = onPageStatusChangeListener;
	}
	
	public void initWebChromeClient() {
		this.setWebChromeClient(new WebChromeClient() {
			private String createJsPromptText(JSONObject statusMessage, String errorMessage) {
				JSONObject ret = new JSONObject();

				try {
					ret.put("retval", statusMessage);
					ret.put("error", errorMessage);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return ret.toString();
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				if(!message.startsWith("jsinterface://")){
					return super.onJsPrompt(view, url, message, defaultValue, result);
				}
				
				// The calling page's url must match an injection item, otherwise every bridge call
				// from it is refused with an error.
				JSONObject item = BrowserWebView.this.injection.getItemByUrl(url);
				
				if(item == null){
					result.confirm(this.createJsPromptText(null, "not allow in current domain"));
					return true;
				}
				
				String name = null;
				JSONObject args = null;
				try {
					// The request travels in the prompt's default value, e.g.
					// {"name":"getStartupData"}; a missing name makes getString throw, and the
					// reply carries the parse error.
					JSONObject invoke = new JSONObject(defaultValue);
					name = invoke.getString("name");
					args = invoke.optJSONObject("args");
				} catch (JSONException e) {
					result.confirm(this.createJsPromptText(null, e.toString()));
					return true;
				}

				JSONObject retData = null;
				String errorMessage = null;

				try {
					retData = BrowserWebView.this.jsMethodDispatch(name, url, args);
				} catch (Exception e) {
					errorMessage = e.toString();
				}

				// confirm hands the JSON text back as prompt()'s return value in the page.
				// org.json drops keys set to null, so getStartupData on an item whose startupData
				// is {"a":1} returns {"retval":{"a":1}} with no error key.
				result.confirm(this.createJsPromptText(retData, errorMessage));
				return true;
			}

	        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
	        	BrowserWebView.this.legacyFilePathValueCallback = uploadFile;
	        	BrowserWebView.this.modernFilePathCallback = null;
	            BrowserWebView.this.openFileChooserActivity();
	        }
	 
	        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
	        	BrowserWebView.this.legacyFilePathValueCallback = uploadFile;
	        	BrowserWebView.this.modernFilePathCallback =null;
	            BrowserWebView.this.openFileChooserActivity();
	        }
	        
	        @Override
			public boolean onShowFileChooser(
	        		WebView webView, ValueCallback<Uri[]> filePathCallback,
	        		WebChromeClient.FileChooserParams fileChooserParams) {
	        	BrowserWebView.this.legacyFilePathValueCallback = null;
	        	BrowserWebView.this.modernFilePathCallback = filePathCallback;
	            BrowserWebView.this.openFileChooserActivity();
	            return true;
	        }
		});
	}
	
	private void openFileChooserActivity() {  
	    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
	    intent.addCategory(Intent.CATEGORY_OPENABLE);  
	    intent.setType("image/*");  
	    // Started from the fragment, so the result reaches BrowserDialogFragment.onActivityResult,
	    // which matches FILE_CHOOSER_RESULT_CODE and calls onFileChooserActivityClose.
	    this.dialogFragment.startActivityForResult(Intent.createChooser(intent, ""), BrowserWebView.FILE_CHOOSER_RESULT_CODE);  
	}
	
	public void onFileChooserActivityClose(int resultCode, Intent data) {
		if(this.modernFilePathCallback != null){
		    // Any result other than RESULT_OK, such as a cancelled picker, is answered with null;
		    // on success the single uri from data.getData() is passed on.
		    if (resultCode != Activity.RESULT_OK) {  
		    	this.modernFilePathCallback.onReceiveValue(null);
		    }else{
			    Uri uri = data.getData();  
		    	this.modernFilePathCallback.onReceiveValue(new Uri[]{uri});
		    }
		}
		
		if(this.legacyFilePathValueCallback != null){
		    if (resultCode != Activity.RESULT_OK) {  
		    	this.legacyFilePathValueCallback.onReceiveValue(null);
		    }else{
			    Uri uri = data.getData();  
		    	this.legacyFilePathValueCallback.onReceiveValue(uri);
		    }
		}
	}
	
	/**
	 * Dismissing the dialog runs BrowserDialogFragment.onDismiss, which sends the close event and
	 * destroys this view.
	 */
	public void closeBrowser(){
		Dialog dialog = this.dialogFragment.getDialog();
		if (dialog == null){
			return;
		}
		dialog.dismiss();
	}
	
	public void sendCloseBrowserEvent(){
		// The message is {url, type: "close", args}, with the option's closeEventData string as
		// args.
		JSONObject msg = new JSONObject();
		try {
			msg.put("url", this.getUrl());
			msg.put("type", "close");
			msg.put("args", this.closeEventData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		LuaCall.sendWebViewEvent(BrowserWebView.CLOSE_EVENT, msg, null);
	}
	
	private JSONObject jsMethodDispatch(String name, String url, JSONObject args) throws Exception{
		JSONObject retData = null;
		
		// Unknown names throw, and onJsPrompt puts the exception text in the reply's error field.
		switch(name){
		case "getStartupData":
			retData = this.jsGetStartupData(url);
			break;
		case "closeBrowser":
			retData = this.jsCloseBrowser();
			break;
		case "notifyLua":
			retData = this.jsNotifyLua(url, args);
			break;
		case "transparentBackground":
			retData = this.jsTransparentBackground(url);
			break;
		default:
			throw new Exception("Not Support native function name");
		}
		
		return retData;
	}
	
	private JSONObject jsGetStartupData(String url) throws Exception{
		JSONObject item = this.injection.getItemByUrl(url);
		if(item == null){
			return new JSONObject();
		}
		return item.optJSONObject("startupData");
	}
	
	private JSONObject jsCloseBrowser() throws Exception{
		this.closeBrowser();
		return new JSONObject();
	}
	
	private JSONObject jsNotifyLua(String url, JSONObject args) throws Exception{
		JSONObject msg = new JSONObject();
		msg.put("url", url);
		// Lua receives the page url, its full injection item and the page's args; a null args
		// leaves that key out.
		msg.put("item", this.injection.getItemByUrl(url));
		msg.put("args", args);
		
		LuaCall.sendWebViewEvent(BrowserWebView.JSARGS_EVENT, msg, null);
		
		return new JSONObject();
	}
	
	private void jsUrlRedirectNotifyLua(String url, JSONObject args){
		JSONObject msg = new JSONObject();
		try {
			msg.put("url", url);
			msg.put("item", this.injection.getItemByUrl(url));
			msg.put("args", args);
			
			LuaCall.sendWebViewEvent(BrowserWebView.URL_REDIRECT, msg, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reapplies the per-url transparency rule on request and reports it, e.g.
	 * {"transparentable":false} when compact mode is off.
	 */
	private JSONObject jsTransparentBackground(String url) throws Exception{
		boolean transparent = this.isUrlTransparentable(url);
		if(transparent){
    		this.setBackgroundColor(Color.TRANSPARENT);
    	}else{
    		this.setBackgroundColor(Color.WHITE);
    	}
		
		JSONObject data = new JSONObject();
		data.put("transparentable", transparent);
		return data;
	}
}
