/*
 * Plays one looping MIDI track at a time from class resources. register hands out ids mapped to
 * resource paths. play closes any other player, then builds and starts one for the given id,
 * applying the last level passed to setVolume. All state is static and shared by every caller.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    
    private static final Hashtable soundTable = new Hashtable();
    private static final Object lock = new Object();
    private static Integer currentId = null;
    private static Player currentPlayer = null;
    private static int volume = -1;
    private static int nextId = 0;

    /**
     * Ids count up from 0 with each call, so registering the same path twice yields two ids.
     */
    public static Integer register(String resourcePath) {
        Integer id = new Integer(nextId++);
        soundTable.put(id, resourcePath);
        return id;
    }

    public static void play(Integer soundId) {
        if (soundId == null) return;
        try {
            // same id as the current one: stop and start again
            if (currentId == soundId) {
                currentPlayer = realizePlayer(currentPlayer, soundId);
                currentPlayer.stop();
                if (currentPlayer.getState() != Player.STARTED) {
                    currentPlayer.start();
                }
                return;
            }
            // else close the old player
            if (currentPlayer != null) {
                currentPlayer.close();
                currentPlayer = null;
                currentId = null;
            }
            // realize+prefetch
            currentPlayer = realizePlayer(currentPlayer, soundId);
            currentPlayer.prefetch();
            // A loop count of -1 repeats the track until it is stopped.
            currentPlayer.setLoopCount(-1);

            // stop, apply the stored volume, then start
            currentPlayer.stop();
            if (volume != -1) {
                setVolume(volume);
            }
            currentPlayer.start();
            currentId = soundId;
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public static void stop() {
        // Clearing currentId means a later play, even of the same id, closes this player and
        // creates a new one.
        if (currentId == null) return;
        try {
            currentPlayer.stop();
            currentId = null;
        } catch (Exception err) {
        }
    }

    public static void setVolume(int vol) {
        // The level is kept even when there is no player, so the next play applies it.
        volume = vol;
        if (currentPlayer == null) return;
        VolumeControl volControl = currentPlayer == null ? null : (VolumeControl) currentPlayer.getControl("VolumeControl");
        if (volControl != null) {
            volControl.setLevel(vol);
        }
    }

    public static Integer getPlayingId() {
        // Reports an id only while the player is STARTED; getCurrentId does not check the player
        // state.
        return currentPlayer != null && currentPlayer.getState() == Player.STARTED
            ? currentId
            : null;
    }

    public static Integer getCurrentId() {
        return currentPlayer != null ? currentId : null;
    }

    public static void unregister(Integer soundId) {
        if (soundId == null) return;
        // The current player is left as it is.
        soundTable.remove(soundId);
    }

    private static Player realizePlayer(Player p, Integer soundId) throws IOException, MediaException {
        // The player is reused unless it is missing or closed; otherwise a new one is created and
        // realized from the registered path.
        if (p == null || p.getState() == Player.CLOSED) {
            // no player yet or the previous one was closed
            String resource = (String)soundTable.get(soundId);
            // Relative names resolve against the java.lang package of lock's class, so paths are
            // expected to start with a slash.
            InputStream stream = lock.getClass().getResourceAsStream(resource);
            p = Manager.createPlayer(stream, "audio/midi");
            p.realize();
        }
        return p;
    }
}
