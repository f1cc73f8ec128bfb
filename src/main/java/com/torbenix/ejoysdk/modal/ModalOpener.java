/*
 * Opens the modal dialog for callback cbid by packing title and option into the fragment's
 * arguments; while another modal is showing it only logs a warning, and no response is sent for
 * that cbid.
 */
package com.torbenix.ejoysdk.modal;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class ModalOpener {
	public static void open(Activity activity, int cbid, String title, String option) throws Exception {
		if (ModalDialogFragment.getShowingInstance() != null) {
			Log.w("EJoySDK", "should not open two modal in the same time");
			return;
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt("cbid", cbid);
		bundle.putString("title", title);
		bundle.putString("option", option);
		
		ModalDialogFragment dialog = new ModalDialogFragment();
		dialog.setArguments(bundle);
		dialog.show(activity.getFragmentManager(), "Modal DialogFragment");
	}
}
