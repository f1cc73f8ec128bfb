/*
 * Records microphone audio into a "records" folder under the app cache directory and plays those
 * files back. Each request is answered through LuaCall.onAsyncCallResponse, keyed by the caller's
 * cbid. Static state links the calls: startRecord checks the record permission, then
 * StartRecordTask configures the single MediaRecorder and sets recordFile, recordFormat and
 * startRecordTime. stopRecord and StopRecordTask later read that state to stop, load the file and
 * reply with its bytes. startPlay and stopPlay share one MediaPlayer and playFile in the same way,
 * and an optional RecordVolumeTracer pushes amplitude readings to Lua on a timer while recording.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.torbenix.ejoysdk.grant.GrantCallback;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused"})
public class EJoyMedia {
    private static final String  defaultFormat = "amr";
    private static final String  defaultFilename = "noname";
    private static final int     defaultSamplingRate = 44100;
    private static final int     defaultEncodingBitRate = 16;
    private static final int     defaultChannel = 1;
    // Three minutes in milliseconds (60 * 1000 * 3 = 180000), used when params gives no
    // max_duration.
    private static final int     defaultMaxDuration = 60 * 1000 * 3;
    // 5 MiB (5242880 bytes); it is the recorder's size limit when params gives no max_filesize,
    // and it also caps the byte array that StopRecordTask reads back.
    private static final int     defaultMaxFilesize = 1024 * 1024 * 5;
    // Milliseconds between volume samples when trace_volume is on and no volume_trace_period is
    // given.
    private static final int     defaultVolumeTracePeriod = 200;
    // Shared by the start and stop record tasks and the volume tracer; StopRecordTask sets it to
    // null after release, which is how stopRecord and the tracer's timer tell that no recording is
    // active.
    private static MediaRecorder recorder;
    private static MediaPlayer   player;
    private static File          recordFile;
    private static File          playFile;
    private static String        recordFormat;
    private static RecordVolumeTracer recordVolumeTracer;
    // Wall-clock time at which the last successful start began; stopRecord uses it to delay
    // stopping until one second of recording has passed.
    private static AtomicLong startRecordTime = new AtomicLong();

    // Creates the folder on first use, so recording, playback, delete and get_record_dir all
    // resolve files against the same directory.
    private static File getRecordDir() {
        Context ctx = EjoySDK.getInstance().getCtx();
        File file = new File(ctx.getCacheDir(), "records");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    // data is not used; GrantManager.checkPermissions reports one of three outcomes, which are
    // mapped to 1, 0 and -1 for checkAudioPermission.
    public static void startRecord(final Activity activity, final int cbid, final JSONObject params, final byte[] data) {
        GrantManager.checkPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                checkAudioPermission(1, activity, cbid, params);
            }

            @Override
            public void onDeny(String permission) {
                checkAudioPermission(0, activity, cbid, params);
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                checkAudioPermission(-1, activity, cbid, params);
            }
        });
    }

    // Only 1 starts recording; 0 (denied) and -1 (denied with never ask) take the same deny path,
    // and any other value does nothing and sends no reply.
    private static void checkAudioPermission(int result, final Activity activity, final int cbid, final JSONObject params) {
        switch (result) {
            case -1:
            case 0:
                onAudioPermissionDeny(activity, cbid, params);
                break;
            case 1:
                new StartRecordTask(cbid, params).execute();
                break;
        }
    }

    // When show_permission_request is absent or true, asks the user again and starts recording
    // only if granted; otherwise, or on a second denial, replies succ false with code
    // PERMISSION_DENIED.
    private static void onAudioPermissionDeny(Activity activity, final int cbid, final JSONObject params) {
        try {
            if (params.optBoolean("show_permission_request", true)) {
                GrantManager.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, new GrantCallback() {
                    @Override
                    public void onGranted(String permission) {
                        new StartRecordTask(cbid, params).execute();
                    }

                    @Override
                    public void onDeny(String permission) {
                        try {
                            JSONObject response = new JSONObject();
                            response.put("succ", false);
                            response.put("code", "PERMISSION_DENIED");
                            response.put("message", "permission denied!");
                            LuaCall.onAsyncCallResponse(cbid, response, null);
                        } catch (JSONException ignored) {
                        }
                    }

                    @Override
                    public void onDenyNeverAsk(String permission) {
                        try {
                            JSONObject response = new JSONObject();
                            response.put("succ", false);
                            response.put("code", "PERMISSION_DENIED");
                            response.put("message", "permission denied!");
                            LuaCall.onAsyncCallResponse(cbid, response, null);
                        } catch (JSONException ignored) {
                        }
                    }
                });
            } else {
                JSONObject response = new JSONObject();
                response.put("succ", false);
                response.put("code", "PERMISSION_DENIED");
                response.put("message", "permission denied!");
                LuaCall.onAsyncCallResponse(cbid, response, null);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    // Gets a fresh or reset recorder on the UI thread in onPreExecute, configures and starts it in
    // doInBackground, then reports succ and message to Lua from onPostExecute.
    private static class StartRecordTask extends AsyncTask<Void, Void, Void> {
        int              cbid;
        JSONObject       params;
        private boolean succ;
        private String  message = "";

        StartRecordTask(int cbid, JSONObject params) {
            this.cbid = cbid;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (recorder == null) {
                recorder = new MediaRecorder();
            } else {
                // reset() returns a reused recorder to its initial state so that the set* calls in
                // doInBackground can run again.
                recorder.reset();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Any RuntimeException from these setters ends the task early, with succ false and
                // the exception text as message.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setAudioSamplingRate(params.optInt("sampling_rate", defaultSamplingRate));
                recorder.setAudioEncodingBitRate(params.optInt("encoding_bit_rate", defaultEncodingBitRate));
                recorder.setAudioChannels(params.optInt("channel", defaultChannel));
                recorder.setMaxDuration(params.optInt("max_duration", defaultMaxDuration));
                recorder.setMaxFileSize(params.optLong("max_filesize", defaultMaxFilesize));
            } catch (RuntimeException ex) {
                succ = false;
                message = ex.getLocalizedMessage();
                return null;
            }

            // Only "amr" and "m4a" select an output format and encoder; any other value leaves
            // both unset, and the file still gets that string as its extension.
            recordFormat = params.optString("format", defaultFormat);
            if (recordFormat.equals("amr")) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } else if (recordFormat.equals("m4a")) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }

            // Example: filename "voice" with format "amr" gives voice.amr in the records folder;
            // an existing file with that name is deleted first, so the new recording replaces it.
            String filename = params.optString("filename", defaultFilename) +
                    "." +
                    recordFormat;
            recordFile = new File(getRecordDir(), filename);
            if (recordFile.exists()) {
                recordFile.delete();
            }

            // Set true here and flipped by either catch, so startRecordTime is stamped only when
            // prepare and start both succeed.
            succ = true;
            message = "";
            try {
                recorder.setOutputFile(recordFile.getAbsolutePath());
                recorder.prepare();
                recorder.start();
                // The tracer polls the running recorder, so it is started only after start()
                // returns; the period defaults to 200 ms.
                if (params.optBoolean("trace_volume", false)) {
                    int volumePeriod = params.optInt("volume_trace_period", defaultVolumeTracePeriod);
                    recordVolumeTracer = new RecordVolumeTracer(cbid, volumePeriod);
                    recordVolumeTracer.startTrace();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                succ = false;
                message = e1.getLocalizedMessage();
            } catch (IllegalStateException e2) {
                e2.printStackTrace();
                succ = false;
                message = e2.getLocalizedMessage();
            }

            if (succ) {
                startRecordTime.set(System.currentTimeMillis());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            JSONObject response = new JSONObject();
            try {
                response.put("succ", succ);
                response.put("message", message);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            LuaCall.onAsyncCallResponse(cbid, response, null);
        }
    }

    // data is unused; the reply to cbid comes right away, from a delayed retry of this method, or
    // from StopRecordTask.
    public static void stopRecord(final Activity activity, final int cbid, final JSONObject params, final byte[] data) {
        JSONObject response;
        // Without permission or a recorder, the reply is was_recording false and filesize 0.
        if (ActivityCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_DENIED || recorder == null) {
            response = new JSONObject();
            try {
                response.put("was_recording", false);
                response.put("filesize", 0);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            LuaCall.onAsyncCallResponse(cbid, response, null);
            return;
        }

        // Example: a stop requested 300 ms after the start gives diff 300, so the whole call is
        // re-posted on the main looper 700 ms later, when diff is about 1000 and stopping
        // proceeds.
        long now = System.currentTimeMillis();
        long diff = now - startRecordTime.get();
        if (diff < 1000) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopRecord(activity, cbid, params, data);
                }
            }, 1000 - diff);
            return;
        }

        if (recorder == null) {
            response = new JSONObject();
            try {
                response.put("was_recording", false);
                response.put("filesize", 0);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            LuaCall.onAsyncCallResponse(cbid, response, null);
            return;
        }
        new StopRecordTask(cbid).execute();
    }

    // Stops the tracer and the recorder off the UI thread and reads the recorded file into memory,
    // then clears the shared record state and sends filesize, filename, format and the bytes to
    // Lua.
    private static class StopRecordTask extends AsyncTask<Void, Void, Void> {
        int cbid;
        byte[] filedata;
        String filename = "";
        int    filesize = 0;
        StopRecordTask(int cbid) {
            this.cbid = cbid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the error listener on the UI thread before stop() runs in the background.
            recorder.setOnErrorListener(null);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (recordVolumeTracer != null) {
                    recordVolumeTracer.stopTrace();
                    recordVolumeTracer = null;
                }
                // stop() throws IllegalStateException when the recorder is not recording, for
                // example after a failed start; the catch still releases it.
                recorder.stop();
                recorder.reset();
                recorder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // A recorder that never started still holds its native resources until released.
                recorder.release();
            }

            filesize = 0;
            // A start that failed before choosing its file leaves no file to report.
            filename = recordFile == null ? "" : recordFile.getName();
            filedata = null;
            if (recordFile != null && recordFile.exists()) {
                try {
                    // filesize holds the full length, but the buffer is capped at
                    // defaultMaxFilesize: a 6 MiB file reports 6291456, yet only its first 5242880
                    // bytes are read.
                    filesize = (int) recordFile.length();
                    filedata = new byte[filesize <= defaultMaxFilesize ? filesize : defaultMaxFilesize];
                    DataInputStream dataInputStream = new DataInputStream(new FileInputStream(recordFile));
                    // readFully fills the whole buffer or throws EOFException, which is an
                    // IOException and is caught below.
                    dataInputStream.readFully(filedata);
                    dataInputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Clearing recorder makes the next start build a new MediaRecorder in place of the
            // released one, and lets stopRecord and the tracer timer see that nothing is
            // recording.
            recordFile = null;
            recorder = null;

            JSONObject response = new JSONObject();
            try {
                response.put("was_recording", true);
                response.put("filesize", filesize);
                response.put("filename", filename);
                // recordFormat comes from the last start and is not cleared here.
                response.put("format", recordFormat);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            LuaCall.onAsyncCallResponse(cbid, response, filedata);
        }
    }

    // data is unused; every start goes through the single shared player, so starting again resets
    // whatever was playing.
    public static void startPlay(int cbid, JSONObject params, byte[] data) {
        new StartPlayTask(cbid, params).execute();
    }

    // Gets a fresh or reset player on the UI thread, then sets up and starts playback of
    // records/<filename>.<format> in the background and reports succ and message.
    private static class StartPlayTask extends AsyncTask<Void, Void, Void> {
        int              cbid;
        JSONObject       params;
        private boolean succ;
        private String  message;

        StartPlayTask(int cbid, JSONObject params) {
            this.cbid = cbid;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (player == null) {
                player = new MediaPlayer();
            } else {
                // reset() returns an existing player to idle so that setDataSource can be called
                // on it again.
                player.reset();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Example: filename "voice" with format "m4a" plays voice.m4a from the records folder;
            // with neither given, noname.amr is played.
            String format = params.optString("format", defaultFormat);
            String filename = params.optString("filename", defaultFilename) +
                    "." +
                    format;
            playFile = new File(getRecordDir(), filename);

            succ = true;
            message = "";

            try {
                // Registered before start, so when playback ends the listener releases the player,
                // clears playFile and sends MEDIA_PLAY to Lua with an empty object.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        JSONObject object = new JSONObject();

                        // Locked against StopPlayTask, which tears the same player down off the
                        // main thread.
                        synchronized (EJoyMedia.class) {
                            if (player != null) {
                                if (player.isPlaying()) {
                                    player.stop();
                                }
                                player.reset();
                                player.release();
                                player = null;
                                playFile = null;
                            }
                        }

                        // 调用Lua回调以通知Lua脚本
                        EjoySDK.getInstance().onLuaCallback("MEDIA_PLAY", cbid, object, null);
                    }
                });
                player.setDataSource(playFile.getAbsolutePath());
                // prepare() runs synchronously on the background thread; an IOException, such as
                // for a missing file, or an IllegalStateException ends the task with succ false.
                player.prepare();
                player.start();
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                succ = false;
                message = e.getLocalizedMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            JSONObject response = new JSONObject();
            try {
                response.put("succ", succ);
                response.put("message", message);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            LuaCall.onAsyncCallResponse(cbid, response, null);
        }
    }

    // With no player, the reply is was_playing false right away; otherwise StopPlayTask replies.
    public static void stopPlay(int cbid, JSONObject params, byte[] data) {
        if (player == null) {
            JSONObject response = new JSONObject();
            try {
                response.put("was_playing", false);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            LuaCall.onAsyncCallResponse(cbid, response, null);
            return;
        }

        new StopPlayTask(cbid).execute();
    }

    // Unlike the other tasks, this one builds and sends its reply from the background thread in
    // doInBackground.
    private static class StopPlayTask extends AsyncTask<Void, Void, Void> {
        int cbid;

        StopPlayTask(int cbid) {
            this.cbid = cbid;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            boolean was_playing = false;
            synchronized (EJoyMedia.class) {
                if (player != null) {
                    // was_playing is true only when playback was active; a player that failed to
                    // start is still released but reports false.
                    if (player.isPlaying()) {
                        player.stop();
                        was_playing = true;
                    }
                    player.reset();
                    player.release();
                    player = null;
                    playFile = null;
                }
            }

            JSONObject response = new JSONObject();
            try {
                response.put("was_playing", was_playing);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            LuaCall.onAsyncCallResponse(cbid, response, null);
            return null;
        }
    }

    // Deletes files in the records folder whose names start with the filename plus a dot, so
    // "voice" removes voice.amr and voice.m4a but not voice2.amr, and filename "*" matches every
    // file; deleted_count counts matches rather than confirmed deletions.
    public static void delete(int cbid, JSONObject params, byte[] data) {
        String filter = params.optString("filename", defaultFilename) + ".";
        File   dir = getRecordDir();
        File[] files = dir.listFiles();
        int deleted_count = 0;
        for (File f : files) {
            if (filter.equals("*.") || f.getName().startsWith(filter)) {
                f.delete();
                ++deleted_count;
            }
        }
        JSONObject response = new JSONObject();
        try {
            response.put("deleted_count", deleted_count);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        LuaCall.onAsyncCallResponse(cbid, response, null);
    }

    // Synchronous, unlike the other entry points: it returns {"path": ...} directly instead of
    // replying through a callback.
    public static JSONObject get_record_dir() {
        JSONObject object = new JSONObject();
        try {
            object.put("path", getRecordDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    // Polls the shared recorder every period ms on a java.util.Timer thread and sends each
    // reading, then a final stop message, to Lua under MEDIA_RECORD with its cbId.
    private static class RecordVolumeTracer {
        int cbId;
        int period;
        Timer timer;

        RecordVolumeTracer(int cbId, int period) {
            this.cbId = cbId;
            this.period = period;
        }

        public void startTrace() {
            if (recorder == null) {
                return;
            }
            timer = new Timer();

            // The initial delay is 0, so the first reading is sent immediately and then one
            // follows each period.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer cancels itself once StopRecordTask has cleared the recorder.
                    if (recorder == null) {
                        timer.cancel();
                        timer = null;
                        return;
                    }

                    // getMaxAmplitude returns the peak since the previous call, so each value
                    // covers the last period.
                    int curVolume = recorder.getMaxAmplitude();
                    LogUtil.i("cur volume: " + curVolume);

                    JSONObject object = new JSONObject();
                    try {
                        object.put("volume", curVolume);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // 调用Lua回调以通知Lua脚本
                    EjoySDK.getInstance().onLuaCallback("MEDIA_RECORD", cbId, object, null);
                }
            }, 0, period);
        }

        /**
         * Sends {"stop": true} even if the timer was already cancelled, so Lua gets a final
         * message for each stopTrace call.
         */
        public void stopTrace() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            JSONObject object = new JSONObject();
            try {
                object.put("stop", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 调用Lua回调以通知Lua脚本
            EjoySDK.getInstance().onLuaCallback("MEDIA_RECORD", cbId, object, null);
        }
    }
}
