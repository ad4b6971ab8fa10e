/*
 * A background service that turns the AudioCacheMap parceled in its intent into one JSON object
 * keyed by source URI and writes it as UTF-8 over the named private file. The field names match
 * what AudioCacheLoader reads back. The reply is SAVED only after the stream has been written and
 * closed; an I/O or JSON failure sends ERROR, and both replies carry the file name.
 */
package com.mivorio.dev245803.app338311;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the audio cache map in its intent to the named file in the app's files, answering with a
 * SAVED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {

    static final String SAVED = "com.mivorio.dev245803.app338311.AudioCacheSaver.broadcast.SAVED";
    static final String ERROR = "com.mivorio.dev245803.app338311.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // Stays ERROR unless every step below completes.
        String action = ERROR;
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("downloaded", item.downloaded)
                        .put("path", item.filePath));
            }
            // MODE_PRIVATE replaces earlier content of the file rather than appending to it.
            OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                // Closed in finally, so a failed write still releases the file before ERROR is
                // sent.
                out.close();
            }
            action = SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }
}
