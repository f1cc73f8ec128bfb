/*
 * Static entry points that open, close and query the single browser dialog, all based on
 * BrowserDialogFragment's showing instance. open packs the url, injection JSON and option JSON
 * into the fragment's arguments and shows it; a call while one is showing is logged and ignored.
 */
package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;

public class BrowserOpener {
	public static void open(Activity activity, String url, String injection, String option) throws Exception{
		if(BrowserDialogFragment.getShowingInstance() != null){
			Log.w("EJoySDK", "should not open two webview in the same time");
			return;
		}
		
		Bundle param = new Bundle();
		param.putString("url", url);
		param.putString("injection", injection);
		param.putString("option", option);
		
		BrowserDialogFragment frag = new BrowserDialogFragment();
		frag.setArguments(param);
		FragmentManager fm = activity.getFragmentManager();
		frag.show(fm, "Browser DialogFragment");
	}
	
	public static void close() throws Exception{
		BrowserDialogFragment showingFragment = BrowserDialogFragment.getShowingInstance();
		if(showingFragment != null){
			showingFragment.dismiss();
		}
	}
	
	public static boolean isOpened()throws Exception{
		return BrowserDialogFragment.getShowingInstance() != null;
	}
}
