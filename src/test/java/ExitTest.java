import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** Exit from the title: the farewell screen, then the MIDlet is destroyed. */
public class ExitTest {

    @Test
    public void theRightSoftKeyShowsTheFarewellThenDestroysTheMidlet() throws Exception {
        Host.start();
        Object game = MIDletBridge.getCurrentMIDlet();
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("the farewell", () -> GameCanvas.state == 11);
        Host.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != game, 15000);
        assertEquals(11, GameCanvas.state);
    }
}
