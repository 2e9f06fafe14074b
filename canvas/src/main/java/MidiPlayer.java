/*
 * Builds up to nine MIDI players from the shared resource cache and lets a background thread,
 * started on a MidiPlayer instance, switch between them. queueTrack only records an index in
 * pendingTrack; the run loop picks it up on its next tick, closes the old player and starts the
 * new one. loadMidiTracks must run before queueTrack or stopTrack, because both index the players
 * array it creates.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Stores MIDI track data and controls playback.
 */
public final class MidiPlayer implements Runnable {

    public static boolean isRunning = false;
    public static int pendingTrack = -1;
    public static int currentTrack = -1;
    public static Player[] players;
    public static ByteArrayInputStream[] midiStreams = null;
    public static long lastTickMillis = 0L;

    public static void loadMidiTracks() {
        if (players == null) {
            players = new Player[9];
        }
        if (midiStreams == null) {
            midiStreams = new ByteArrayInputStream[9];
        }
        try {
            for (int i = 0; i < 9; i++) {
                // Track i comes from cache slot 8 + i, so tracks 0 to 8 map to slots 8 to 16; a
                // missing slot leaves that track null, and queueTrack then ignores it.
                byte[] midiData = GameCanvas.resourceCache[8 + i];
                if (midiData == null) {
                    midiStreams[i] = null;
                    players[i] = null;
                    continue;
                }
                midiStreams[i] = new ByteArrayInputStream(midiData);
                players[i] = Manager.createPlayer(midiStreams[i], "audio/midi");
                players[i].realize();
            }
        } catch (Exception e) {
            // Any failure ends the loop, so later tracks keep whatever they held before.
            System.out.println("exceptie ionit " + e);
        }
    }

    public static void queueTrack(int trackIndex) {
        if (players[trackIndex] == null) {
            return;
        }
        MidiPlayer.pendingTrack = trackIndex;
    }

    public static void stopTrack() {
        try {
            if (currentTrack < 0) {
                return;
            }
            if (players[currentTrack] == null) {
                return;
            }
            players[currentTrack].close();
            currentTrack = -1;
            pendingTrack = -1;
        } catch (Exception e) {
        }
    }

    public final void run() {
        isRunning = true;

        while (isRunning) {
            try {
                lastTickMillis = System.currentTimeMillis();

                if (pendingTrack == -1) {
                } else {
                    if (currentTrack != -1) {
                        players[currentTrack].close();
                    }

                    currentTrack = pendingTrack;
                    pendingTrack = -1;
                    // A closed player cannot be restarted, so the stream is rewound to its start
                    // and a fresh player is built from the same bytes.
                    midiStreams[currentTrack].reset();
                    players[currentTrack] = Manager.createPlayer(midiStreams[currentTrack], "audio/midi");
                    players[currentTrack].realize();

                    if (currentTrack == 8) {
                        ((VolumeControl) players[currentTrack].getControl("VolumeControl")).setLevel(0);
                    } else {
                        ((VolumeControl) players[currentTrack].getControl("VolumeControl")).setLevel(60);
                    }

                    players[currentTrack].start();
                }
            } catch (Exception e) {
            }

            // Waits until at least 84 ms have passed since the tick began (12 × 83 = 996 is still
            // below 1000), giving about twelve polls per second.
            while (12 * (System.currentTimeMillis() - MidiPlayer.lastTickMillis) < 1000L) {
                Thread.yield();
            }

            Thread.yield();
        }
        // Exit the thread.
    }
}
