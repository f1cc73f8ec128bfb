/*
 * Shows an alert dialog with one or two buttons built from its arguments bundle. When it closes,
 * it sends {"index": n} for the clicked button to the async callback cbid through
 * LuaCall.onAsyncCallResponse. The static showingInstance marks the dialog on screen: show() and a
 * restored onCreate set it, onDismiss clears it, and ModalOpener reads it to refuse a second
 * modal.
 */
package com.torbenix.ejoysdk.modal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import com.torbenix.ejoysdk.LuaCall;

import org.json.JSONException;
import org.json.JSONObject;

public class ModalDialogFragment extends DialogFragment {
	private int cbid = 0;
	private String title = "";
	private ModalOption option = null;
	/**
	 * Stays 0 unless the second button is clicked, so a dismissal without any click reports the
	 * same index as the first button.
	 */
	private int clickedButtonIndex = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog restored with its recreated activity is the one showing now.
		if (savedInstanceState != null) {
			showingInstance = this;
		}
		initArguments();
	}
	
	/**
	 * Needs the cbid, title and option arguments that ModalOpener sets; onCreateDialog reads the
	 * message and buttons from the parsed ModalOption.
	 */
	private void initArguments() {
		Bundle bundle = getArguments();
		cbid = bundle.getInt("cbid");
		title = bundle.getString("title");
		option = new ModalOption(bundle.getString("option"));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(title);
		
		if (!option.message.isEmpty()) {
			builder.setMessage(option.message);
		}
		
		// buttons[0] becomes the negative button (index 0) and buttons[1] the positive one (index
		// 1). For example, ["No","Yes"] gives No→0 and Yes→1, an empty array gives a lone OK, and
		// later entries are not shown.
		String negativeText = "OK";
		if (option.buttons.length > 0) {
			negativeText = option.buttons[0];
		}
		
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == AlertDialog.BUTTON_NEGATIVE) {
					clickedButtonIndex = 0;
				}
				else if (which == AlertDialog.BUTTON_POSITIVE) {
					clickedButtonIndex = 1;
				}
			}
		};
		builder.setNegativeButton(negativeText, listener);
		
		if (option.buttons.length > 1) {
			builder.setPositiveButton(option.buttons[1], listener);
		}
		
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private static ModalDialogFragment showingInstance = null;
	
	public static ModalDialogFragment getShowingInstance() {
		return showingInstance;
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		showingInstance = this;
		super.show(manager, tag);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The old instance of a recreated activity, replaced by the restored one, answers nothing.
		if (showingInstance != this) {
			super.onDismiss(dialog);
			return;
		}
		// Cleared before the response is sent, so getShowingInstance already returns null when the
		// callback runs.
		showingInstance = null;
		
		try {
			JSONObject args = new JSONObject();
			args.put("index", clickedButtonIndex);
			LuaCall.onAsyncCallResponse(cbid, args, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.onDismiss(dialog);
	}
}
