// Stand-in for the DingTalk share SDK's base response message received from the DingTalk app.
package com.android.dingtalk.share.ddsharemodule.message;

public abstract class BaseResp {
    public int mErrCode;
    public String mErrStr;

    public abstract int getType();
}
