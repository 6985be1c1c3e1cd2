/*
 * Checks the boot and the title menu in the shared headless MIDlet. There is no @After step, so
 * each test must itself end at the title. The second test needs firstRun still true, meaning no
 * save was made before it ran.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The boot and the title menu, as MicroEmulator starts the MIDlet. */
public class TitleTest {

    @BeforeClass
    public static void boot() {
        Host.start();
    }

    @Test
    public void bootReachesTheTitleWithEverySpriteLoadedAndAResumeGoesOnWithIt() throws Exception {
        assertEquals(1, GameCanvas.state);
        // All 81 sprite slots must be filled after boot.
        for (int i = 0; i < 81; i++) {
            assertNotNull("sprite " + i, GameCanvas.sprites[i]);
        }
        assertEquals("English", ((String[]) Host.get("langText"))[0]);
        assertEquals(Host.get("subtitle"), ((String[]) Host.get("strings"))[60]);
        GameCanvas game = Host.canvas();
        // Pausing and starting through the MIDlet access must keep the same canvas object in
        // phoenix. assertSame checks identity, so a rebuilt game would fail.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame("a resume goes on with the running game", game, Host.canvas());
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void leftAndRightCycleTheSixEntriesAndContinueNeedsASave() {
        int start = Host.num("menuSelection");
        // Six RIGHT presses wrap the entry number modulo 6. From 4 they give 5, 0, 1, 2, 3, 4, and
        // the LEFT press then gives (4 + 5) % 6 = 3.
        for (int i = 1; i <= 6; i++) {
            Host.press(Host.RIGHT);
            assertEquals((start + i) % 6, Host.num("menuSelection"));
        }
        Host.press(Host.LEFT);
        assertEquals((start + 5) % 6, Host.num("menuSelection"));
        assertTrue("no save yet", Host.flag("firstRun"));
        Host.choose(1);
        // With no save, Continue does nothing. After 200 ms the game is still at state 1.
        Host.sleep(200);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void helpAndAboutScrollWithFireAndGoBackWithTheRightSoftKey() {
        // Help (4) and About (5) both open state 12. Fire scrolls one step, and the right soft key
        // returns to the title with the scroll reset to 0.
        for (int entry = 4; entry <= 5; entry++) {
            Host.choose(entry);
            Host.waitFor("the page", () -> GameCanvas.state == 12);
            Host.press(Host.FIRE);
            assertEquals(1, Host.num("creditsScroll"));
            Host.press(Host.SOFT_RIGHT);
            Host.waitFor("the title", () -> GameCanvas.state == 1);
            assertEquals(0, Host.num("creditsScroll"));
        }
    }
}
