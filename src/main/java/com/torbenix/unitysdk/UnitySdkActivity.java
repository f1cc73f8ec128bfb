/*
 * Unity host activity that forwards each lifecycle, result, back-press, configuration and
 * state-saving callback to the EjoySDK singleton; permission results go to GrantManager instead.
 * If the launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, onCreate marks the instance as a
 * repeat and finishes it before the SDK is initialised. onStart, onRestart and onDestroy skip the
 * SDK call for a repeat. onPause, onStop, onResume, onNewIntent and onActivityResult forward
 * before checking the flag, so the SDK still receives those calls for a repeat instance.
 */
package com.torbenix.unitysdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.unity3d.player.UnityPlayerActivity;

public class UnitySdkActivity extends UnityPlayerActivity {

    /**
     * Public and set only in onCreate; true marks a duplicate instance that never initialised the
     * SDK.
     */
    public boolean mRepeatCreate = false;
    private static final String TAG = "UnitySdkActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must still run before finish, because Android requires it for every
        // created activity.
        super.onCreate(savedInstanceState);
        // if current activity is brought to front, finish activity immediately
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Log.i(TAG, "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
            mRepeatCreate = true;
            this.finish();
            return;
        }
        // init gets null as its second argument, and then onCreate is forwarded; both run only for
        // a non-repeat instance.
        EjoySDK.getInstance().init(this, null);
        EjoySDK.getInstance().onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mRepeatCreate) {
            Log.i(TAG, "onStart is repeat activity!");
            return;
        }
        EjoySDK.getInstance().onStart(this);
    }

    // called to handle requests associated with Activity.startActivityForResult()
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	EjoySDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
        if (mRepeatCreate) {
            Log.i(TAG, "onActivityResult is repeat activity!");
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A repeat instance skips the SDK's onDestroy, matching its skipped init, so a duplicate
        // never tears the SDK down.
        if (mRepeatCreate) {
            Log.i(TAG, "onDestroy is repeat activity!");
            return;
        }
        EjoySDK.getInstance().onDestroy(this);
    }

    // called when the activity is becoming visible to the user again
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mRepeatCreate) {
            Log.i(TAG, "onStart is repeat activity!");
            return;
        }
        EjoySDK.getInstance().onRestart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EjoySDK.getInstance().onPause(this);
        if (mRepeatCreate) {
            Log.i(TAG, "AppActivity:onPause is repeat activity!");
            return;
        }
    }

    // called when the activity is no longer visible to the user, because another activity or app has take the focus and hidden it.
    @Override
    protected void onStop() {
        super.onStop();
        EjoySDK.getInstance().onStop(this);
        if (mRepeatCreate) {
            Log.i(TAG, "onStop is repeat activity!");
            return;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        EjoySDK.getInstance().onNewIntent(this, intent);
        if (mRepeatCreate) {
            Log.i(TAG, "onNewIntent is repeat activity!");
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EjoySDK.getInstance().onResume(this);
        if (mRepeatCreate) {
            Log.i("onResume", "is repeat activity!");
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go straight to GrantManager rather than EjoySDK, for repeat and normal instances
        // alike.
        GrantManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Lua decides what a back press does; it is told as APP_EVENT 2.
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity is not finished here; the launch
        // intent is passed, not a new one.
        EjoySDK.getInstance().onBackPress(getIntent());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        EjoySDK.getInstance().onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super so the SDK sees the bundle the framework has already filled.
        EjoySDK.getInstance().onSaveInstanceState(this, outState);
    }
}
