/*
 * A background service that turns a JSON file in the app's private files into an AudioCacheMap and
 * broadcasts it. Each top-level key is a source URI, and its object carries path, downloaded,
 * progress and status, the fields AudioCacheSaver writes. A file that doesn't exist reads as an
 * empty object and gives an empty map under LOADED. A read or parse failure leaves the reply as
 * ERROR with no map, and either reply names the file so the receiver can match it to its request.
 */
package com.mivorio.dev245803.app338311;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the audio cache map from the named file in the app's files and answers with a LOADED
 * broadcast carrying it (an empty map when the file does not exist yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    static final String LOADED = "com.mivorio.dev245803.app338311.AudioCacheLoader.broadcast.LOADED";
    static final String ERROR = "com.mivorio.dev245803.app338311.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The reply starts as ERROR and becomes LOADED only after every entry has parsed, so a
        // half-read map is never sent.
        Intent reply = new Intent(ERROR);
        try {
            AudioCacheMap cache = new AudioCacheMap();
            JSONObject json = new JSONObject(read(fileName));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String fromUri = keys.next();
                JSONObject item = json.getJSONObject(fromUri);
                cache.setFilePath(fromUri, item.getString("path"));
                cache.setDownloaded(fromUri, item.getBoolean("downloaded"));
                // status must be the exact name of a CacheItem.Status constant, because valueOf
                // matches it case-sensitively.
                cache.setStatus(fromUri, item.getInt("progress"),
                        CacheItem.Status.valueOf(item.getString("status")));
            }
            reply.setAction(LOADED);
            reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }

    private String read(String fileName) throws IOException {
        InputStream in;
        try {
            in = openFileInput(fileName);
        } catch (FileNotFoundException e) {
            // A file that doesn't exist yet parses as an empty JSON object, so the reply is LOADED
            // with no entries.
            return "{}";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1, collecting every byte in memory.
            for (int count; (count = in.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            // Decoded as UTF-8, the encoding AudioCacheSaver writes.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
