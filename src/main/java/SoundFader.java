/**
 * Wraps a sound track, managing fade-in/fade-out and playback state.
 * Each fader holds one track (or null) and transitions through:
 * OFF → FADING_IN → PLAYING → FADING_OUT → OFF
 * 
 * <p>Exceptions from starting playback and clearing the level are caught
 * and ignored.
 */
abstract class SoundFader {

    /**
     * The state moves to KEEPALIVE when prepare is called on a looping track with nonzero channels
     * that is fading in or playing. In that state, volume updates are suspended until resume
     * restarts the track at targetVolume.
     */
    private static final int STATE_OFF = 0;
    private static final int STATE_FADING_IN = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_FADING_OUT = 3;
    private static final int STATE_KEEPALIVE = 4;

    protected AudioInfo track;

    private int state;
    /**
     * The last volume passed to applyVolume or set by beginFade. fadeStartVolume, fadeStartTime
     * and fadeDuration drive the linear ramp in update.
     */
    private int volume;
    private int fadeStartVolume;
    private int fadeStartTime;
    private int fadeDuration;
    private int targetVolume;

    // ── Track management ─────────────────────────────────────────────

    public final void setTrack(AudioInfo nextTrack) {
        // The old player is detached only when a non-null track replaces it. onAttach runs every
        // time, even when the track is null.
        if (nextTrack != null) {
            onDetach();
        }
        track = nextTrack;
        onAttach();
    }

    public final void prepare(boolean b) {
        if (track == null) return;
        int newState = STATE_OFF;
        if (track.getChannels() != 0
                && track.isLooping()
                && state != STATE_FADING_OUT
                && state != STATE_OFF) {
            newState = STATE_KEEPALIVE;
        }
        // Runs with the old state. From a playing state this drops the volume to 0 through
        // clearLevel, and then the chosen state (OFF or KEEPALIVE) overwrites whatever stopFade
        // set.
        stopFade(0);
        state = newState;
    }

    public final void resume() {
        if (state != STATE_KEEPALIVE || track == null) return;
        int ch = track.getChannels();
        // Tracks whose channels value is 1 restart only when sound is enabled; any other value
        // restarts unconditionally, with no fade.
        if (ch != 1 || AppTHQTemplate.isSoundEnabled()) {
            beginFade(0, targetVolume);
        }
    }

    public final void fadeTo(int fadeTime, int newVolume) {
        // No change is needed. The state becomes OFF for a target of 0 and PLAYING otherwise, even
        // if a fade was running.
        if (volume == newVolume) {
            targetVolume = newVolume;
            state = (targetVolume == 0) ? STATE_OFF : STATE_PLAYING;
            return;
        }
        // While kept alive, only the target is stored, and resume later uses it.
        if (state == STATE_KEEPALIVE) {
            targetVolume = newVolume;
            return;
        }
        if (fadeTime != 0) {
            // Downward fades also use FADING_IN; update switches to PLAYING once the target is
            // reached, even when the target is 0.
            state = STATE_FADING_IN;
            fadeStartVolume = volume;
            targetVolume = newVolume;
            fadeStartTime = AppTHQTemplate.currentTime();
            fadeDuration = fadeTime;
            return;
        }
        state = STATE_PLAYING;
        applyVolume(newVolume);
        targetVolume = newVolume;
    }

    public final boolean beginFade(int fadeTime, int newVolume) {
        targetVolume = newVolume;

        // Without a player, setTrack on the same track runs onAttach again, and also onDetach when
        // track is non-null.
        if (getPlayer() == null) {
            setTrack(track);
        }

        if (fadeTime != 0) {
            state = STATE_FADING_IN;
            fadeStartVolume = 0;
            volume = 0;
        } else {
            state = STATE_PLAYING;
            volume = newVolume;
        }

        // A timed fade starts playback at volume 0; otherwise it starts at the target. Any
        // exception from doPlay gives false.
        boolean success = safeApply(volume);

        fadeStartTime = AppTHQTemplate.currentTime();
        fadeDuration = fadeTime;
        return success;
    }

    /**
     * Wraps {@link #doPlay(int)} in a try/catch; any audio failure
     * is ignored and reported as {@code false}.
     */
    private boolean safeApply(int vol) {
        try {
            return doPlay(vol);
        } catch (Exception e) {
            return false;
        }
    }

