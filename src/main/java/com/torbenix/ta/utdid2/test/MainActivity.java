/*
 * Bare test activity: onCreate only runs the Activity setup and sets no view, and the options menu
 * is allowed but left empty.
 */
package com.torbenix.ta.utdid2.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
