// Stand-in for the DingTalk share SDK's base request message sent to the DingTalk app.
package com.android.dingtalk.share.ddsharemodule.message;

public abstract class BaseReq {
    public abstract int getType();
}
