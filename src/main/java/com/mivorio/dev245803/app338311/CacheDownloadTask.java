/*
 * Reads the tags of one asset audio file in the background and hands the result to the callback
 * given at construction. A null result means the asset could not be read.
 */
package com.mivorio.dev245803.app338311;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an audio file in the app's assets.
 */
public class CacheDownloadTask extends TrackInfoTask<AssetFileDescriptor, ShoutcastInfo> {

    private final TrackInfoCallback callback;

    public CacheDownloadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            // Only the first descriptor is read; the stream is closed whether reading the tags
            // returns or throws.
            InputStream in = descriptors[0].createInputStream();
            try {
                return readTags(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An unreadable asset yields null, which deliver passes on to the callback unchanged.
            return null;
        }
    }

    @Override
    protected void deliver(ShoutcastInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
