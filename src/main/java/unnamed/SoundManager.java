/*
 * A lazily created singleton that preloads WAV sound players. load builds a realized and
 * prefetched player from a class resource. It then appends the player, an empty player array and
 * the caller's number to three vectors that share the same index.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager {
    private Vector playerBuffers = new Vector();
    private Vector players  = new Vector();
    private Vector playerIds = new Vector();
    private volatile int currentIndex = -1;
    private volatile int state = 0;
    
    private static SoundManager instance;

    private SoundManager() {
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }

        return instance;
    }
    
    // Loads a WAV player and returns its index in the players list.
    public final Integer load(final String soundFile, final int nr) throws IOException, MediaException {
    	// A path without a leading slash resolves against this class's package.
    	Player wavPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(soundFile), "audio/x-wav");
    	
    	wavPlayer.realize();
        wavPlayer.prefetch();
        this.players.addElement(wavPlayer);
        
        final Player[] playerBuffers = new Player[0];
        this.playerBuffers.addElement(playerBuffers);
        final Integer playerId = new Integer(nr);
        this.playerIds.addElement(playerId);
        // Returns the player's index in players, not nr.
        return new Integer(this.players.size() - 1);
    }
}
