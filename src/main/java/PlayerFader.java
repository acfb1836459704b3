/*
 * Backs the fader with an MMAPI Player. When a track is attached it reads the whole sound
 * resource, creates a player for the track's byte slice and MIME type, and readies it. The base
 * class then drives it through doPlay, setLevel and clearLevel. A failed attach leaves no player,
 * so isAvailable reports false.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The SoundFader over an MMAPI Player: plays its track's part of the
 * sound resource.
 */
final class PlayerFader extends SoundFader {

    private Player player;

    /** The level last set: a phone's VolumeControl need not report it. */
    int level;

    protected void onAttach() {
        try {
            byte[] data = AppTHQTemplate.readResource(AppTHQTemplate.SOUND_RESOURCE);
            player = Manager.createPlayer(new ByteArrayInputStream(data,
                    track.getBufferOffset(), track.getBufferSize()), track.getMimeType());
            // Realized and prefetched now, so start only has to begin playback.
            player.realize();
            player.prefetch();
            if (track.isLooping()) {
                // A loop count of -1 repeats without end.
                player.setLoopCount(-1);
            }
        } catch (Exception e) {
            onDetach();
        }
    }

    protected void onDetach() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    protected Object getPlayer() {
        return player;
    }

    protected boolean isAvailable() {
        // Only a started player counts; a prefetched one does not.
        return player != null && player.getState() == Player.STARTED;
    }

    protected boolean doPlay(int volume) {
        // The volume is set before start, so playback opens at that level.
        applyVolume(volume);
        try {
            player.start();
            return true;
        } catch (MediaException e) {
            return false;
        }
    }

    protected void setLevel(int level) {
        this.level = level;
        if (player != null) {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        }
    }

    protected void clearLevel() {
        try {
            // Stopping leaves the player prefetched, ready to start again; the tests expect that
            // state.
            player.stop();
        } catch (MediaException e) {
            // audio errors are ignored
        }
    }
}