    private void resetVolume() {
        try {
            volume = 0;
            clearLevel();
        } catch (Exception e) {
            // audio errors are ignored
        }
    }

    public final boolean isActive(boolean b) {
        if (track == null) return false;
        if (state == STATE_KEEPALIVE) return true;
        // Any non-OFF looping track counts as active. A one-shot track counts only while it has a
        // player and isAvailable is true.
        if (state != STATE_OFF && track.isLooping()) return true;
        if (getPlayer() != null && isAvailable()) return true;
        return false;
    }

    public final void stopFade(int fadeTime) {
        if (state == STATE_OFF) return;
        if (state == STATE_KEEPALIVE) {
            state = STATE_OFF;
            return;
        }
        if (fadeTime != 0) {
            state = STATE_FADING_OUT;
            fadeStartVolume = volume;
            fadeStartTime = AppTHQTemplate.currentTime();
            fadeDuration = fadeTime;
            targetVolume = 0;
            return;
        }
        state = STATE_OFF;
        resetVolume();
    }

    public final int getLength() {
        if (state == STATE_OFF) return 0;
        if (state == STATE_FADING_OUT) {
            int elapsed = AppTHQTemplate.currentTime() - fadeStartTime;
            // During a fade-out the length reads as 0 once over half the fade has passed. With
            // fadeDuration 1000, an elapsed time of 600 is past 500, so 0 is returned.
            if (elapsed > (fadeDuration >> 1)) return 0;
        }
        return track.getLength();
    }

    public final AudioInfo getTrack() {
        return track;
    }

    public final int getTargetVolume() {
        return targetVolume;
    }

    // ── Per-frame update ─────────────────────────────────────────────

    protected final void applyVolume(int vol) {
        volume = vol;
        int channelFactor = AppTHQTemplate.getChannelVolume(track.getChannels());
        // For vol 80 and channel factor 3 the raw value is 60. A vol of 0 gives a raw value of 0,
        // which is clamped to 1, so setLevel never gets 0.
        int raw = (vol * channelFactor) / 4;
        int gain = AppTHQTemplate.clamp(raw, 1, 100);
        setLevel(gain);
    }

    public final void update() {
        // Needs a non-null track; update dereferences it before any state check.
        if (AppTHQTemplate.hasChannelVolumeChanged(track.getChannels())) {
            applyVolume(volume);
        }

        if (state != STATE_KEEPALIVE) {
            if (volume != targetVolume) {
                if (fadeDuration == 0) {
                    applyVolume(targetVolume);
                } else {
                    // The ramp is linear and clamped at fadeDuration. From 0 to 100 over 1000 ms
                    // with 250 ms elapsed the result is 25, and any elapsed time past 1000 gives
                    // exactly 100.
                    int elapsed = AppTHQTemplate.currentTime() - fadeStartTime;
                    int progress = AppTHQTemplate.min(elapsed, fadeDuration);
                    int interp = fadeStartVolume
                            + (targetVolume - fadeStartVolume) * progress / fadeDuration;
                    applyVolume(interp);
                }
            }
        }

        // Fade-in complete
        if (state == STATE_FADING_IN && volume == targetVolume) {
            state = STATE_PLAYING;
        }

        // Fade-out complete
        if (state == STATE_FADING_OUT && targetVolume == 0 && volume == 0) {
            state = STATE_OFF;
            resetVolume();
        }
    }

    // ── Query ────────────────────────────────────────────────────────

    final boolean isPlaying() {
        if (state == STATE_OFF || state == STATE_KEEPALIVE
                || state == STATE_FADING_OUT) return false;
        // Outside OFF, KEEPALIVE and FADING_OUT, the result is the inverse of the subclass's
        // isAvailable.
        return !isAvailable();
    }

    // ── Player lifecycle (overridden by subclass) ────────────────────

    protected abstract void onAttach();
    protected abstract void onDetach();
    protected abstract boolean isAvailable();
    protected abstract Object getPlayer();

    /** May throw — called through {@link #safeApply}. */
    protected abstract boolean doPlay(int volume);

    /**
     * Receives a level already clamped to the range 1 to 100 by applyVolume.
     */
    protected abstract void setLevel(int level);
    protected abstract void clearLevel();
}
