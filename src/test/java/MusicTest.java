/*
 * Checks, on the started engine, that the music loads as MIDI and fades in, stops when the screen
 * is hidden and plays on when it is shown, and fades out on stopFade. It also checks that the
 * music obeys the sound setting and follows channel volume changes. Each test starts once the
 * clock has passed the fade-in, and tests that change the music or the settings put them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6, 7 and 8: the music the started engine plays, and the fader's rules. */
public class MusicTest {

    private static final PlayerFader music() {
        return (PlayerFader) AppTHQTemplate.music;
    }

    private static int state(SoundFader fader) {
        return ((Player) fader.getPlayer()).getState();
    }

    private static void hideAndShow() {
        Phone.show(new Form("Other"));
        Phone.show(AppTHQTemplate.screen);
    }

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void fadedIn() {
        // This is clock time, which stands still while hidden, so it waits for shown time past the
        // fade plus a margin.
        while (AppTHQTemplate.currentTime() < AppTHQTemplate.FADE_TIME + 500) {
            Phone.pause(50);
        }
    }

    @Test
    public void theMusicStartsAndFadesIn() {
        assertEquals("audio/midi", ((Player) music().getPlayer()).getContentType());
        // startLevel is taken at startup, so it shows the fade had begun but not yet reached full
        // volume.
        assertTrue(Phone.startLevel >= 1 && Phone.startLevel < 10);
        assertEquals(Player.STARTED, state(music()));
        assertEquals(100, music().level);
    }

    @Test
    public void hiddenTheMusicStopsAndShownItPlaysOn() {
        Phone.show(new Form("Other"));
        assertEquals(Player.PREFETCHED, state(music()));
        Phone.show(AppTHQTemplate.screen);
        assertEquals(Player.STARTED, state(music()));
        assertEquals(100, music().level);
    }

    @Test
    public void fadingOutTurnsTheMusicOff() {
        assertEquals(4000, music().getLength());
        // Halfway through a 1000 ms fade-out the level should lie near the middle; 1200 ms on, the
        // fade is over and the track is cleared.
        music().stopFade(1000);
        Phone.pause(500);
        assertTrue(music().level > 20 && music().level < 80);
        Phone.pause(700);
        assertEquals(Player.PREFETCHED, state(music()));
        assertFalse(music().isPlaying());
        assertEquals(0, music().getLength());
        // Restores full music for the later tests.
        music().beginFade(0, 100);
    }

    @Test
    public void onlyALoopingTrackThatPlaysIsKeptAlive() {
        PlayerFader off = new PlayerFader();
        // The two tracks differ only in the fifth argument; this one is only prepared and resumed,
        // never faded in, and it stays prefetched.
        off.setTrack(new AudioInfo(0, 1, 1, 4000, true, false, 27, 0));
        off.prepare(true);
        off.resume();
        assertEquals(Player.PREFETCHED, state(off));

        PlayerFader once = new PlayerFader();
        once.setTrack(new AudioInfo(0, 1, 1, 4000, false, false, 27, 0));
        once.beginFade(0, 100);
        assertEquals(Player.STARTED, state(once));
        once.prepare(true);
        once.resume();
        assertEquals(Player.PREFETCHED, state(once));
    }

    @Test
    public void theSoundSettingGatesChannelOne() {
        AppTHQTemplate.soundEnabled = false;
        try {
            // The screen is hidden and shown so the setting is read as it comes back.
            hideAndShow();
            assertEquals(Player.PREFETCHED, state(music()));
        } finally {
            AppTHQTemplate.soundEnabled = true;
        }
        hideAndShow();
        assertEquals(Player.STARTED, state(music()));
    }

    @Test
    public void aChangedChannelVolumeIsApplied() {
        AppTHQTemplate.channelVolume[1] = 2;
        // 150 ms gives the 50 ms loop about three passes to apply it; 2 of 4 comes out as level
        // 50.
        AppTHQTemplate.channelVolumeChanged[1] = true;
        Phone.pause(150);
        assertEquals(50, music().level);
        AppTHQTemplate.channelVolume[1] = 4;
        AppTHQTemplate.channelVolumeChanged[1] = true;
        Phone.pause(150);
        assertEquals(100, music().level);
    }
}
