/*
 * Records each static track's short samples and every play() call in a shared static list, so
 * tests can find what was played by inspecting the list's entries.
 */
package com.pritavo.indigo.indigodrummachine;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's audio output under Robolectric. Robolectric's own AudioTrack shadow
 * takes byte[] writes only; the app writes short[] samples to MODE_STATIC tracks. This shadow takes
 * them, keeps them, and notes the samples of every track that is played, so that a test can tell
 * which sound was played.
 */
@Implements(AudioTrack.class)
public class ShadowStaticAudioTrack extends ShadowAudioTrack {

    /** Each track that play() was called on, in order. */
    public static final List<ShadowStaticAudioTrack> played = new CopyOnWriteArrayList<>();

    /** The samples written to this track. */
    public short[] samples;

    @RealObject
    public AudioTrack track;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                     boolean isBlocking) {
        // Keeps only the written window, and each write replaces the previous one, so a track
        // written in several chunks keeps just the last chunk.
        samples = Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts);
        return sizeInShorts;
    }

    @Implementation
    @Override
    protected void play() {
        // The base shadow's play state is updated first, then the track is recorded as played.
        super.play();
        played.add(this);
    }
}
