/*
 * Title bar for the browser: it shows a title and reports close-button clicks.
 */
package com.torbenix.ejoysdk.browser;

import android.view.View;

public interface BrowserNavbar {
	void setTitle(String title);
	void setOnCloseButtonClickListener(View.OnClickListener listener);
}
