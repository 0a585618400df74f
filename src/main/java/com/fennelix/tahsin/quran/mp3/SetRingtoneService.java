/*
 * Sets one track as the device's ringtone, notification sound or alarm sound, on the IntentService
 * worker thread. onHandleIntent picks the public folder and the flags from the requested type and
 * inserts an audio row into the external media store. It then streams the track into that row
 * through open, which reads a bundled asset, a saved copy or a fresh download. The row becomes the
 * default for the type only after the copy finishes. A local broadcast answers in every case, and
 * it echoes the item and the type so the asking screen can match the answer to its request.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound (4): adds it
 * to the media store in the matching public folder, copying its sound (an asset from the playlist's
 * AUDIO_FOLDER, a remote track from its saved file or the web), and makes it the default for the
 * type.
 * Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action below starts with this class-named prefix, which keeps these keys
     * apart from keys built with other prefixes.
     */
    private static final String PREFIX = "com.fennelix.tahsin.quran.mp3.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to the ringtone. Any value other than notification (2) or
        // alarm (4) goes to the Ringtones folder below, but only 1 sets IS_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The answer starts as ERROR and becomes RINGTONE_SET only after both the copy and the
        // default are done. Any IOException or RuntimeException therefore answers ERROR, including
        // the NullPointerException that a missing item gives.
        String result = BROADCAST_ERROR;
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = item.isAsset() ? new File(item.url).getName() : URLUtil.guessFileName(item.url, null, "audio/mpeg");
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // From Android 10 the media store places the row by RELATIVE_PATH. Older versions need
            // the absolute DATA path instead, so the folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(collection, values);
            // A null URI means the store refused the row. In that case nothing is copied or set,
            // and the answer stays ERROR.
            if (uri != null) {
                // Both streams close at the end of this block, before the default is set, so the
                // row holds the whole file by the time it becomes the default.
                try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, and that ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent(result);
        // A receiver gets this answer only if its filter lists CATEGORY_DEFAULT, because every
        // category of an intent must be in the filter for it to match.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_AUDIO_ITEM, item);
        answer.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** The track's sound: its asset, its saved file, or a copy downloaded now. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A bundled asset is read from the playlist's folder: folder Audio529232 with url
            // track.mp3 opens Audio529232/track.mp3. A null or empty folder opens the url as
            // given.
            return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        }
        File saved = AudioCacheMap.getSavedFile(item.url);
        // A remote track with no saved copy is downloaded into the single ringtone.mp3 in the
        // cache directory before that file is opened. Each such download overwrites the previous
        // one.
        if (saved == null) {
            saved = new File(getCacheDir(), "ringtone.mp3");
            Downloader.download(item.url, saved, "audio/*", Collections.singletonList("text/html"), new Downloader.ProgressListener() {
                @Override
                public void setTotalBytes(long totalBytes) {
                }

                @Override
                public int getBufferSize() {
                    return Integer.MAX_VALUE;
                }

                @Override
                public boolean onProgress(long progressBytes) {
                    return false;
                }
            });
        }
        return new FileInputStream(saved);
    }
}
