/*
 * Outcome of a permission: granted, denied, or denied with never ask again.
 */
package com.torbenix.ejoysdk.grant;

public interface GrantCallback {
    void onGranted(String permission);

    void onDeny(String permission);

    void onDenyNeverAsk(String permission);
}
