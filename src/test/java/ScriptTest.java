/*
 * Plays the case in one headless MIDlet shared by every test class in the JVM. Each test presses
 * keys through Host, reads engine fields by reflection and checks them: pendingTarget holds the
 * talk number, screenId the shown screen, marksLeft the marks and flagTable the owned items. Each
 * test starts at the title menu and may leave the game anywhere, because the @After step plays
 * back to the title before the next test. The tests therefore depend on that reset, and on the
 * case's talk numbers and line texts.
 */
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The case in /txt, played through the script reader with the keys a player presses. */
public class ScriptTest {

    @BeforeClass
    public static void boot() {
        // Host.start launches the headless host only on its first call in the JVM. Later calls,
        // and later classes, reuse the running MIDlet and just wait for title state 1.
        Host.start();
    }

    @After
    public void toTitle() {
        // Goes through the in-game menu's Load and Yes, so it must be able to reach the title from
        // any screen a test leaves open. A test that already ended at the title passes straight
        // through.
        Host.toTitle();
    }

    @Test
    public void aNewGamePlaysTheIntroThenTheFirstCourtroomLine() {
        // Unlike Host.newGame, the intro (screen 190, talk 1250) is not skipped here. That is why
        // the wait for talk 10 is raised to 60 seconds.
        Host.choose(0);
        Host.waitFor("the intro", () -> Host.num("screenId") == 190);
        assertEquals(1250, Host.num("pendingTarget"));
        Host.waitFor("talk 10", () -> Host.num("pendingTarget") == 10, 60000);
        Host.waitPrompt();
        // Script lines start with a tab and hold format codes such as %S and %p. Host.line returns
        // messageLines[scriptIndex], or null when the index is out of range.
        assertEquals("\tCourt is now in session.%S Is the defense ready?%p", Host.line());
        assertTrue(Host.flag("pastIntro"));
    }

    @Test
    public void fireShowsTheRestOfALineAtOnce() {
        Host.newGame();
        Host.waitFor("a long line", () -> {
            String line = Host.line();
            if (line != null && line.startsWith("\tThen the court")) {
                return true;
            }
            // Fire is pressed only on screen 50, when a line is done. The loop therefore steps
            // line by line and never cuts a line short before the long one is current.
            if (Host.num("screenId") == 50) {
                Host.press(Host.FIRE);
            }
            return false;
        });
        // This fire lands while the long line is still being drawn. Screen 50 must then appear
        // within 800 ms, which shows fire shows the rest of the line at once.
        Host.press(Host.FIRE);
        Host.waitFor("the whole line", () -> Host.num("screenId") == 50, 800);
    }

    @Test
    public void aChoiceJumpsToTheTalkItNames() {
        Host.newGame();
        Host.fireUntilTalk(20);
        Host.fireUntilLine("What will you do?");
        Host.press(Host.FIRE);
        Host.waitFor("the choices", () -> Host.num("screenId") == 20);
        Host.press(Host.DOWN);
        // Checked before fire confirms: moving the highlight down already puts the second choice's
        // talk, 40, in pendingTarget.
        assertEquals(40, Host.num("pendingTarget"));
        Host.press(Host.FIRE);
        Host.fireUntilLine("Let me check the court record first.");
        assertEquals(40, Host.num("pendingTarget"));
    }

    @Test
    public void theCourtRecordOpensOnAnOwnedItemAndBrowsesItsTabs() {
        Host.newGame();
        Host.waitPrompt();
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor("the court record", () -> Host.num("screenId") == 80);
        assertEquals(5, Host.num("viewedItem"));
        // The record opens on item 5, and flagTable[5] is 1 for it.
        assertEquals(1, ((byte[]) Host.get("flagTable"))[5]);
        // When menuFocus is false, UP is pressed first so that LEFT and RIGHT switch tabs. DOWN
        // later moves into the items, where RIGHT stays on 0 because no other profile is owned.
        if (!Host.flag("menuFocus")) {
            Host.press(Host.UP);
        }
        Host.press(Host.LEFT);
        assertEquals("profiles", 0, Host.num("viewedItem"));
        Host.press(Host.DOWN);
        Host.press(Host.RIGHT);
        assertEquals("the only owned profile", 0, Host.num("viewedItem"));
        Host.press(Host.UP);
        Host.press(Host.RIGHT);
        assertEquals("evidence", 5, Host.num("viewedItem"));
        Host.press(Host.SOFT_RIGHT);
        Host.waitPrompt();
        // The same first line is still current after the record closes, so opening it did not move
        // the script on.
        assertEquals("\tCourt is now in session.%S Is the defense ready?%p", Host.line());
    }

    @Test
    public void pressingAStatementPlaysItsPressTalk() {
        Host.toCrossExamination();
        // Key 1 presses the statement. Its talk, 80, plays and then leads back to talk 60.
        Host.press(Host.KEY_1);
        Host.waitFor("the press talk", () -> Host.num("pendingTarget") == 80);
        Host.fireUntilLine("All evening? Who saw you there?");
        Host.fireUntilTalk(60);
    }

    @Test
    public void presentingTheRightItemGoesOnToItsTalk() {
        Host.toCrossExamination();
        Host.press(Host.RIGHT);
        Host.waitFor("the second statement", () -> Host.num("pendingTarget") == 70 && Host.num("screenId") == 30);
        Host.present();
        Host.waitFor("talk 100", () -> Host.num("pendingTarget") == 100);
        // Presenting at the second statement (talk 70) is right, so no mark is taken and all 5
        // remain.
        assertEquals(5, Host.num("marksLeft"));
    }

