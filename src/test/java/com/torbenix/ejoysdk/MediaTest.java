/*
 * Covers permission checks, voice recording, playback, the record directory and file deletion as
 * Lua drives them through the bridge. EJoyMedia keeps its recorder, player, volume tracer, record
 * file and start time in static fields, and GrantManager keeps pending permission requests in a
 * static map, so resetMedia clears all of them before each test. A stop right after a start is
 * answered only once a full second since the start has passed on the main looper's clock, which
 * the tests step through with idleFor. answered sleeps briefly and then looks for an answer, to
 * show that none has come yet.
 */
package com.torbenix.ejoysdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.provider.Settings;

import com.torbenix.ejoysdk.grant.GrantManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

// EJoyMedia reads System.currentTimeMillis(); instrumented, it reads the fake clock that idleFor moves.
@Config(instrumentedPackages = "com.torbenix.ejoysdk.EJoyMedia")
public class MediaTest extends SdkTestBase {
    private static final String AUDIO = "android.permission.RECORD_AUDIO";
    /**
     * The answer every refused start gets, whether it was refused by the show_permission_request
     * flag, by the user, or because asking is no longer allowed.
     */
    private static final String DENIED = "{\"succ\":false,\"code\":\"PERMISSION_DENIED\",\"message\":\"permission denied!\"}";
    private File dir;

    @Before
    public void resetMedia() throws Exception {
        // Static fields outlive a test, so each one is set to null by reflection; startRecordTime
        // is an AtomicLong and is zeroed instead.
        for (String name : new String[]{"recorder", "player", "recordVolumeTracer", "recordFile"}) {
            Field f = EJoyMedia.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        ((AtomicLong) field(EJoyMedia.class, "startRecordTime")).set(0);
        ((Map<?, ?>) field(GrantManager.class, "pending")).clear();
        // Recordings live in a records folder under the cache dir, the path MEDIA_RECORD_DIR
        // reports.
        dir = new File(activity.getCacheDir(), "records");
    }

    private ShadowMediaRecorder recorder() throws Exception {
        return shadowOf((MediaRecorder) field(EJoyMedia.class, "recorder"));
    }

    /**
     * Writes a file into the records folder, creating the folder if needed; the stop answer reads
     * its size and bytes from a file written here.
     */
    private File write(String name, byte[] bytes) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        return f;
    }

