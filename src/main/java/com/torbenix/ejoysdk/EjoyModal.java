/*
 * Opens a modal through ModalOpener with the title and the "option" object as a JSON string, using
 * the SDK context. If either key is missing, the exception is printed and ModalOpener is never
 * called.
 */
package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.modal.ModalOpener;

import org.json.JSONObject;

public class EjoyModal {

    public static void open(final int cbid, JSONObject args, byte[] chunk) {
        try {
            final String title = args.getString("title");
            final String option =  args.getJSONObject("option").toString();
            ModalOpener.open(EjoySDK.getInstance().getCtx(), cbid, title, option);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
