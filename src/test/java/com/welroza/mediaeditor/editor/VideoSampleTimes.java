/*
 * A Robolectric shadow for MediaMuxer that extends ShadowMediaMuxer and records the presentation
 * time of every sample written to a video track in a static list that export tests read.
 * nativeAddTrack notes each new video track by muxer handle and track index, and
 * nativeWriteSampleData records a time only for tracks noted there before passing the write on to
 * the parent shadow. Both collections are static and thread-safe, and tests clear times before
 * each save.
 */
package com.welroza.mediaeditor.editor;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's muxer, keeping the time of each sample written to a video track (in Java: Kotlin
 * cannot declare statics that hide the shadow's own).
 */
@Implements(MediaMuxer.class)
public class VideoSampleTimes extends ShadowMediaMuxer {
    /**
     * Keys are "muxer:track" strings, because track indices start over in each muxer.
     */
    private static final Set<String> videoTracks = ConcurrentHashMap.newKeySet();
    public static final List<Long> times = new CopyOnWriteArrayList<>();

    @Implementation
    protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
        int track = ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        // keys and values are parallel arrays, so the MIME type is found at the index of KEY_MIME.
        // Without that key indexOf returns -1 and the lookup throws
        // ArrayIndexOutOfBoundsException.
        if (String.valueOf(values[Arrays.asList(keys).indexOf(MediaFormat.KEY_MIME)]).startsWith("video/")) {
            videoTracks.add(muxer + ":" + track);
        }
        return track;
    }

    @Implementation
    protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        // The time is recorded before the parent shadow writes, so it is kept even if the write
        // then throws.
        if (videoTracks.contains(muxer + ":" + track)) times.add(timeUs);
        ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
    }
}
