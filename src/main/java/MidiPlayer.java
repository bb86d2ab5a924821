/*
 * Plays a MIDI resource whose bytes are read once at construction, using the MIDP media API, and
 * tracks the piece now playing in the owner's shared currentMusic field. playLooped releases
 * whatever piece is current, stores the loop count, builds a new player from the bytes, rewinds it
 * and starts it. play rebuilds the player with the stored loop count, stopping only this piece's
 * own earlier player. Errors are swallowed throughout.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {

    private Player player;
    private AppContext owner;
    DataReader data;

    /**
     * Set only by playLooped; play reuses whatever value is stored here.
     */
    private int loops;

    protected MidiPlayer(AppContext owner, String name) {
        this.owner = owner;
        data = this.owner.openResource(name);
    }

    public final void playLooped(int times) {
        try {
            loops = times;
            // Releasing the current piece closes its player and clears currentMusic, so a new
            // piece never overlaps the old one.
            if (owner.currentMusic != null) {
                owner.currentMusic.release();
            }
            player = Manager.createPlayer(new ByteArrayInputStream(data.data, 0, data.length), "audio/midi");
            try {
                // Each setup step has its own catch so one failing step does not skip the rest or
                // the start.
                player.realize();
            } catch (Exception e) {}
            try {
                player.setLoopCount(loops);
            } catch (Exception e) {}
            try {
                player.prefetch();
            } catch (Exception e) {}
            try {
                player.setMediaTime(0L);
            } catch (Exception e) {}

            player.start();
            // Recorded only after start returns without throwing.
            owner.currentMusic = this;
        } catch (Exception e) {
        }
    }

    /**
     * Builds a fresh player from the stored bytes without releasing the current piece.
     * This piece's own previous player is stopped first.
     */
    public final void play() {
        try {
            if (player != null) {
                stop();
            }
            player = Manager.createPlayer(new ByteArrayInputStream(data.data, 0, data.length), "audio/midi");
            try {
                player.realize();
            } catch (Exception e) {}
            try {
                player.setLoopCount(loops);
            } catch (Exception e) {}
            try {
                player.prefetch();
            } catch (Exception e) {}

            player.start();
            owner.currentMusic = this;
        } catch (Exception e) {
        }
    }

    public final void stop() {
        try {
            // Requires a non-null player; play checks this before calling.
            player.stop();
            player.close();
            player = null;
        } catch (MediaException e) {
        }
    }

    public final void release() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
            // Cleared whether or not this piece was the current one.
            owner.currentMusic = null;
            player = null;
        } catch (MediaException e) {
        }
    }
}
