/*
 * Handles one request at a time on the IntentService worker thread. It reads the track, its
 * playlist folder and the sound type from extras, copies the bytes into the app's external files
 * directory for that type, adds the file to the media store and sets it as the default sound. The
 * reply starts as ERROR and becomes RINGTONE_SET only once every step has succeeded. Any
 * IOException or RuntimeException therefore produces an ERROR broadcast that carries the
 * exception's message.
 */
package com.mivorio.dev245803.app338311;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track to the device's ringtones, notifications or alarms and makes it the default
 * sound of that type, answering with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "com.mivorio.dev245803.app338311.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(PREFIX + "ERROR");
        try {
            // Any type other than notification or alarm, including the default used when the extra
            // is missing, is stored under the ringtones directory.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = getExternalFilesDir(directory);
            // The file is named after the last path segment of the track's URI, so a/b/c.mp3
            // becomes c.mp3, and a URI without a slash is used whole; a later track with the same
            // name overwrites the earlier copy.
            File file = new File(dir, item.getUri().substring(item.getUri().lastIndexOf('/') + 1));
            copy(item, folder, file);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // When the insert returns no row URI, the default sound points at a file URI for the
            // copy instead.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri != null ? uri : Uri.fromFile(file));
            reply.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException e) {
            reply.putExtra("com.mivorio.dev245803.app338311.extra.ERROR_MESSAGE", e.getMessage());
        } catch (RuntimeException e) {
            reply.putExtra("com.mivorio.dev245803.app338311.extra.ERROR_MESSAGE", e.getMessage());
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }

    /** Copies the track from the assets (under the playlist's folder) or from its URL. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        // Asset tracks sit under the playlist's folder in the assets; a null or empty folder means
        // the track URI is itself the asset path.
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri());
        } else {
            connection = FileHttpClient.openConnection(item.getUri(), "audio/*", null, 30000, 60000);
            in = connection.getInputStream();
        }
        OutputStream out = new FileOutputStream(file);
        // The finally block closes both streams and disconnects even if a read or write fails
        // partway; the partly written file stays in place.
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
        } finally {
            out.close();
            in.close();
            if (connection != null) connection.disconnect();
        }
    }
}
