import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music player (singleton). Tracks are numbered in load order; one MIDI track plays at a time,
 * once or looping. Any failure of the media API is swallowed, so a device without sound plays on
 * silently.
 */
public final class SoundPlayer {
    /**
     * The track playing, or -1 when stopped.
     */
    public static int currentTrack = -1;
    private static SoundPlayer instance;
    private Vector tracks = new Vector();
    private Player player;
    private boolean looping;
    private long startTime;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /**
     * Reads a MIDI resource into memory as the next track; a missing resource leaves that track
     * silent.
     */
    public final void load(String name) {
        byte[] data = null;
        try {
            DataInputStream in = ResourceLoader.open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[100];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            data = out.toByteArray();
        }
        catch (Exception exception) {
            // the track stays silent
        }
        tracks.addElement(data);
    }

    public final void play(int track) {
        this.play(track, true);
    }

    public final synchronized void play(int track, boolean loop) {
        this.stop();
        // The menus' sound setting silences every track.
        if (!DerbyScreen.soundOn) {
            return;
        }
        currentTrack = track;
        looping = loop;
        startTime = System.currentTimeMillis();
        try {
            byte[] data = (byte[]) tracks.elementAt(track);
            if (data == null) {
                return;
            }
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        }
        catch (Exception exception) {
            // MediaException or IOException: no sound on this device, the game goes on without
            // retrying
            player = null;
        }
    }

    /**
     * Re-issued every frame for the current track. A looping track that is still playing is left
     * alone and one that has stopped is started again; a track played once is over after length
     * milliseconds.
     */
    public final synchronized void play(int track, int length) {
        if (!looping) {
            if (System.currentTimeMillis() - startTime >= (long) length) {
                this.stop();
            }
            return;
        }
        if (player != null && player.getState() != Player.STARTED) {
            this.play(track, true);
        }
    }

    public final synchronized void stop() {
        if (player != null) {
            try {
                player.stop();
                player.close();
            }
            catch (Exception exception) {
                // a player that cannot stop is dropped all the same
            }
            player = null;
        }
        currentTrack = -1;
    }
}
