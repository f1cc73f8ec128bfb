package com.torbenix.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.unitysdk.UnitySdkActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start example: does the host's part and no more. Android (Robolectric) launches
 * UnitySdkActivity, then each line of the input file goes to LuaCall as the game's Lua would send
 * it: "async|sync|invoke CALL_TYPE {json}", or "wait MS" to let time pass. Each sync result and
 * every callback that LuaCall.tick() yields is printed. The file is -Dexample.input, by default
 * example/sample.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<UnitySdkActivity> controller = Robolectric.buildActivity(UnitySdkActivity.class).setup();
        int cbid = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.input", "example/sample.txt")))) {
            String[] parts = line.trim().split(" ", 3);
            String json = parts.length > 2 ? parts[2] : "{}";
            System.out.println("> " + line);
            switch (parts[0]) {
                case "async":
                    LuaCall.async_call(parts[1], ++cbid, json, null);
                    break;
                case "sync":
                    System.out.println("sync " + parts[1] + ": " + LuaCall.sync_call(parts[1], json, null));
                    break;
                case "invoke":
                    LuaCall.invoke(parts[1], json, null);
                    break;
                case "wait":
                    long ms = Long.parseLong(parts[1]);
                    Thread.sleep(ms);
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
                    break;
                default:
                    continue;
            }
            shadowOf(getMainLooper()).idle();
            for (EjoySDK.LuaCallbackAction action = LuaCall.tick(); action != null; action = LuaCall.tick()) {
                String chunk = action.chunk == null ? "null" : new String(action.chunk, StandardCharsets.UTF_8);
                System.out.println("callback " + action.cb_type + " " + action.cbid + " " + action.msg + " " + chunk);
            }
        }
        controller.pause().stop().destroy();
    }
}
