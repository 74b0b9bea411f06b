// Sound switch and playback of the game's WAV sounds by resource id (one sound at a time).
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

    // WAV bytes by resource id (Integer).
    private static final Hashtable sounds = new Hashtable();
    private static boolean enabled;
    // The player of the sound that was started last, or null.
    private static Player player;

    public static synchronized void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            // Turning sound off also ends the sound that is playing.
            stop();
        }
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    public static synchronized void loadSound(byte[] data, int id) {
        // Loading the same id again replaces the earlier bytes.
        sounds.put(new Integer(id), data);
    }

    // Plays sound id n times (the tunes 100, the short sounds 1), after stopping the one that
    // plays. Does nothing while sound is off or when id was not loaded.
    public static synchronized void play(int id, int n) {
        if (!enabled) {
            return;
        }
        byte[] data = (byte[])sounds.get(new Integer(id));
        if (data == null) {
            return;
        }
        // Only one player is kept, so the previous one is stopped and closed before a new one is
        // made.
        stop();
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            p.realize();
            p.prefetch();
            p.setLoopCount(n);
            p.start();
            // player is set only after start succeeds; on failure it stays null, since stop
            // cleared it above.
            player = p;
        } catch (Exception e) {
            // MediaException, IOException or a RuntimeException (e.g. no audio device): the game
            // goes on without this sound.
            if (p != null) {
                release(p);
            }
        }
    }

    // Pausing the MIDlet ends the sound; on resume the game plays the tune it wants again.
    public static synchronized void pause() {
        stop();
    }

    public static synchronized void stop() {
        if (player != null) {
            release(player);
            player = null;
        }
    }

    /**
     * Called only from synchronized methods, so it runs under the class lock.
     */
    private static void release(Player p) {
        // A player that already ended may be closed, and then stop throws.
        try {
            p.stop();
        } catch (Exception ignored) {}
        try {
            p.close();
        } catch (Exception ignored) {}
    }
}
