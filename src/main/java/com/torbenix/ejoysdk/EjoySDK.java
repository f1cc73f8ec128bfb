/*
 * Connects a Lua runtime, reached through native methods, to a channel SDK reached through
 * SDKProxy. A process-wide singleton forwards Activity lifecycle calls and login, logout, pay,
 * exit and player-info requests to SDKProxy. Each SDK listener result is turned into a JSON string
 * and sent to Lua as a callback made of a type, a numeric id, a message and an optional byte
 * chunk. init must run first because it stores the Activity and registers the listeners, and
 * luaInit then sets up the Lua state that callbacks go to. Callbacks raised while no state is set
 * wait in a queue that tick drains into a state the caller names.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.unisdk.AuthListener;
import com.torbenix.unisdk.ExitListener;
import com.torbenix.unisdk.PayListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unisdk.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class EjoySDK {

    /**
     * Stays null until init runs, so luaInit, initLuaLoader, runOnUiThread and the SDK request
     * methods all need init to have been called first.
     */
    private Activity mActivity = null;

    /**
     * Native Lua state handle, where zero means none is set. Only luaInit with isHandle false sets
     * it, and its value decides whether callbacks are delivered at once or queued, and whether
     * doString runs at all.
     */
    private long luaState = 0;

    /**
     * Holds callbacks raised while luaState is zero, in arrival order. A ConcurrentLinkedQueue
     * lets listeners add entries and tick poll them from different threads without locking.
     */
    private Queue<LuaCallbackAction> actionQueue = new ConcurrentLinkedQueue<LuaCallbackAction>();
    /**
     * Result of the latest doString that actually ran; it keeps its previous value when doString
     * is skipped.
     */
    private String lastRet = "";

    /**
     * When this is non-null, every Lua callback is posted to it. Otherwise the callback runs
     * directly on whatever thread raised it.
     */
    private LuaCallbackHandler mLuaCallbackHandler;

    /**
     * One deferred callback whose four fields are later passed unchanged to luaCallback by tick.
     */
    public class LuaCallbackAction {
        public String cb_type;
        public int cbid;
        public String msg;
        public byte[]chunk;

        public LuaCallbackAction(String cb_type, int cbid, String msg, byte[]chunk) {
            this.cb_type = cb_type;
            this.cbid = cbid;
            this.msg = msg;
            this.chunk = chunk;
        }
    }

    private final static String TAG = "EjoySDK";

    /**
     * Type string for SDK results; the ints below are sent to Lua as the cbid that goes with this
     * type.
     */
    private final static String UNISDK_EVENT = "UNISDK_EVENT";
    private final static int UNISDK_EVENT_LOGIN = 1;
    private final static int UNISDK_EVENT_LOGOUT = 2;
    private final static int UNISDK_EVENT_PAY = 3;
    private final static int UNISDK_EVENT_EVENT = 4;
    private final static int UNISDK_EVENT_INIT = 5;
    private final static int UNISDK_EVENT_EXIT = 6;
    private final static int UNISDK_EVENT_SWITCH = 7;

    /**
     * Type string for app events, with the ids used for an opened URL, for onStop and for a back
     * press.
     */
    private final static String APP_EVENT = "APP_EVENT";
    private final static int APP_ON_URL = 0;
    private final static int APP_ON_STOP = 1;
    private final static int APP_ON_BACK_PRESS = 2;

    /**
     * Sent as the channel of init results, which do not come from a single channel.
     */
    private final static String CHANNEL_ALL = "ALL";

    /**
     * Private so that instances only come from getInstance.
     */
    private EjoySDK() {}

    private void runOnUiThread(Runnable runnable) {
        mActivity.runOnUiThread(runnable);
    }

    /**
     * Stores the Activity and handler, then hands mDelegateImpl to EjoysdkInit so async results
     * and events reach Lua. It then registers the three listener fields on SDKProxy; these fields
     * are set at construction, so they are non-null by this point.
     */
    public void init(Activity activity, LuaCallbackHandler mLuaCallbackHandler){
        mActivity = activity;
        this.mLuaCallbackHandler = mLuaCallbackHandler;
        EjoysdkInit.init(mActivity, mDelegateImpl);
        //init UniSDK listener
        SDKProxy.getInstance().setAuthListener(mActivity, mAuthListener);
        SDKProxy.getInstance().setPayListener(mActivity, mPayListener);
        SDKProxy.getInstance().setExitListener(mActivity, mExitListener);
    }

    /**
     * Runs the same EjoysdkInit setup and adds an init listener that reports the outcome as
     * UNISDK_EVENT_INIT. On failure only msg is forwarded; the numeric code is dropped.
     */
    void initUnisdk() {
        EjoysdkInit.init(mActivity, mDelegateImpl);
        EjoysdkInit.setInitListener(new EjoysdkInit.InitListener() {

            @Override
            public void onSuccess() {
                JSONObject initJson = new JSONObject();
                try {
                    initJson.put("succ", true);
                    initJson.put("channel", CHANNEL_ALL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_INIT, initJson, null);
            }

            @Override
            public void onFailure(int code, String msg) {
                JSONObject initJson = new JSONObject();
                try {
                    initJson.put("succ", false);
                    initJson.put("channel", CHANNEL_ALL);
                    initJson.put("msg", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_INIT, initJson, null);
            }
        });
    }

    /**
     * A zero luaProxyState makes a fresh native state first. ejoySDKinit returns a child state,
     * which is kept only when isHandle is false. For example, luaInit(0, false) creates a state,
     * stores the child, and later callbacks go straight to it. With isHandle true, luaState stays
     * as it was, so callbacks keep queuing until tick drains them.
     */
    public void luaInit(long luaProxyState, boolean isHandle) {
        if (luaProxyState == 0) {
            luaProxyState = luaNewState();
        }
        long childLuaState = ejoySDKinit(luaProxyState, mActivity.getAssets());
        if (!isHandle) {
            luaState = childLuaState;
            Log.d(TAG, "setup luaState: " + luaState + "/" + luaProxyState);
        }
    }

    public long getLuaState() {
        return luaState;
    }

    /**
     * Lazily created singleton, set only inside getInstance.
     */
    private static EjoySDK _gSDK;

    /**
     * Receives results and events from EjoysdkInit and passes them on to Lua.
     */
    private SDKDelegate mDelegateImpl = new SDKDelegate() {

        @Override
        public void onAsyncCallResult(String channel, int id, String body, byte[]chunk) {
            // The first argument is ignored. The Lua side matches the result only by the
            // "ASYNC_CALL" type and the numeric id.
            onLuaCallback("ASYNC_CALL", id, body, chunk);
        }

        // body must parse as a JSON object. If it does not, the JSONException is caught, only a
        // stack trace is printed and no callback is sent. The body is nested as an object, not a
        // string, under "body" next to channel and type.
        @Override
        public void onEvent(String channel, String type, String body, byte[]chunk) {
            try {
                JSONObject jsonBody = new JSONObject(body);
                JSONObject msg = new JSONObject();
                msg.put("channel", channel);
                msg.put("type", type);
                msg.put("body", jsonBody);
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_EVENT, msg.toString(), chunk);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 登录callback
     */
    private AuthListener mAuthListener = new AuthListener() {
        //登录成功返回登录结果信息
        @Override
        public void onLoginSuccess(UserInfo userInfo, JSONObject extra) {
            Log.d(TAG, "unisdk login success");
            JSONObject msg = new JSONObject();
            try {
                msg.put("succ", true);
                msg.put("channel", userInfo.channel);//sdk标示，用于区分使用的是哪个渠道的sdk
                msg.put("channel_product_code", userInfo.channelProductCode);
                msg.put("user_id", userInfo.userId);//channel user id
                msg.put("token", userInfo.token);
                // A null extra becomes an empty object, so Lua always finds the ext_params key.
                msg.put("ext_params", extra == null? new JSONObject(): extra);//扩展信息，根据渠道需要添加
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_LOGIN, msg, null);
        }

        //失败，channel为渠道标示，code为错误码，msg是错误信息
        @Override
        public void onLoginFailure(String channel, AUTH_ERROR code, String msg, JSONObject extra) {
            Log.d(TAG, "unisdk login failure");
            JSONObject rs = new JSONObject();
            try {
                rs.put("succ", false);
                rs.put("channel", channel);
                // The code is the negated enum ordinal: the first constant gives 0 and the third
                // gives -2.
                rs.put("code", -code.ordinal());
                rs.put("msg", msg);
                rs.put("ext_params", extra == null? new JSONObject(): extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_LOGIN, rs, null);
        }

        @Override
        public void onLogout(String channel, JSONObject jsonObject) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("channel", channel);
                // org.json removes a key when it is put with a null value, so a null jsonObject
                // leaves ext_params out, unlike the login messages.
                ret.put("ext_params", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_LOGOUT, ret, null);
        }

        @Override
        public void onSwitch(UserInfo userInfo, JSONObject extra) {
            Log.d(TAG, "unisdk switch success");
            JSONObject msg = new JSONObject();
            try {
                msg.put("succ", true);
                msg.put("channel", userInfo.channel);//sdk标示，用于区分使用的是哪个渠道的sdk
                msg.put("channel_product_code", userInfo.channelProductCode);
                msg.put("user_id", userInfo.userId);//channel user id
                msg.put("token", userInfo.token);
                msg.put("ext_params", extra == null? new JSONObject(): extra);//扩展信息，根据渠道需要添加
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_SWITCH, msg, null);
        }
    };


    /**
     * Reports both outcomes under UNISDK_EVENT_PAY, with extra data under "ext" rather than
     * "ext_params".
     */
    private PayListener mPayListener = new PayListener() {
        @Override
        public void onSuccess(String channel, String orderID, JSONObject extra) {
            JSONObject pay_result = new JSONObject();
            try {
                pay_result.put("succ", true);
                pay_result.put("channel", channel);
                pay_result.put("order_id", orderID);
                pay_result.put("ext", extra == null? new JSONObject(): extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_PAY, pay_result, null);
        }

        @Override
        public void onFailure(String channel, String orderID, PAY_ERROR error, String msg, JSONObject extra) {
            JSONObject pay_result = new JSONObject();
            try {
                pay_result.put("succ", false);
                pay_result.put("channel", channel);
                pay_result.put("order_id", orderID);
                // The error is sent as the enum constant's name string, whereas login failures
                // send a number.
                pay_result.put("error_code", error.name());
                pay_result.put("error_message", msg);
                pay_result.put("ext", extra == null? new JSONObject(): extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_PAY, pay_result, null);
        }
    };

    /**
     * Both outcomes use the UNISDK_EVENT_EXIT id, with succ true for exit and false for cancel.
     * The callback call sits inside the try, so a JSONException skips it.
     */
    private ExitListener mExitListener = new ExitListener() {
        @Override
        public void onExit(String channel) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("channel", channel);
                ret.put("succ", true);
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_EXIT, ret, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancel(String channel) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("channel", channel);
                ret.put("succ", false);
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_EXIT, ret, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static EjoySDK getInstance() {
        if (_gSDK == null) {
            synchronized (EjoySDK.class) {
                if (_gSDK == null) {
                    _gSDK = new EjoySDK();
                }
            }
        }
        return _gSDK;
    }

    /**
     * SDKProxy sees onCreate first. After that, a data URI in the launching intent is sent to Lua
     * as APP_ON_URL, and it is queued if luaState is still zero at that moment.
     */
    public void onCreate(Activity activity) {
        SDKProxy.getInstance().onCreate(activity);
        Uri url = activity.getIntent().getData();
        if (url != null) {
            String urlString = url.toString();
            Log.d(TAG, urlString);
            handleOpenUrl(urlString);
        }
    }

    /**
     * After SDKProxy handles the stop, Lua receives APP_ON_STOP with an empty JSON object.
     */
    public void onStop(Activity activity) {
        SDKProxy.getInstance().onStop(activity);
        onLuaCallback(APP_EVENT, APP_ON_STOP, "{}", null);
    }

    public void onDestroy(Activity activity) {
        SDKProxy.getInstance().onDestroy(activity);
    }

    public void onResume(Activity activity) {
        SDKProxy.getInstance().onResume(activity);
    }

    public void onPause(Activity activity) {
        SDKProxy.getInstance().onPause(activity);
    }

    public void onStart(Activity activity) {
        SDKProxy.getInstance().onStart(activity);
    }

    public void onRestart(Activity activity) {
        SDKProxy.getInstance().onRestart(activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        SDKProxy.getInstance().onNewIntent(activity, intent);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        SDKProxy.getInstance().onConfigurationChanged(activity, newConfig);
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        SDKProxy.getInstance().onSaveInstanceState(activity, outState);
    }

    /**
     * The intent is ignored and nothing is forwarded to SDKProxy; only Lua is told, through
     * APP_ON_BACK_PRESS.
     */
    public void onBackPress(Intent intent) {
        onLuaCallback(APP_EVENT, APP_ON_BACK_PRESS, "{}", null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results of the permission request code are consumed here and never reach SDKProxy.
        if (requestCode == EjoyPermissionHelper.REQUEST_PERMISSION_CODE) {
            return;
        }
        SDKProxy.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    public String getLastResult() {
        return lastRet;
    }

    /**
     * Runs synchronously on the calling thread, without the callback handler. If no state is set,
     * the script is only logged and lastRet is left unchanged.
     */
    public void doString(String luaScript) {
        if (luaState != 0) {
            lastRet = nativeDoString(luaState, luaScript);
        } else {
            Log.e(TAG, "luaState == 0, luaCode=" + luaScript);
        }

    }

    /**
     * Static, so it can log through LogUtil without an instance.
     */
    public static void output(String str) {
        LogUtil.i(TAG, str);
    }

    /**
     * Reads the loader script from assets, decodes it with the platform default charset and runs
     * it through doString. The loader therefore only runs when luaState is already set; otherwise
     * it is just logged. An IOException prints a trace and the loader is skipped.
     */
    public void initLuaLoader() {
        try {
            InputStream inputStream = mActivity.getAssets().open("ejoysdk_lua/ejoysdk_loader.lua");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String luaCode = new String(buffer);
            doString(luaCode);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Activity getCtx()
    {
        return mActivity;
    }

    /**
     * msg must be non-null because it is converted with toString before being queued or delivered.
     */
    public void onLuaCallback(String cb_type, int cbid, JSONObject msg, byte[]chunk) {
        onLuaCallback(cb_type, cbid, msg.toString(), chunk);
    }
    // until a lua state is set up, callbacks are queued and delivered later by tick()
    public void onLuaCallback(String cb_type, int cbid, String msg, byte[]chunk) {
        if (luaState != 0) {
            onLuaCallback(luaState, cb_type, cbid, msg, chunk);
        } else {
            actionQueue.add(new LuaCallbackAction(cb_type,cbid,msg, chunk));
        }
    }

    /**
     * The state is passed in rather than read from the field, so tick can deliver into a state
     * other than luaState. The parameters are final so the posted Runnable sees the values as they
     * were at call time.
     */
    private void onLuaCallback(final long luaState, final String cb_type, final int cbid, final String msg, final byte[] chunk) {
        if (mLuaCallbackHandler != null) {
            mLuaCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    luaCallback(luaState,cb_type, cbid, msg, chunk);
                }
            });
        } else {
            luaCallback(luaState,cb_type, cbid, msg, chunk);
        }
    }



    /**
     * Removes and returns the oldest queued callback, or null when the queue is empty.
     */
    public LuaCallbackAction pollAction() {
        return actionQueue.poll();
    }

    /**
     * Drains queued callbacks into the given state in arrival order. Example: with 3 queued and
     * oneAction true, one is delivered, 2 remain and the call returns true. With oneAction false,
     * all 3 are delivered and it returns false. An empty queue always returns false.
     */
    public boolean tick(long luaState, boolean oneAction) {
        while (true) {
            LuaCallbackAction action = pollAction();
            if (action == null) {
                break;
            }
            onLuaCallback(luaState,action.cb_type, action.cbid, action.msg, action.chunk);
            if (oneAction) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the URL as {"type":"handleOpenUrl","url":...} under the APP_ON_URL id.
     */
    private void handleOpenUrl(String url) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("type", "handleOpenUrl");
            msg.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onLuaCallback(APP_EVENT, APP_ON_URL, msg, null);
    }

    /**
     * Native entry points; Lua states cross this boundary as long handles, and zero stands for
     * none throughout the class.
     */
    private native static long ejoySDKinit(long luaState, AssetManager am);
    private native static long luaNewState();
    private native static void luaClose(long luaState);

    private native static String nativeDoString(long luaState, String luaCode);
    private native static void luaCallback(long luaState, String cb_type, int cbid, String msg, byte[]chunk);

    /**
     * Passes the stored Activity with the request and returns nothing. Outcomes reported to
     * mAuthListener become UNISDK_EVENT_LOGIN callbacks.
     */
    public void login(String channel, JSONObject args) {
        SDKProxy.getInstance().login(channel,mActivity, args);
    }

    /**
     * Passes null as the extra argument.
     */
    public void logout(String channel) {
        SDKProxy.getInstance().logout(channel, mActivity, null);
    }

    /**
     * Outcomes reported to mPayListener come back to Lua as UNISDK_EVENT_PAY.
     */
    public void pay(String channel, String orderId, JSONObject extra) {
        SDKProxy.getInstance().pay(channel,mActivity, orderId, extra);
    }

    /**
     * Outcomes reported to mExitListener come back to Lua as UNISDK_EVENT_EXIT, either as an exit
     * or as a cancel.
     */
    public void exit(String channel) {
        SDKProxy.getInstance().exit(channel, mActivity);
    }

    public void setPlayerInfo(String channel, String type, JSONObject extra) {
        SDKProxy.getInstance().setPlayerInfo(channel, mActivity, type, extra);
    }
}
