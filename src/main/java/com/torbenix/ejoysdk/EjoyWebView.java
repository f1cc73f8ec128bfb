package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.browser.BrowserOpener;

import org.json.JSONObject;

public class EjoyWebView {

    /**
     * "injection" and "option" may be JSON values or JSON text. Each is handed on as text; an
     * absent injection as null, an absent option as "{}" (BrowserOption cannot read null).
     */
    public static void open(JSONObject params, byte[] chunk) {
        try {
            String url = params.optString("url");
            Object injection = params.opt("injection");
            Object option = params.opt("option");
            BrowserOpener.open(EjoySDK.getInstance().getCtx(), url,
                    injection == null ? null : injection.toString(),
                    option == null ? "{}" : option.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void close(JSONObject params, byte[] chunk) {
        try {
            BrowserOpener.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {"opened": true|false}.
     */
    public static JSONObject isOpened(JSONObject params, byte[] chunk) {
        JSONObject result = new JSONObject();
        try {
            result.put("opened", BrowserOpener.isOpened());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
