import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the suite in MicroEmulator's headless host, in this JVM, and plays it as a player does:
 * keys go through the host's display, and what the engine shows is read from its fields.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_1 = 49, KEY_3 = 51;

    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            Thread host = new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "phoenix" }));
            host.setDaemon(true);
            host.start();
        }
        waitFor("the title menu", () -> GameCanvas.state == 1);
    }

    static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas());
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static GameCanvas canvas() throws Exception {
        Field f = phoenix.class.getDeclaredField("canvas");
        f.setAccessible(true);
        return (GameCanvas) f.get(null);
    }

    /** Presses and holds a key for a few frames, then lets go. */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        sleep(120);
        display.keyReleased(key);
        sleep(60);
    }

    static void waitFor(String what, Callable<Boolean> done) {
        waitFor(what, done, 20000);
    }

    static void waitFor(String what, Callable<Boolean> done, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("never saw " + what + " (state " + GameCanvas.state + ", screen " + num("screenId") + ", talk "
                            + num("pendingTarget") + ", line " + line() + ")");
                }
                sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(what, e);
        }
    }

    /** The script line the reader stands on. */
    static String line() {
        String[] lines = (String[]) get("messageLines");
        int index = num("scriptIndex");
        return lines == null || index < 0 || index >= lines.length ? null : lines[index];
    }

    /** Waits until a prompt waits for fire: the text line is done, or a statement, a page or a confirmation shows. */
    static void waitPrompt() {
        waitFor("a prompt", () -> {
            int screen = num("screenId");
            return screen == 50 || screen == 30 || screen == 90 || screen == 100;
        });
    }

    /** Reads on with fire until talk is the one the reader stands in. */
    static void fireUntilTalk(int talk) {
        fireUntil("talk " + talk, () -> num("pendingTarget") == talk && GameCanvas.state == 2);
    }

    /** Waits for the prompt that ends the line starting with text. */
    static void fireUntilLine(String text) {
        fireUntil("the line " + text, () -> {
            String now = line();
            return now != null && now.startsWith("\t" + text);
        });
        waitPrompt();
    }

    /** Reads on with fire until done holds. */
    static void fireUntil(String what, Callable<Boolean> done) {
        waitFor(what, () -> {
            if (done.call()) {
                return true;
            }
            press(FIRE);
            return false;
        }, 60000);
    }

    /** Picks a title menu entry: 0 New game, 1 Continue, 2 sound, 3 vibration, 4 Help, 5 About. */
    static void choose(int entry) {
        while (num("menuSelection") != entry) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** From the title: New game, the intro skipped with the right soft key, on to talk 10. */
    static void newGame() {
        choose(0);
        waitFor("the intro", () -> num("screenId") == 190);
        press(SOFT_RIGHT);
        waitFor("talk 10", () -> num("pendingTarget") == 10 && flag("pastIntro"));
    }

    /** Plays from the title, or from the first talk, to the first statement of the cross-examination, talk 60. */
    static void toCrossExamination() {
        if (GameCanvas.state == 1) {
            newGame();
        }
        fireUntilTalk(20);
        fireUntilLine("What will you do?");
        press(FIRE);
        waitFor("the choices", () -> num("screenId") == 20);
        press(FIRE);
        fireUntilTalk(60);
        waitFor("the statement", () -> num("screenId") == 30);
    }

    /** Back to the title from wherever the game stands, through the in-game menu: Load, Yes. */
    static void toTitle() {
        waitFor("the title", () -> {
            int screen = num("screenId");
            if (GameCanvas.state == 1) {
                return true;
            } else if (GameCanvas.state != 2 || screen == 2 || screen == 100 || screen == 3 && num("confirmIndex") == 0) {
                press(FIRE);
            } else if (screen == 40 || screen == 80) {
                press(SOFT_RIGHT);
            } else if (screen == 50 || screen == 30 || screen == 70) {
                press(SOFT_LEFT);
            } else if (screen == 60 && num("mainMenuIndex") == 3) {
                press(FIRE);
            } else if (screen == 60 || screen == 3) {
                press(DOWN);
            }
            return false;
        }, 60000);
    }

    /** 3 at a statement, then fire: presents the item the court record opens on. */
    static void present() {
        press(KEY_3);
        waitFor("the court record", () -> num("screenId") == 40);
        press(FIRE);
    }

    /** From the first statement: fire on to the second, present the photo there, on to talk 100. */
    static void winTheCrossExamination() {
        press(FIRE);
        waitFor("the second statement", () -> num("pendingTarget") == 70 && num("screenId") == 30);
        present();
        waitFor("talk 100", () -> num("pendingTarget") == 100);
    }

    static int records(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The back buffer's pixels in a rectangle, 0xRRGGBB. */
    static int[] pixels(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        ((Image) get("backBuffer")).getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
