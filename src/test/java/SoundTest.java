/*
 * Checks the music, sound and vibration settings in the shared headless MIDlet. It reads
 * MidiPlayer's private player fields from the canvas's sound object by reflection and checks the
 * Player states. The @After step returns to the title. The vibration test leaves its setting
 * flipped, so each test reads the current state instead of assuming a default.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Music, the sound and vibration settings, on the null sound card of stubs/asound.conf. */
public class SoundTest {

    @BeforeClass
    public static void boot() {
        Host.start();
    }

    @After
    public void toTitle() {
        Host.toTitle();
    }

    /** The looping track's player ("player"), or the last one-shot clip's ("clip"); null when none. */
    static Player player(String name) throws Exception {
        Field f = MidiPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        // The field is read from the MidiPlayer held in the canvas's sound field, and comes back
        // null when no player is held.
        return (Player) f.get(Host.get("sound"));
    }

    static Player track() throws Exception {
        return player("player");
    }

    static boolean playing(int track) throws Exception {
        Player player = track();
        // Both conditions must hold, so a started player belonging to another track does not
        // count.
        return player != null && player.getState() == Player.STARTED && ((MidiPlayer) Host.get("sound")).currentTrack == track;
    }

    static void menuEntry(int entry) {
        Host.press(Host.SOFT_LEFT);
        Host.waitFor("the menu", () -> Host.num("screenId") == 60);
        // DOWN steps mainMenuIndex until it reaches the entry, then fire picks that entry.
        while (Host.num("mainMenuIndex") != entry) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
    }

    @Test
    public void soundOffAndOnFromTheTitleAndTheMenuStopAndStartTheTrack() throws Exception {
        // Entry 2 toggles soundOff. The assertion expects the toggle to switch sound off, which
        // holds only if sound starts on.
        Host.choose(2);
        assertTrue(Host.flag("soundOff"));
        Host.newGame();
        Host.waitPrompt();
        assertNull("no track with sound off", track());
        // Menu entry 0 switches sound back on, and the menu stays on that entry. Each later fire
        // flips it again: off with no track, then on with track 0.
        menuEntry(0);
        Host.waitFor("track 0", () -> playing(0));
        Host.press(Host.FIRE);
        assertTrue(Host.flag("soundOff"));
        assertNull(track());
        Host.press(Host.FIRE);
        Host.waitFor("track 0 again", () -> playing(0));
    }

    @Test
    public void scriptTracksStartAndStopAndHidingTheCanvasPausesThem() throws Exception {
        Host.newGame();
        Host.waitPrompt();
        assertTrue("%B(8) plays track 0", playing(0));
        String line = Host.line();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Making another Displayable current hides the canvas. The track's player is released
        // while hidden and restarts once the canvas is current again.
        display.setCurrent(new Form("away"));
        Host.waitFor("the track stopped while hidden", () -> track() == null);
        display.setCurrent(Host.canvas());
        Host.waitFor("the track resumed", () -> playing(0));
        Host.press(Host.FIRE);
        // A scriptPos below half the line's length shows the same line is being drawn again from
        // its start.
        Host.waitFor("the line drawn again from its start", () -> line.equals(Host.line()) && Host.num("scriptPos") < line.length() / 2, 3000);
        Host.toCrossExamination();
        assertTrue("%B(24) plays track 1", playing(1));
        Player gavel = player("clip");
        assertNotNull("the gavel's clip", gavel);
        Host.winTheCrossExamination();
        Player objection = player("clip");
        // clip holds the last one-shot player. The objection must be a new Player object, not the
        // gavel's.
        assertTrue("the objection's clip", objection != null && objection != gavel);
        Host.fireUntilTalk(110);
        Host.waitPrompt();
        assertNull("%k stops the track", track());
    }

    @Test
    public void vibrationFlipsItsEntryAndASaveKeepsIt() throws Exception {
        // The starting value is whatever earlier tests left, so the test checks for a flip rather
        // than a fixed value.
        boolean off = Host.flag("vibrationOff");
        Host.choose(3);
        assertEquals(!off, Host.flag("vibrationOff"));
        Host.newGame();
        Host.waitPrompt();
        menuEntry(2);
        Host.waitFor("the save question", () -> Host.num("screenId") == 2);
        Host.press(Host.FIRE);
        Host.waitFor("saved", () -> Host.num("screenId") == 100);
        Host.press(Host.FIRE);
        Host.waitFor("the menu", () -> Host.num("screenId") == 60);
        // After the save confirmation the menu shows again. UP and fire flip vibration back, so
        // only the save holds the flipped value, and Continue brings that value back.
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertEquals(off, Host.flag("vibrationOff"));
        Host.toTitle();
        Host.choose(1);
        Host.waitFor("the saved game", () -> GameCanvas.state == 2);
        assertEquals("the saved setting", !off, Host.flag("vibrationOff"));
    }
}
