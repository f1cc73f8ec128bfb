// Stand-in for the DingTalk share SDK's login authorization request and response messages.
package com.android.dingtalk.share.ddsharemodule.message;

public class SendAuth {
    public static final int TYPE = 100;

    public static class Req extends BaseReq {
        /** DingTalk versionCode needed for this request; lower versions are reported as too old. */
        public static final int SUPPORT_VERSION = 20;

        public String scope;
        public String state;

        public int getSupportVersion() {
            return SUPPORT_VERSION;
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
