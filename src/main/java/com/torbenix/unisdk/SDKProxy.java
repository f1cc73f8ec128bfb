/*
 * Loads a list of SDK adapters named in a JSON asset, builds each by reflection and routes the
 * host's calls to them by adapter name. init must run first: it fills proxies and proxyCfgs, keyed
 * by each adapter's getSDKName(), and starts each adapter's init. Those reports collect in
 * proxyInited until every adapter has answered, and then one overall result goes to the caller's
 * listener. Activity lifecycle calls fan out to every loaded adapter, and listener setters go to
 * adapters whose config lists the matching ability. login, pay and the JSON calls go to one named
 * adapter, and activity results find their way back through a per-adapter call id folded into the
 * request code.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKProxy {
    /**
     * First call id. Adapters get consecutive ids in config order, so the first three get 2606,
     * 2607 and 2608.
     */
    private static int SDKCallIdBase = 2606;
	private static String TAG = "UniSDK";
    private static String SdkConfigPath = "unisdk/sdkconfig.json";
	/**
	 * Channel used for overall results, as opposed to a single adapter's name.
	 */
	private static final String CHANNEL_ALL = "ALL";

	/**
	 * Created on the first getInstance call and returned on later ones.
	 */
	private static SDKProxy _sdkProxy = null;
	private JSONObject _sdkConfig;

	/**
	 * Keys for getConfig, which looks up each name lower-cased at the top level of the config
	 * file.
	 */
	public enum SDKMetaConfig {
		MAIN_ACTIVITY,
	}

	/**
	 * Names matched exactly against the strings in a config entry's "ability" array.
	 */
	public enum SDKAbility{
		ACCOUNT,
		PAY,
		AD,
		ANALYSIS
	}

	/**
	 * Set once a config load has put its adapters in place. From then on init retries failed
	 * adapters instead of loading again.
	 */
	private boolean initCalled = false;
	/**
	 * Listener of the latest init call. checkInitedResult and recheckInit send the overall result
	 * here.
	 */
	private InitListener sdkListener;
	/**
	 * Passed to every adapter's init. It records each adapter's own result under its channel and
	 * lets checkInitedResult decide whether all have reported.
	 */
	private InitListener checkInitResultListener = new InitListener() {
		@Override
		public void onInitSuccess(String channel) {
			proxyInited.put(channel, true);
			checkInitedResult();
		}

		@Override
		public void onInitFailure(String channel, String errinfo) {
			proxyInited.put(channel, false);
			// channel is expected to be the adapter's getSDKName(), since that is the key in
			// proxies.
			String adapterClass = proxies.get(channel).getClass().getSimpleName();
			Log.d(TAG, "init failed " + adapterClass);
			checkInitedResult();
		}
	};

	/**
	 * Holds one adapter's whole config entry (with "meta" and "ability") and the call id used to
	 * route its activity results.
	 */
	private class ProxyCfg {
		public JSONObject sdkCfg;
		public int callId;
		public ProxyCfg(JSONObject cfg, int callId) {
			sdkCfg = cfg;
			this.callId = callId;
		}
	}

	/**
	 * Adapters keyed by getSDKName(). proxyCfgs and proxyInited use the same keys.
	 */
	private HashMap<String, SDKProxyInterface> proxies = new HashMap<String, SDKProxyInterface>();
    private HashMap<String, ProxyCfg> proxyCfgs= new HashMap<String, SDKProxy.ProxyCfg>();
	/**
	 * Init result per adapter. An adapter that has not reported yet has no entry, and that is how
	 * pending reports are detected.
	 */
	private HashMap<String, Boolean> proxyInited = new HashMap<String, Boolean>();
	
	private SDKProxy() {
	};
	
	public static SDKProxy getInstance() {
		if(_sdkProxy == null)
			_sdkProxy = new SDKProxy();
		return _sdkProxy;
	}

	/**
	 * The first call loads and initializes the adapters; a call after a failed load loads again.
	 * Later calls only retry adapters whose init failed. Every call replaces sdkListener.
	 */
	public void init(Activity activity, InitListener listener, SDKDelegate sdkDelegate) {
		Log.d(TAG, "init start");
		sdkListener = listener;
		if(initCalled)
		{
			recheckInit(activity, sdkDelegate);
		} else {
			// A missing asset and an unparsable one both yield null, and both are reported below
			// as not found.
			_sdkConfig = loadSDKConfig(activity.getAssets(), SdkConfigPath);
			if (_sdkConfig != null) {
				int baseCallId = SDKCallIdBase;
				Set<String> classNames = new HashSet<String>();
				ClassLoader loader = activity.getClassLoader();
				JSONObject configItem = null, sdkMetaConfig = null;
				try {
					// Each item needs a "meta" object and a "class" string. A missing "sdks",
					// "meta" or "class" throws JSONException and ends init as a format error.
					JSONArray items = _sdkConfig.getJSONArray("sdks");
					for (int i = 0; i < items.length(); i++) {
						configItem = items.getJSONObject(i);
						sdkMetaConfig = configItem.getJSONObject("meta");
						String className = configItem.getString("class");
						Log.d(TAG, "Try to load: " + className);
						String errorMsg = "SDKClassName: " + className;
						try {
							// Needs an accessible no-argument constructor, because newInstance is
							// used.
							SDKProxyInterface sdkProxy = (SDKProxyInterface) loader.loadClass(className).newInstance();
							String sdkName = sdkProxy.getSDKName();

							errorMsg += "SDK: " + sdkName;
							// Two entries whose adapters report the same name stop init, because
							// that name is the key of every map.
							if (classNames.contains(sdkName)) {
								listener.onInitFailure(CHANNEL_ALL, errorMsg + "SDK: " + sdkName + " conflicted");
								return;
							}

							proxies.put(sdkName, sdkProxy);
							classNames.add(sdkName);
							// The call id follows config order: the first entry gets 2606, the
							// next 2607.
							proxyCfgs.put(sdkName, new ProxyCfg(configItem, baseCallId));
							baseCallId++;
							Log.d(TAG, "loaded: " + className);
						} catch (IllegalAccessException e) {
							// Any load error returns at once. Adapters loaded before it stay in
							// the maps, and initCalled stays false.
							listener.onInitFailure(CHANNEL_ALL, errorMsg + " illegal access error");
							return;
						} catch (InstantiationException e) {
							listener.onInitFailure(CHANNEL_ALL, errorMsg + " new instance error");
							return;
						} catch (ClassNotFoundException e) {
							listener.onInitFailure(CHANNEL_ALL, errorMsg + " NotFound");
							return;
						}
					}
				} catch (JSONException e) {
					listener.onInitFailure(CHANNEL_ALL, "SDKConfigFile format error");
					return;
				}
				// Set only once the adapters loaded, so a call after a failed load loads again.
				initCalled = true;
				Log.d(TAG, "loaded sdk: " + proxies.size());
				// Adapters are started in HashMap order, not config order. Each reports through
				// checkInitResultListener whenever it finishes.
				if(proxies.size() > 0) {
					Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
					while (entries.hasNext()) {
						Entry<String, SDKProxyInterface> entry = entries.next();
						SDKProxyInterface sdkProxy = entry.getValue();
						ProxyCfg cfg = proxyCfgs.get(sdkProxy.getSDKName());
						sdkProxy.init(activity, cfg.sdkCfg.optJSONObject("meta"), checkInitResultListener, sdkDelegate);
					}
				} else {
					// With no adapters nothing would ever report, so success is sent here
					// directly.
					sdkListener.onInitSuccess(CHANNEL_ALL);
				}
			} else {
				listener.onInitFailure(CHANNEL_ALL, "SDKConfigFile not Found");
			}
		}
	}

	/**
	 * Like the other lifecycle forwarders, this calls every loaded adapter in HashMap order.
	 * Before init has loaded any adapters the map is empty, so it does nothing.
	 */
	public void onCreate(Activity activity) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			sdkProxy.onCreate(activity);
		}
	}

	public void onStop(Activity activity) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			sdkProxy.onStop(activity);
		}
	}

	public void onDestroy(Activity activity) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			sdkProxy.onDestroy(activity);
		}
	}
	public void onResume(Activity activity) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			sdkProxy.onResume(activity);
		}
	}

	public void onPause(Activity activity) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			sdkProxy.onPause(activity);
		}
	}

	public void onStart(Activity activity) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			sdkProxy.onStart(activity);
		}
	}
	
	public void onRestart(Activity activity) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			sdkProxy.onRestart(activity);
		}
	}
	
	public void onNewIntent(Activity activity, Intent intent) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			sdkProxy.onNewIntent(activity, intent);
		}
	}
	
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Reverses startActivityForResult: 26073 gives call id 2607 and original code 3. The split
		// only recovers the original code when it was 0 to 9.
		int callId = requestCode / 10;
		int orgRequestCode = requestCode % 10;
		// Codes not built by startActivityForResult are passed on unchanged to every adapter. A
		// folded code goes only to the adapter owning its call id.
		String proxyName = getProxyNameByCallId(callId);
		if(proxyName == null) {
			Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
			while (entries.hasNext()) {
				Entry<String, SDKProxyInterface> entry = entries.next();
				SDKProxyInterface sdkProxy = entry.getValue();
				sdkProxy.onActivityResult(activity, requestCode, resultCode, data);
			}
		}
		else {		
			// The owning adapter sees its original code, not the folded one.
			proxies.get(proxyName).onActivityResult(activity, orgRequestCode, resultCode, data);
		}
	}
	
	public void onConfigurationChanged(Activity activity, Configuration newConfig) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			sdkProxy.onConfigurationChanged(activity, newConfig);
		}
	}
	
	public void onSaveInstanceState(Activity activity, Bundle outState) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			sdkProxy.onSaveInstanceState(activity, outState);
		}
	}
	
	public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			sdkProxy.onWindowFocusChanged(activity, hasFocus);
		}
	}

	/**
	 * Only adapters whose config lists ACCOUNT get the listener. An entry without an "ability"
	 * array counts as not listing it.
	 */
	public void setAuthListener(Activity activity, AuthListener listener) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			if(hasAbility(proxyCfgs.get(sdkProxy.getSDKName()).sdkCfg, SDKAbility.ACCOUNT)) {
				Log.d(TAG, "setup auth Listener " + sdkProxy.getSDKName());
				sdkProxy.setAuthListener(activity, listener);
			}
		}
	}

	/**
	 * Same selection as setAuthListener, but for PAY.
	 */
	public void setPayListener(Activity activity, PayListener listener) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			if(hasAbility(proxyCfgs.get(sdkProxy.getSDKName()).sdkCfg, SDKAbility.PAY)) {
                Log.d(TAG, "setup auth Listener " + sdkProxy.getSDKName());
                sdkProxy.setPayListener(activity, listener);
			}
		}
	}

	/**
	 * Unlike the auth and pay setters, every adapter gets the exit listener, whatever its
	 * abilities.
	 */
	public void setExitListener(Activity activity, ExitListener listener) {
		Iterator<Entry<String, SDKProxyInterface>> entries = proxies.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, SDKProxyInterface> entry = entries.next();
			SDKProxyInterface sdkProxy = entry.getValue();
			sdkProxy.setExitListener(activity, listener);
		}
	}

	/**
	 * Returns, in HashMap order, the names of adapters whose "ability" array holds the given name.
	 * The list is empty if none match or before init. A JSON error ends the scan and returns the
	 * names gathered so far.
	 */
	public ArrayList<String> getSDKByAbility(SDKAbility ability) {
		String abilityName = ability.name();
		ArrayList<String> sdkList = new ArrayList<String>();
		try {
			Iterator<Entry<String, ProxyCfg>> entries = proxyCfgs.entrySet().iterator();
			while(entries.hasNext()){
				Map.Entry<String, ProxyCfg> entry =  entries.next();
				// An entry without an "ability" array is skipped, as hasAbility does.
				JSONArray sdkAbilities = entry.getValue().sdkCfg.optJSONArray("ability");
				if (sdkAbilities == null) {
					continue;
				}
				for (int j = 0; j < sdkAbilities.length(); j++) {
					if (sdkAbilities.getString(j).equals(abilityName)) {
						sdkList.add(entry.getKey());
					}
				}
			}
		} catch (JSONException e) {}
		return sdkList;
	}
	
	/**
	 * This and the other single-adapter calls below ignore a name that was never loaded.
	 */
	public void login(String sdkName, Activity activity, JSONObject extra) {
		SDKProxyInterface sdkProxy = proxies.get(sdkName);
		if(sdkProxy != null) {
			sdkProxy.login(activity, extra);
		}
	}
	
	public void logout(String sdkName, Activity activity, JSONObject extra) {
		SDKProxyInterface sdkProxy = proxies.get(sdkName);
		if(sdkProxy != null) {
			sdkProxy.logout(activity, extra);
		}
	}
	
	public void pay(String sdkName, Activity activity, String orderId, JSONObject extra) {
		SDKProxyInterface sdkProxy = proxies.get(sdkName);
		if(sdkProxy != null) {
			sdkProxy.pay(activity, orderId, extra);
		}
	}
	
	public void exit(String sdkName, Activity activity) {
		SDKProxyInterface sdkProxy = proxies.get(sdkName);
		if(sdkProxy != null) {
			sdkProxy.exit(activity);
		}
	}
	
	public void setPlayerInfo(String sdkName, Activity activity, String type, JSONObject extra) {
		SDKProxyInterface sdkProxy = proxies.get(sdkName);
		if(sdkProxy != null) {
			sdkProxy.setPlayerInfo(activity, type, extra);
		}
	}

    // The request code carries the SDK's call id: callId * 10 + original request code
    public void startActivityForResult(Activity activity, String sdkName, Intent intent, int requestCode) {
        // sdkName must belong to a loaded adapter, or getCallActivityId fails. For example, call
        // id 2607 and requestCode 3 give 26073.
        activity.startActivityForResult(intent, getCallActivityId(sdkName) * 10 + requestCode);
    }

	public SDKProxyInterface getSDKAdatper(String name) {
		return proxies.get(name);
	}
	
	/**
	 * True once a config load succeeded, even if adapter inits later failed.
	 */
	public boolean isInitCalled() {
		return initCalled;
	}
	
	/**
	 * MAIN_ACTIVITY reads the top-level key "main_activity". Returns null when the key is absent.
	 * Needs init to have loaded the config first, because _sdkConfig is only set there.
	 */
	public String getConfig(SDKMetaConfig metaItem) {
		String res = null;
		try {
			res = _sdkConfig.getString(metaItem.toString().toLowerCase());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

    public void jsonAsyncCall(String sdkName, String method, int id, String params, byte[] extra) {
        SDKProxyInterface sdkProxy = proxies.get(sdkName);
        if(sdkProxy != null) {
            sdkProxy.jsonAsyncCall(method, id, params, extra);
        }
    }

    /**
     * Returns null both for an unknown adapter and when the adapter itself returns null.
     */
    public String jsonSyncCall(String sdkName,String method, String params, byte[] extra) {
        SDKProxyInterface sdkProxy = proxies.get(sdkName);
        if(sdkProxy != null) {
            return sdkProxy.jsonSyncCall(method, params, extra);
        }
        return null;
    }

    public void jsonCast(String sdkName,String method, String params, byte[] extra) {
        SDKProxyInterface sdkProxy = proxies.get(sdkName);
        if(sdkProxy != null) {
            sdkProxy.jsonCast(method, params, extra);
        }
    }

    /**
     * A name that is not in proxyCfgs makes this throw NullPointerException.
     */
    private int getCallActivityId(String sdkName) {
        return proxyCfgs.get(sdkName).callId;
    }

    /**
     * Linear scan over the adapters. It returns null when no adapter owns the id, and
     * onActivityResult then sends the code unchanged to all of them.
     */
    private String getProxyNameByCallId(int callId) {
        Iterator<Entry<String, ProxyCfg>> entries = proxyCfgs.entrySet().iterator();
        while (entries.hasNext()) {
            Entry<String, ProxyCfg> entry = entries.next();
            if(entry.getValue().callId == callId)
                return entry.getKey();
        }
        return null;
    }

	/**
	 * Reads the whole asset in a single read sized by available() and decodes it with the platform
	 * default charset. Returns null after printing the stack trace on an I/O or JSON error.
	 */
	private JSONObject loadSDKConfig(AssetManager assetMng, String configFile) {

		InputStream in=null;
		try {
			in = assetMng.open(configFile);
			int size = in.available();
	        byte[] buffer = new byte[size];
	        in.read(buffer);
	        in.close();
	        String text = new String(buffer);
			return new JSONObject(text);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A config without an "ability" array throws inside, prints the trace and yields false.
	 */
	private boolean hasAbility(JSONObject sdkCfg, SDKAbility ability) {
		boolean res = false;
		String abilityName = ability.name();
		try {
			JSONArray sdkAbilities = sdkCfg.getJSONArray("ability");
			for (int j = 0; j < sdkAbilities.length(); j++) {
    			if (sdkAbilities.getString(j).equals(abilityName)) {
    				res = true;
                    break;
    			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Runs on a repeated init call and only acts when every adapter has reported. Otherwise the
	 * caller gets a failure at once, and the pending adapters still report to checkInitedResult
	 * later.
	 */
	private void recheckInit(Activity activity,  SDKDelegate sdkDelegate) {
		if(proxyInited.size() == proxies.size()) {
			HashMap<String, SDKProxyInterface> failedSDKs = new HashMap<String, SDKProxyInterface>();
			Iterator<Entry<String, Boolean>> entries = proxyInited.entrySet().iterator();
			while (entries.hasNext()) {
				Entry<String, Boolean> entry = entries.next();
				if(!entry.getValue()) {
					failedSDKs.put(entry.getKey(), proxies.get(entry.getKey()));
                }
	        }
			// All adapters succeeded earlier, so success is sent again without rerunning any init.
			if(failedSDKs.size() == 0)
				sdkListener.onInitSuccess(CHANNEL_ALL);
			else {
				// All failed entries are removed before any adapter restarts. If an adapter
				// reported synchronously while stale failures were still present, the map would
				// look full and an overall result would go out too early.
				Iterator<Entry<String, SDKProxyInterface>> entries_to_failed = failedSDKs.entrySet().iterator();
				while (entries_to_failed.hasNext()) {
					Entry<String, SDKProxyInterface> entry = entries_to_failed.next();
					proxyInited.remove(entry.getKey());
				}

				entries_to_failed = failedSDKs.entrySet().iterator();
				while (entries_to_failed.hasNext()) {
					Entry<String, SDKProxyInterface> entry = entries_to_failed.next();
					SDKProxyInterface sdkProxy = entry.getValue();
					ProxyCfg cfg = proxyCfgs.get(sdkProxy.getSDKName());
					// Retried adapters report through checkInitResultListener, so their result
					// reaches the new sdkListener via checkInitedResult.
					sdkProxy.init(activity, cfg.sdkCfg.optJSONObject("meta"), checkInitResultListener, sdkDelegate);
				}
			}
		}
		else {
			sdkListener.onInitFailure(CHANNEL_ALL, "init recheck error");
		}
	}
	
	/**
	 * Waits until every adapter has an entry, then sends one result. With adapters a, b and c
	 * where b and c failed, the listener gets "Error SDK b,c,", with names in HashMap order and
	 * the trailing comma kept.
	 */
	private void checkInitedResult() {
		if(proxyInited.size() == proxies.size()) {
            boolean ret = true;
            String err = "";
            Iterator<Entry<String, Boolean>> entries = proxyInited.entrySet().iterator();
            while (entries.hasNext()) {
                Entry<String, Boolean> entry = entries.next();
                if(!entry.getValue()) {
                    err += entry.getKey() + ",";
                }
                ret &= entry.getValue();
            }
            if(ret)
                sdkListener.onInitSuccess(CHANNEL_ALL);
            else
                sdkListener.onInitFailure(CHANNEL_ALL, "Error SDK " + err);
		}
	}
}
