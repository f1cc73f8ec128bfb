// Stand-in for the DingTalk share SDK's login authorization request and response messages.
package com.android.dingtalk.share.ddsharemodule.message;

public class SendAuth {
    public static class Req extends BaseReq {
        /** Lowest DingTalk versionCode that accepts this request. */
        public static final int SUPPORT_VERSION = 20;

        public String scope;
        public String state;

        public int getSupportVersion() {
            return SUPPORT_VERSION;
        }

        @Override
        public int getType() {
            return 100;
        }
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;

        @Override
        public int getType() {
            return 100;
        }
    }
}
