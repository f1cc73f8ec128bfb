/*
 * Makes the DingTalk callback activity available under this package, with no behaviour of its own.
 */
package com.torbenix.x3.ddshare;

public class DDShareActivity extends com.torbenix.unisdk.one.DDShareActivity {

}