    private boolean answered(int cbid) throws Exception {
        // Sleeps 200 ms before draining, so false means no answer for cbid came in that time.
        Thread.sleep(200);
        for (EjoySDK.LuaCallbackAction a : drain()) {
            if (a.cb_type.equals("ASYNC_CALL") && a.cbid == cbid) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void checkPermissionAndOpenSettings() throws Exception {
        shadowOf(activity).grantPermissions(AUDIO);
        shadowOf(activity).denyPermissions("android.permission.CAMERA");
        // Each answer echoes the permission name, with state 1 when granted and 0 when denied.
        LuaCall.async_call("CHECK_PERMISSION", 1, "{\"permission\":\"" + AUDIO + "\"}", null);
        LuaCall.async_call("CHECK_PERMISSION", 2, "{\"permission\":\"android.permission.CAMERA\"}", null);
        assertEquals("{\"permission\":\"" + AUDIO + "\",\"state\":1}", take("ASYNC_CALL", 1).msg);
        assertEquals("{\"permission\":\"android.permission.CAMERA\",\"state\":0}", take("ASYNC_CALL", 2).msg);

        // Opens the app's details page in system settings, addressed with a package: URI.
        LuaCall.invoke("GOTO_APPLICATION_SETTINGS", "{}", null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.torbenix.x3", intent.getDataString());
    }

    @Test
    public void recordTracesVolumeAndStopsAtOneSecond() throws Exception {
        shadowOf(activity).grantPermissions(AUDIO);
        // The long trace period leaves only the first volume report, seen right after the start.
        LuaCall.async_call("MEDIA_START_RECORD", 1, "{\"format\":\"amr\",\"filename\":\"hi\",\"encoding_bit_rate\":12200,"
                + "\"trace_volume\":true,\"volume_trace_period\":60000}", null);
        assertEquals("{\"succ\":true,\"message\":\"\"}", take("ASYNC_CALL", 1).msg);
        ShadowMediaRecorder rec = recorder();
        // Format amr picks RAW_AMR with AMR_NB; the file is the given name with the format as
        // extension, in the records folder.
        assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.RAW_AMR, rec.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, rec.getAudioEncoder());
        assertEquals(12200, rec.getAudioEncodingBitRate());
        assertEquals(new File(dir, "hi.amr").getAbsolutePath(), rec.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        // Volume reports come as MEDIA_RECORD events on the start call's id 1.
        assertEquals("{\"volume\":0}", take("MEDIA_RECORD", 1).msg);

        byte[] bytes = {4, 5, 6};
        // These bytes, written at the recorder's output path, are what the stop answer reads back.
        write("hi.amr", bytes);
        LuaCall.async_call("MEDIA_STOP_RECORD", 2, "{}", null);
        // The stop is held until a second has passed since the start: nothing at 999 ms, the
        // answer at 1000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(answered(2));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        EjoySDK.LuaCallbackAction stop = take("ASYNC_CALL", 2);
        // The stop answer gives size, name and format of the file with its bytes as the chunk, a
        // stop notice follows on the trace's id, and the recorder is released.
        assertEquals("{\"was_recording\":true,\"filesize\":3,\"filename\":\"hi.amr\",\"format\":\"amr\"}", stop.msg);
        assertArrayEquals(bytes, stop.chunk);
        assertEquals("{\"stop\":true}", take("MEDIA_RECORD", 1).msg);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());

        // Stopping again with nothing recording answers at once with was_recording false and size
        // 0.
        LuaCall.async_call("MEDIA_STOP_RECORD", 3, "{}", null);
        assertEquals("{\"was_recording\":false,\"filesize\":0}", take("ASYNC_CALL", 3).msg);
    }

    @Test
    public void stopAfterStartFailedInSetupAnswers() throws Exception {
        shadowOf(activity).grantPermissions(AUDIO);
        // The recorder put in place here is used for the start, so its setup throws and the start
        // answers the exception's message.
        Field f = EJoyMedia.class.getDeclaredField("recorder");
        f.setAccessible(true);
        // a device's recorder refuses a rate that is not positive
        f.set(null, new MediaRecorder() {
            @Override
            public void setAudioSamplingRate(int samplingRate) {
                throw new IllegalArgumentException("Audio sampling rate is not positive");
            }
        });
        LuaCall.async_call("MEDIA_START_RECORD", 1, "{\"sampling_rate\":0}", null);
        assertEquals("{\"succ\":false,\"message\":\"Audio sampling rate is not positive\"}", take("ASYNC_CALL", 1).msg);
        // A stop after that failed start still answers, after the one-second wait, with size 0 and
        // an empty filename.
        LuaCall.async_call("MEDIA_STOP_RECORD", 2, "{}", null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject stop = msg("ASYNC_CALL", 2);
        assertEquals("0 ", stop.getInt("filesize") + " " + stop.getString("filename"));
    }

    @Test
    public void recordStartsWhenUserGrantsThroughActivity() throws Exception {
        shadowOf(activity).denyPermissions(AUDIO);
        // With show_permission_request false the start answers denied at once and requests
        // nothing.
        LuaCall.async_call("MEDIA_START_RECORD", 1, "{\"show_permission_request\":false}", null);
        assertEquals(DENIED, take("ASYNC_CALL", 1).msg);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Without that flag the start waits on a permission request made with the helper's request
        // code.
        LuaCall.async_call("MEDIA_START_RECORD", 2, "{\"format\":\"m4a\",\"filename\":\"v\"}", null);
        assertFalse(answered(2));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(EjoyPermissionHelper.REQUEST_PERMISSION_CODE, request.requestCode);
        assertEquals("[" + AUDIO + "]", Arrays.toString(request.requestedPermissions));
        shadowOf(activity).grantPermissions(AUDIO);
        // The grant coming back through the activity's onRequestPermissionsResult resumes the
        // waiting start, which then answers succ true.
        activity.onRequestPermissionsResult(EjoyPermissionHelper.REQUEST_PERMISSION_CODE,
                new String[]{AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("{\"succ\":true,\"message\":\"\"}", take("ASYNC_CALL", 2).msg);
        ShadowMediaRecorder rec = recorder();
        // Format m4a picks MPEG_4 with AAC.
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, rec.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, rec.getAudioEncoder());
        assertEquals(new File(dir, "v.m4a").getAbsolutePath(), rec.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
    }

    @Test
    public void userDenialAndNeverAskAnswerDenied() throws Exception {
        shadowOf(activity).denyPermissions(AUDIO);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        LuaCall.async_call("MEDIA_START_RECORD", 1, "{}", null);
        // With the rationale still to be shown, the start asks the user and answers nothing until
        // the result comes.
        assertFalse(answered(1));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(EjoyPermissionHelper.REQUEST_PERMISSION_CODE,
                new String[]{AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(DENIED, take("ASYNC_CALL", 1).msg);

        // rationale wanted last time but no longer: the user chose never to be asked again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, false);
        LuaCall.async_call("MEDIA_START_RECORD", 2, "{}", null);
        assertEquals(DENIED, take("ASYNC_CALL", 2).msg);
        // No new request was made, and no recorder was created.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertNull(field(EJoyMedia.class, "recorder"));
    }

    @Test
    public void playStopsAndCompletes() throws Exception {
        File file = write("a.amr", new byte[]{1});
        // Registers the file with the shadow player as a 500 ms media item so it can be prepared
        // and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        LuaCall.async_call("MEDIA_START_PLAY", 1, "{\"filename\":\"a\"}", null);
        assertEquals("{\"succ\":true,\"message\":\"\"}", take("ASYNC_CALL", 1).msg);
        MediaPlayer player = field(EJoyMedia.class, "player");
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // was_playing says whether a running player was stopped; a second stop finds none.
        LuaCall.async_call("MEDIA_STOP_PLAY", 2, "{}", null);
        assertEquals("{\"was_playing\":true}", take("ASYNC_CALL", 2).msg);
        LuaCall.async_call("MEDIA_STOP_PLAY", 3, "{}", null);
        assertEquals("{\"was_playing\":false}", take("ASYNC_CALL", 3).msg);

        LuaCall.async_call("MEDIA_START_PLAY", 4, "{\"filename\":\"a\"}", null);
        take("ASYNC_CALL", 4);
        // After 500 ms the file has played to its end; completion sends an empty MEDIA_PLAY event
        // on the start's id 4 and clears the player.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("{}", take("MEDIA_PLAY", 4).msg);
        assertNull(field(EJoyMedia.class, "player"));
    }

    @Test
    public void recordDirAndDelete() throws Exception {
        // The path comes back JSON-escaped, with each / written as \/.
        assertEquals("{\"path\":\"" + dir.getAbsolutePath().replace("/", "\\/") + "\"}",
                LuaCall.sync_call("MEDIA_RECORD_DIR", "{}", null));
        for (String name : new String[]{"a.amr", "a.m4a", "ab.amr", "b.amr"}) {
            write(name, new byte[]{1});
        }
        // Filename a deletes the files named a with any extension, a.amr and a.m4a but not ab.amr;
        // * then deletes the two that remain.
        LuaCall.async_call("MEDIA_DELETE", 1, "{\"filename\":\"a\"}", null);
        assertEquals("{\"deleted_count\":2}", take("ASYNC_CALL", 1).msg);
        String[] left = dir.list();
        Arrays.sort(left);
        assertEquals("[ab.amr, b.amr]", Arrays.toString(left));
        LuaCall.async_call("MEDIA_DELETE", 2, "{\"filename\":\"*\"}", null);
        assertEquals("{\"deleted_count\":2}", take("ASYNC_CALL", 2).msg);
        assertEquals(0, dir.list().length);
    }
}
