/*
 * Drives the modal, toast and browser dialogs on a Robolectric activity the way Lua would and
 * checks both what the user sees and what Lua gets back. Requests go in through LuaCall.invoke,
 * async_call and sync_call; answers come back as callback actions that the tests read with take,
 * msg and drain. openBrowser opens a page whose domain has an injection entry, so prompt calls
 * from that page are served while the other domain used in pagePromptsAndNavigationReachLua is
 * refused. Private fields of the fragments and navbars are read with field to reach views the
 * public API does not expose.
 */
package com.torbenix.ejoysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.torbenix.ejoysdk.browser.BrowserCompactNavbar;
import com.torbenix.ejoysdk.browser.BrowserDialogFragment;
import com.torbenix.ejoysdk.browser.BrowserSimpleNavbar;
import com.torbenix.ejoysdk.browser.BrowserWebView;
import com.torbenix.ejoysdk.toast.ToastDialogFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class DialogsTest extends SdkTestBase {
    private static final String PAGE = "https://example.com/p";
    /**
     * A single injection entry for the page's domain that allows a transparent background and
     * supplies the startup data {"k":"v"} returned by getStartupData.
     */
    private static final String INJECTION = "\"injection\":[{\"domain\":\"example.com\",\"transparent\":true,"
            + "\"startupData\":{\"k\":\"v\"}}]";

    /**
     * The extra option text is pasted right after the injection array, so it must be empty or
     * start with a comma. drain is called on both sides of executePendingTransactions, and the
     * fragment returned is the one reported as showing.
     */
    private BrowserDialogFragment openBrowser(String option) {
        LuaCall.invoke("WEBVIEW_OPEN", "{\"url\":\"" + PAGE + "\"," + INJECTION + option + "}", null);
        drain();
        activity.getFragmentManager().executePendingTransactions();
        drain();
        return BrowserDialogFragment.getShowingInstance();
    }

    private static String prompt(WebView webView, String url, String call) {
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(null) {
            @Override
            public void confirm(String value) {
                answer[0] = value;
            }
        };
        assertTrue(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, url, "jsinterface://x", call, result));
        return answer[0];
    }

    private String event(int cbid) throws Exception {
        // Lua receives JSON with each slash escaped as \/, so the escapes are undone before URLs
        // in the event are compared.
        return take("WEBVIEW_EVENT", cbid).msg.replace("\\/", "/");
    }

    /**
     * Synchronous query; the tests expect {"opened":true} while a browser is up and
     * {"opened":false} after it closes.
     */
    private static String opened() {
        return LuaCall.sync_call("WEBVIEW_IS_OPENED", "{}", null);
    }

    @Test
    public void modalAnswersTappedButtonAndDropsSecondOpen() throws Exception {
        LuaCall.async_call("MODAL_OPEN", 3, "{\"title\":\"T\",\"option\":{\"message\":\"M\",\"buttons\":[\"No\",\"Yes\"]}}", null);
        // This second open arrives while the first modal is still up and is dropped: the loop at
        // the end checks that id 4 never gets an answer.
        LuaCall.async_call("MODAL_OPEN", 4, "{\"title\":\"Other\",\"option\":{}}", null);
        drain();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(alert).getTitle().toString());
        assertEquals("M", shadowOf(alert).getMessage().toString());
        // With two labels, the first goes on the negative button and the second on the positive
        // one, which matches the indexes in the answers, 0 and 1.
        assertEquals("No", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // A single fragment shows that the second open made no dialog of its own.
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer carries the tapped button's index in the buttons array: Yes is index 1, and
        // the dialog then closes.
        assertEquals("{\"index\":1}", take("ASYNC_CALL", 3).msg);
        assertFalse(alert.isShowing());

        LuaCall.async_call("MODAL_OPEN", 5, "{\"title\":\"T2\",\"option\":{}}", null);
        drain();
        AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
        // With no buttons given, a lone OK sits on the negative button, the positive one is
        // hidden, and tapping OK answers index 0.
        assertEquals("OK", plain.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.GONE, plain.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        plain.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("{\"index\":0}", take("ASYNC_CALL", 5).msg);
        // Even once the first modal has closed, no answer for the dropped id 4 turns up.
        for (EjoySDK.LuaCallbackAction a : drain()) {
            assertFalse(a.cbid == 4);
        }
    }

    @Test
    public void toastShowsUpdatesInPlaceAndBlankCloses() throws Exception {
        LuaCall.invoke("TOAST_OPEN", "{\"message\":\"Hi\"}", null);
        drain();
        ToastDialogFragment toast = ToastDialogFragment.getShowingInstance();
        TextView text = field(toast, "textView");
        assertEquals("Hi", text.getText().toString());
        assertTrue(toast.getDialog().isShowing());
        // A toast opened without an option starts cancelable.
        assertTrue(toast.isCancelable());

        LuaCall.invoke("TOAST_OPEN", "{\"message\":\"Wait\",\"option\":{\"modal\":true}}", null);
        drain();
        // A second TOAST_OPEN while one is showing reuses the same fragment: the text is swapped
        // in place, and modal true makes it no longer cancelable.
        assertSame(toast, ToastDialogFragment.getShowingInstance());
        assertEquals("Wait", text.getText().toString());
        assertFalse(toast.isCancelable());

        // A message of only spaces closes the toast instead of showing blank text, so none is
        // reported showing and the text view is detached.
        LuaCall.invoke("TOAST_OPEN", "{\"message\":\"  \"}", null);
        drain();
        assertNull(ToastDialogFragment.getShowingInstance());
        assertFalse(text.isAttachedToWindow());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void webViewOpensInBothModesAndClosesWithEvent() throws Exception {
        // With no option the simple navbar is used; the second browser below asks for compactMode
        // true and gets the compact one.
        BrowserDialogFragment simple = openBrowser("");
        assertEquals("{\"opened\":true}", opened());
        BrowserWebView webView = field(simple, "webView");
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        BrowserSimpleNavbar bar = field(simple, "navbar");
        // 8sp at density 2
        assertEquals(16f, ((TextView) field(bar, "titleLabel")).getTextSize(), 0);
        // With the simple navbar the answer is transparentable false, even though the injection
        // entry sets transparent; the compact browser in pagePromptsAndNavigationReachLua answers
        // true.
        assertEquals("{\"retval\":{\"transparentable\":false}}",
                prompt(webView, PAGE, "{\"name\":\"transparentBackground\"}"));
        ((View) field(bar, "closeButton")).performClick();
        // Closing from the navbar sends a close event on callback id 1 with the page URL, and with
        // empty args because no closeEventData was given.
        assertEquals("{\"url\":\"" + PAGE + "\",\"type\":\"close\",\"args\":\"\"}", event(1));
        assertEquals("{\"opened\":false}", opened());

        BrowserDialogFragment compact = openBrowser(",\"option\":{\"compactMode\":true,\"closeEventData\":\"bye\"}");
        assertTrue(field(compact, "navbar") instanceof BrowserCompactNavbar);
        assertEquals("{\"opened\":true}", opened());
        // WEBVIEW_CLOSE from Lua closes the compact browser as well, and the close event's args
        // carry the closeEventData string.
        LuaCall.invoke("WEBVIEW_CLOSE", "{}", null);
        assertEquals("bye", msg("WEBVIEW_EVENT", 1).getString("args"));
        assertEquals("{\"opened\":false}", opened());
        // The fragment is removed from the activity, not only hidden.
        assertFalse(compact.isAdded());
    }

    @Test
    public void pagePromptsAndNavigationReachLua() throws Exception {
        BrowserDialogFragment frag = openBrowser(",\"option\":{\"compactMode\":true,\"closeEventData\":\"bye\"}");
        BrowserWebView webView = field(frag, "webView");
        String outside = "https://other.org/x";
        // Starting a page on a domain outside the injection list sends a navigation event on id 2
        // with empty args, and the background stays opaque white.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, outside, null);
        assertEquals("{\"url\":\"" + outside + "\",\"args\":{}}", event(2));
        assertEquals(0xFFFFFFFF, shadowOf(webView).getBackgroundColor());
        // Prompt calls from a page outside the injection list are answered with an error instead
        // of a retval.
        assertEquals("{\"error\":\"not allow in current domain\"}",
                prompt(webView, outside, "{\"name\":\"getStartupData\"}"));

        // Back on PAGE, getStartupData returns the startupData of the matching injection entry.
        assertEquals("{\"retval\":{\"k\":\"v\"}}", prompt(webView, PAGE, "{\"name\":\"getStartupData\"}"));
        assertEquals("{\"retval\":{\"transparentable\":true}}",
                prompt(webView, PAGE, "{\"name\":\"transparentBackground\"}"));
        // transparentBackground sets the WebView background color to 0, which is fully
        // transparent.
        assertEquals(0, shadowOf(webView).getBackgroundColor());
        // An unknown call name is answered with the exception's text as the error.
        assertEquals("{\"error\":\"java.lang.Exception: Not Support native function name\"}",
                prompt(webView, PAGE, "{\"name\":\"nope\"}"));
        // notifyLua answers the page at once with an empty retval and forwards its args to Lua on
        // event id 0, with the URL and the matching injection item; so ids 0, 1 and 2 carry
        // notify, close and navigation events.
        assertEquals("{\"retval\":{}}", prompt(webView, PAGE, "{\"name\":\"notifyLua\",\"args\":{\"a\":1}}"));
        assertEquals("{\"url\":\"" + PAGE + "\",\"item\":{\"domain\":\"example.com\",\"transparent\":true,"
                + "\"startupData\":{\"k\":\"v\"}},\"args\":{\"a\":1}}", event(0));

        // closeBrowser from the page closes like WEBVIEW_CLOSE, sending closeEventData on id 1.
        assertEquals("{\"retval\":{}}", prompt(webView, PAGE, "{\"name\":\"closeBrowser\"}"));
        assertEquals("bye", msg("WEBVIEW_EVENT", 1).getString("args"));
        assertEquals("{\"opened\":false}", opened());
    }

    @Test
    public void fileChosenReachesPageWithoutReloadOnReturn() throws Exception {
        BrowserDialogFragment frag = openBrowser("");
        BrowserWebView webView = field(frag, "webView");
        // The last loaded URL is checked after the activity cycle to show that this form page was
        // neither reloaded nor replaced.
        webView.loadUrl("https://example.com/form");
        final Uri[][] chosen = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null);
        // The chooser is started for a result from the activity, so the picked file has to be
        // routed back from the activity's result.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // Leaving the app and returning, as happens around a system chooser, must keep the dialog
        // showing and the page as it was.
        controller.pause().stop().restart().start().resume();
        drain();
        assertTrue(frag.getDialog().isShowing());
        assertEquals("https://example.com/form", shadowOf(webView).getLastLoadedUrl());
        Uri picked = Uri.parse("content://media/1");
        // The picked URI reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen[0]);

        // the hook that older WebViews call for an input with a capture attribute
        final Uri[] legacy = new Uri[1];
        // This older hook gets a single URI rather than an array.
        shadowOf(webView).getWebChromeClient().openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                legacy[0] = value;
            }
        }, "image/*", "camera");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, legacy[0]);
    }

    @Test
    public void modalAndBrowserSurviveActivityRecreation() throws Exception {
        openBrowser("");
        LuaCall.async_call("MODAL_OPEN", 3, "{\"title\":\"T\",\"option\":{}}", null);
        drain();
        // Recreating the activity must close neither dialog: during it no modal answer and no
        // browser close event is sent.
        controller.recreate();
        for (EjoySDK.LuaCallbackAction a : drain()) {
            assertFalse(a.cb_type.equals("ASYNC_CALL") || a.cb_type.equals("WEBVIEW_EVENT"));
        }
        assertEquals("{\"opened\":true}", opened());
        // The modal shown after recreation still answers the original id 3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("{\"index\":0}", take("ASYNC_CALL", 3).msg);
        // The browser survived as well, so closing it still sends its close event.
        LuaCall.invoke("WEBVIEW_CLOSE", "{}", null);
        assertEquals("close", msg("WEBVIEW_EVENT", 1).getString("type"));
        assertEquals("{\"opened\":false}", opened());
    }
}
