/*
 * Single entry point for the toast: a message that is blank after trim dismisses any showing
 * toast, and any other message updates the showing toast in place or shows a new one. message must
 * not be null.
 */
package com.torbenix.ejoysdk.toast;

import android.app.Activity;
import android.os.Bundle;

public class ToastOpener {
	public static void open(Activity activity, String message, String option) throws Exception {
		ToastDialogFragment dialog = ToastDialogFragment.getShowingInstance();
		
		if (message.trim().isEmpty()) {
			if (dialog != null) {
				dialog.dismiss();
			}
			return;
		}
		
		if (dialog != null) {
			// update() reads this same bundle, so the values must be written before it is called.
			Bundle bundle = dialog.getArguments();
			bundle.putString("message", message);
			bundle.putString("option", option);
			
			dialog.update();
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("message", message);
			bundle.putString("option", option);
			
			dialog = new ToastDialogFragment();
			dialog.setArguments(bundle);
			dialog.show(activity.getFragmentManager(), "Toast DialogFragment");
		}
	}
}