    @Test
    public void aWrongItemPlaysTheWrongAnswerTalkAndCostsAMark() {
        Host.toCrossExamination();
        // The same item at the first statement is wrong. Talk 9999 plays, marksLeft drops from 5
        // to 4, and the examination starts again at talk 60.
        Host.present();
        Host.waitFor("the wrong answer", () -> Host.num("pendingTarget") == 9999);
        Host.fireUntilLine("That has nothing to do with it!");
        assertEquals(4, Host.num("marksLeft"));
        Host.fireUntilTalk(60);
    }

    @Test
    public void losingTheLastMarkEndsTheGameAtTheTitle() {
        Host.toCrossExamination();
        // Five wrong presentations take the marks from 5 down to 0, and marks is the count
        // expected after each one. After every presentation but the last, fire leads back to talk
        // 60. The last one leads to talk 19999.
        for (int marks = 4; marks >= 0; marks--) {
            Host.waitFor("the statement", () -> Host.num("pendingTarget") == 60 && Host.num("screenId") == 30, 60000);
            Host.present();
            // Copied into an effectively final local so the lambda can read it.
            int left = marks;
            Host.waitFor("a mark lost", () -> Host.num("marksLeft") == left);
            if (left > 0) {
                Host.fireUntilTalk(60);
            }
        }
        Host.fireUntilLine("The defense has run out of chances.");
        assertEquals(19999, Host.num("pendingTarget"));
        Host.press(Host.FIRE);
        Host.waitFor("the title", () -> GameCanvas.state == 1);
    }

    @Test
    public void theCaseCanBeWonAndItsCreditsReturnToTheTitle() {
        Host.toCrossExamination();
        Host.winTheCrossExamination();
        Host.fireUntilTalk(110);
        // Talk 110 sets flagTable[6] to 1, which makes the receipt an owned item.
        assertEquals("the receipt", 1, ((byte[]) Host.get("flagTable"))[6]);
        Host.fireUntilLine("This piece of evidence!");
        Host.press(Host.FIRE);
        Host.waitFor("the court record", () -> Host.num("screenId") == 40);
        Host.press(Host.RIGHT);
        // One RIGHT from item 5 lands on 6, the receipt. Presenting it leads to talk 120.
        assertEquals(6, Host.num("cursor"));
        Host.press(Host.FIRE);
        Host.waitFor("talk 120", () -> Host.num("pendingTarget") == 120);
        // The credits show as state 3 or 8. Fire then keeps reading until the title, state 1.
        Host.fireUntil("the credits", () -> GameCanvas.state == 3 || GameCanvas.state == 8);
        Host.fireUntil("the title", () -> GameCanvas.state == 1);
    }

    @Test
    public void aSaveIsRestoredByContinueAfterLoadReturnsToTheTitle() throws Exception {
        Host.toCrossExamination();
        Host.present();
        Host.waitFor("the wrong answer", () -> Host.num("pendingTarget") == 9999);
        // The wrong answer leaves 4 marks, so the save differs from a fresh game and the restored
        // count proves the load.
        Host.fireUntilTalk(60);
        Host.waitFor("the statement", () -> Host.num("screenId") == 30);
        Host.press(Host.SOFT_LEFT);
        Host.waitFor("the menu", () -> Host.num("screenId") == 60);
        // Two DOWNs reach the menu entry that asks the save question (screen 2). Fire answers it,
        // and screen 100 confirms the save.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitFor("the save question", () -> Host.num("screenId") == 2);
        Host.press(Host.FIRE);
        Host.waitFor("saved", () -> Host.num("screenId") == 100);
        // Host.records opens store SR, creating it when absent, and counts its records.
        assertEquals(1, Host.records("SR"));
        Host.press(Host.FIRE);
        Host.toTitle();
        // firstRun being false lets Continue (entry 1) load the save. TitleTest shows Continue
        // stays on the title while firstRun is true.
        assertFalse(Host.flag("firstRun"));
        Host.choose(1);
        Host.waitFor("the saved talk", () -> GameCanvas.state == 2);
        assertEquals(60, Host.num("pendingTarget"));
        assertEquals(4, Host.num("marksLeft"));
        assertEquals(1, ((byte[]) Host.get("flagTable"))[5]);
        Host.waitFor("the statement", () -> Host.num("screenId") == 30);
        // The restored game shows talk 60's first statement, with the saved marks and the saved
        // item.
        assertEquals("\t%c(3)I was at the shop all evening.%l", Host.line());
    }

    @Test
    public void aFlashClearsTheTextBoxAndTheTalkGoesOnFromItsStart() {
        Host.toCrossExamination();
        Host.winTheCrossExamination();
        Host.fireUntilLine("I... I must have been wrong!");
        // end is where " He drops a paper." ends when drawn from x 4, plus 2 pixels. For example,
        // a width of 100 gives 106, so any lit pixel at x 107 or beyond fails.
        int end = 4 + GameCanvas.font.stringWidth(" He drops a paper.") + 2;
        // bottom stops one font height plus 2 pixels above y 208, so the scan covers rows from 111
        // up to that point.
        int bottom = 208 - GameCanvas.font.getHeight() - 2;
        // Host.pixels masks off alpha, so a pixel of 0 is pure black and counts as empty.
        int[] box = Host.pixels(1, 111, 174, bottom - 111);
        int lit = 0;
        for (int i = 0; i < box.length; i++) {
            if (box[i] != 0) {
                lit++;
                assertTrue("old text left at x " + (1 + i % 174), 1 + i % 174 <= end);
            }
        }
        // Without this check, an empty box would pass as having no old text.
        assertTrue("the new text", lit > 0);
    }
}
