// Stand-in for Google Play services' advertising id client (play-services-ads-identifier),
// which this build does not ship. Instead of asking Play services it keeps one random id per
// device in the context's SharedPreferences "advertising_id_stub", key "advertising_id".
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("advertising_id_stub", Context.MODE_PRIVATE);
        String id = prefs.getString("advertising_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("advertising_id", id).commit();
        }
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) { this.id = id; }
        public String getId() { return id; }
    }
}
