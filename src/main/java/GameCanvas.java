/*
 * Runs a script-driven text game on a full-screen MIDP canvas. A thread repaints in a loop, and
 * paint draws into the back buffer by the numeric state: logo, loading, language text, title menu,
 * script playback, credits pages, splash and exit. Loading reads a string table, an image bundle
 * cut into 81 sprites, and eight script records. Playback finds the block for pendingTarget and
 * hands it to the handler chosen by screenId: typewriter dialogue, choice list, item browser,
 * menus or short animations. keyPressed stores one key bit in keyBits, which it and the draw
 * methods both test and clear. Settings and progress are saved to a record store as a fixed
 * sequence of ints.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Owning MIDlet; used for Display vibration calls and for exitApp when the run loop ends.
     */
    private static phoenix app;
    
    // Backbuffer for double buffering
    Image backBuffer;
    
    /**
     * Screen size in pixels, used by every layout formula; the scene band covers y 0..109 and the
     * text box the rest of the height.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Run loop flag; state 11 clears it, and run sets it back to true on the way out so a later
     * start loops again.
     */
    private static boolean running = true;
    /**
     * UI strings for the current language, 75 of them, filled by loadStrings; code reads them by
     * fixed index.
     */
    private static String[] strings;
    /**
     * The 81 images cut from the bundle by loadImage; item pictures are read at index 38 plus the
     * item number, and other draw calls use fixed indices.
     */
    static Image[] sprites;
    private static Image logoImage, titleImage;
    /**
     * Shared result slot for wrapped text; wrapText swaps in a fresh 30-slot scratch array, so
     * callers store its return value here before looping over it.
     */
    private static String[] wrappedLines;
    private static String subtitle;
    /**
     * Left and right soft-key captions that paint draws at the bottom; null hides a bar, and the
     * screen handlers set both each frame.
     */
    private String[] softKeyLabels = new String[2];
    /**
     * Language block index; loadStrings skips 75 entries per step, and the save data stores it.
     */
    private int language = 0;
    private String[] langText;
    /**
     * Name of the script data resource, chosen by language on the first loading frame; only
     * language 0 has a case.
     */
    private static String dataFileName;
    /**
     * Set to 1 by hideNotify; the next paint sees it once, restarts music and, during the opening,
     * rewinds it.
     */
    private static int hiddenFlag = 0;
    /**
     * Set after a save is loaded so the first drawDialogue call repaints the scene band once.
     */
    private static boolean redrawPending = false;
    /**
     * Set when paint resumes after hiding; drawDialogue then redraws the scene and restarts the
     * current line.
     */
    private static boolean resumed = false;
    /**
     * Stays true until a save record is found or written; while true the continue item is grey and
     * does nothing.
     */
    private boolean firstRun = true;
    /**
     * Script resource stream; updateLoading reads one record from it per frame and closes it after
     * the eighth.
     */
    private DataInputStream dataStream;
    /**
     * Batch sprite loading: loadLimit grows by loadBatch each frame and loadIndex walks up to it,
     * so 81 sprites in batches of 27 load over three frames.
     */
    private int loadedSprites = 0;
    private int loadBatch = 27;
    private int loadIndex = loadedSprites;
    private int loadLimit = 0;
    /**
     * Title menu item on show, 0..5; items 4 and 5 both open state 12 with different text.
     */
    private static int menuSelection = 0;
    /**
     * Wrapped row count of the current choice entry; drawChoiceList uses it to push the next entry
     * down, then resets it.
     */
    private int lineCount = 0;
    /**
     * Left indent of choice entries: 0 for the first two lines of the list, 21 pixels for the
     * options after them.
     */
    private int indent = 0;
    /**
     * Highlighted option in the choice list; its target is copied into pendingTarget on each
     * frame.
     */
    private int choiceIndex = 0;
    private boolean letterbox = false;
    /**
     * Item cursor and the half-open slot ranges it cycles in: rangeStart/rangeEnd for the item
     * picker (screen 40), the alt pair for the item browser (screen 80); each range is 0..5 or
     * 5..10.
     */
    private int cursor = 5;
    private int altRangeStart = 5;
    private int altRangeEnd = 10;
    private int rangeStart = 5;
    private int rangeEnd = 10;
    /**
     * Slot chosen in the item picker, compared with expectedItem after the present animation; -1
     * means none.
     */
    private int selectedIndex = -1;
    /**
     * Bounds of the number inside a command's parentheses; for a one-letter '%x(N)' command the
     * number starts at index 3, for two-letter codes at index 4.
     */
    private int argStart;
    private int argEnd;
    private int hpFlag;
    /**
     * Credits page layout for paint state 3: lineIndex is the wrapped line being drawn (-1 before
     * the first), pageIndex the page, lineOffset the row on screen and textTop the top y;
     * dispatchScript resets them for target 1999.
     */
    private int lineY = 0;
    private int lineIndex = -1;
    private int pageIndex = 0;
    private int textTop = 10;
    private int lineOffset = 0;
    private boolean clearScreen = false;
    private int bannerType;
    private static boolean bannerPending = false;
    /**
     * Caption text and picture used by drawPresentAnimation; keyPressed picks them when an item is
     * presented.
     */
    private String caption = null;
    private Image captionImage = null;
    /**
     * Type read from '%IG(n)' for drawObjectionScene; 1 selects the first sound and picture,
     * anything else the second.
     */
    private static int holdType = 0;
    /**
     * Script record used for item pages and for targets of 1999 and above.
     */
    static int recordIndex;
    /**
     * The eight script records, each the bytes of one UTF string from the data resource;
     * dispatchScript and the item pages rebuild Strings from them.
     */
    private static byte[][] records = new byte[8][];
    /**
     * Pause menu cursor (0..3) and the save/second prompt cursor (0 yes, 1 no).
     */
    private static int mainMenuIndex;
    private static int confirmIndex;
    /**
     * Holds states 6 and 7 for 120 paints before they act; keys pressed during the hold are
     * discarded.
     */
    private static boolean introDone = false;
    private static int introTimer = 0;
    /**
     * Frames the banner stays up; the side pictures move one pixel per frame, so 30 frames shift
     * them 29 pixels.
     */
    private static int holdFrames = 30;
    private static int labelIndex = 0;
    /**
     * Speaker name captions; drawScene maps nameId to an index here, and index 6 is a fixed '???'
     * entry.
     */
    private String[] nameLabels;
    private int labelWidth;
    int labelHeight, labelX, labelY;
    private int unusedCounter = 0;
    /**
     * Horizontal offset added to the scaled character and item positions in drawScene.
     */
    int xOffset;
    /**
     * Factor for many character coordinates: (2 + 0) * 1.4 truncates to 2, and a y of 30 becomes
     * 42.
     */
    private double scale = 1.4;
    /**
     * Top-level mode read by paint: 1 title, 2 script playback, 3 credits pages, 5 logo and
     * strings, 6 loading, 7 language text, 8 wait between credit pages, 9 enter title, 10 and 11
     * splash then exit, 12 text pages.
     */
    static int state = 0;
    private static boolean initialized = false;
    /**
     * Sub-screen inside playback that dispatchScript switches on; prevScreenId records where it
     * came from so handlers know how to return, e.g. the picker reached from screen 30 uses the
     * first caption set.
     */
    private static int screenId = 10;
    private static int prevScreenId = 10;
    /**
     * Set on leaving screen 50 so the wait marker, when read again, does not reopen screen 50.
     */
    private static boolean skipNext = false;
    /**
     * One-call guard set when the item browser closes, so the wait handlers do not reopen the
     * browser on the next frame.
     */
    private static boolean suppressJump = false;
    private static boolean scrollForward = false;
    private static boolean jumpDone = false;
    /**
     * False while the opening sequence runs; it controls skipping, instant text, the more-arrow
     * and which soft-key captions show.
     */
    private static boolean pastIntro = false;
    /**
     * Opening drop animation: flashFrame sizes the falling arcs, and flashDone marks that the
     * first of two drops has played.
     */
    private static boolean flashDone = false;
    private static int flashFrame = 0;
    /**
     * Music and effects player; this class calls its cueTrack, playQueued, playNamed, stopPlayback
     * and setVolume methods and sets currentTrack.
     */
    private MidiPlayer sound;
    /**
     * soundId is the script's music number, mapped to a track by playSound; lastSoundId lets '%B'
     * skip restarting the same music, and -1 makes the next change play.
     */
    private int soundId = -1;
    private int lastSoundId = -1;
    /**
     * Music number kept by drawPresentAnimation; the next text line restarts that music and sets
     * this back to -1.
     */
    private int pendingSound = -1;
    /**
     * Setting flags; both start true and updateLoading turns them off, and the save data stores
     * them as 0 for enabled and 1 for disabled.
     */
    private static boolean vibrationOff = true;
    protected boolean soundOff = true;
    int textX, arrowInset;
    // Bit mask of the currently pressed key
    private static int keyBits = 0;
    private int itemSprite = 0;
    /**
     * Item slot shown on the item page; -1 makes drawScene draw the normal scene band instead.
     */
    private int viewedItem = -1;
    byte[] flagTable;
    /**
     * Item group on show: true for slots 5..9, false for 0..4.
     */
    private boolean toggleState = true;
    private int itemX;
    static Font font;
    /**
     * Index into palette chosen by '%c(n)'; it stays in effect across lines.
     */
    private int colorIndex = 0;
    /**
     * Four (dx, dy) pairs: right, left, up, down. Text drawn at each offset and then once plain on
     * top gets a one-pixel outline.
     */
    private static int[] shadowOffsets = { 1, 0, -1, 0, 0, -1, 0, 1 };
    /**
     * When true the typewriter draws a run of characters per frame without per-character pauses,
     * and the run loop sleeps 1 ms instead of 8.
     */
    private static boolean instantText = false;
    /**
     * Line index where the current text box began; it is stored in the save data.
     */
    private int blockStart = 0;
    /**
     * Centre banner over the scene: 0 none, 1 from '%Ss(1)', 2 from '%Sj'; clearing the text box
     * resets it to 0.
     */
    private int overlayMode = 0;
    /**
     * Record whose split parts are held in recordParts; -1 makes dispatchScript split again.
     */
    private int cachedRecord = -1;
    private String[] recordParts;
    /**
     * False while a banner waits; it stops per-character pauses and '%w' delays.
     */
    private boolean autoAdvance = true;
    /**
     * Vertical offset of the current text row in the box, in font-height steps; the wrap check
     * uses it to spot a full box.
     */
    private int yOffset;
    /**
     * Text colours picked by '%c(n)': white, red, blue and green for n = 0..3.
     */
    private int[] palette = { 0xFFFFFF, 0xFF0000, 0x0000FF, 0x30B030 };
    /**
     * Typewriter state: cursorX is the pen x inside the box, wordStart says the next character
     * begins a word whose width must be measured first, wordPos counts within the word.
     */
    private int wordPos = 0;
    private int cursorX = 0;
    private boolean wordStart = true;
    /**
     * Makes the next text character start at the left edge of the box.
     */
    private boolean needsReset = false;
    /**
     * Makes the next drawDialogue call clear the text box first.
     */
    private boolean newLine = false;
    /**
     * Item page body scrolling: scrollRow is the wrapped row drawn next, scrollRows counts rows
     * drawn, scrollBase is the first row, scrollNext the row to resume at, and overflow/scrolling
     * mark rows that did not fit.
     */
    private int scrollRow = 0;
    private int scrollRows = 0;
    private int scrollBase = 0;
    private boolean overflow = false;
    private int scrollNext = 0;
    private static int boxWidth;
    /**
     * Height of the press bar at the top; the marks stack below it.
     */
    static int topBarHeight;
    /**
     * Background picture for bgId, drawn at the top of the scene band.
     */
    private Image portrait;
    /**
     * Block numbers: pendingTarget is the block playing (0 stops playback), savedTarget is where
     * to return after block 9999, presentTarget the jump after presenting the expected item,
     * pressTarget the jump after a press.
     */
    private int pendingTarget = 0;
    private int savedTarget = 0;
    private int presentTarget = 0;
    private int pressTarget = 0;
    /**
     * Scene makeup: bgId picks the background (9999 for a special picture), charIndex's tens digit
     * picks a character and its units digit a pose, nameId picks the name caption.
     */
    private int bgId = 0;
    private int charIndex = 0;
    private int nameId = 0;
    /**
     * Row i lists the block numbers stored in records[i]; dispatchScript looks a target up here to
     * know which record to split, e.g. 1250 sits in row 6.
     */
    private final int[][] messageIds = {
            {10, 20, 30, 40, 50, 60, 70, 80, 90, 100},
            {110, 120, 130, 140, 150, 1070, 1080, 1260, 1090, 1100, 1110, 1120},
            {960, 180, 190, 300, 320, 330, 340, 350, 360, 420, 370, 380, 390, 400, 1130, 410, 430, 440, 450, 460, 470, 480, 490, 500, 510},
            {520, 530, 600, 610, 620, 630, 640, 650, 660, 1140, 670, 680, 690, 700, 710, 720, 730},
            {740, 760, 770, 780, 790, 800, 1150, 810, 820, 830, 840, 850, 860, 875, 870, 890, 880, 900, 910, 920, 930},
            {940, 1160, 1170, 1180, 1190, 1200, 950, 970},
            {1240, 1210, 1220, 1230, 1250}
    };
    /**
     * Per-character delay set by '%s(n)'; pause(textSpeed << 1) sleeps 2n / 3 ms, so 45 gives 30
     * ms.
     */
    private int textSpeed = 0;
    /**
     * Counter shown as stacked marks; '%Del' lowers it, and at 0 playback switches to block 19999.
     */
    private int marksLeft;
    private boolean marksShown;
    /**
     * Whether the item page draws its top header row with the group label; the picker turns it
     * off.
     */
    private boolean dialogBoxOn = true;
    /**
     * Set by '%Ss(n)'; 1 shows the corner caption while no centre banner is up, and it is saved.
     */
    private int overlayStyle = 0;
    private boolean scrolling = false;
    private boolean flipText = false;
    /**
     * On the item page, true means left/right switch item groups; false means they move between
     * items.
     */
    private boolean menuFocus = true;
    /**
     * Picks which of the two group labels the item page header shows.
     */
    private boolean toggleLabelOn = false;
    private int lineChars = 0;
    /**
     * Byte offsets of each image in the bundle plus an end value; loadImage reads entries index
     * and index + 1.
     */
    private int[] offsets;
    static int loadTotal;
    /**
     * Image bytes from the bundle, starting at offsets[0].
     */
    private byte[] imageData;
    /**
     * Loading progress fed to drawProgress as the bar's numerator against loadTotal.
     */
    private int loadProgress = 0;
    /**
     * Row of messageIds where the last lookup found its target.
     */
    private static int foundRecord = -1;
    private static String recordText;
    /**
     * Lines of the block now playing, split on newlines; index 0 is the 'mes(N)' header line.
     */
    private static String[] messageLines = null;
    /**
     * Play position: scriptIndex is the line in messageLines and scriptPos the character in that
     * line; the saved copies mark where a menu or item screen resumes.
     */
    private static int scriptIndex = 0;
    private static int scriptPos = 0;
    private static int savedScriptIndex = 0;
    private static int savedScriptPos = 0;
    /**
     * False while instant text is running, which stops confirm from re-arming instant text
     * mid-run.
     */
    private static boolean canSkip = true;
    /**
     * Frame counter shared by the short animations; each resets it to 0 when it finishes and hands
     * back to the dialogue.
     */
    private static int animFrame = 0;
    /**
     * Slide animation: slideOffset moves the picture in, slideCount counts hold frames, slideSpeed
     * is the drop step (2, then 6).
     */
    private static int slideCount = 0;
    private static int slideOffset = 0;
    /**
     * Opening sequence step, advanced by drawIntro and rewound by paint after the canvas was
     * hidden.
     */
    private static int introStep = 0;
    private static int slideSpeed = 2;
    /**
     * Characters drawn per frame; 1 normally, up to maxCharsPerTick with instant text.
     */
    private static int charsPerTick = 1;
    private static int maxCharsPerTick = 15;
    private String currentLine;
    private String currentCommand;
    private String commandPrefix;
    private String[] choices = null;
    private String recordString;
    private String[] textBlocks;
    private String[] textLines;
    private int recordSize;
    /**
     * Blocks reached with left/right on screen 30, set by '%l(a)(b)'; 0 or less turns that side
     * off.
     */
    private int leftJumpTarget = 0;
    private int rightJumpTarget = 0;
    /**
     * Item slot the script wants presented, from '%i' or '%M'; -1 when none is pending.
     */
    private int expectedItem = -1;
    private int choiceStart = 0;
    private int flashCounter = 0;
    /**
     * Rows the text page is scrolled up in drawCredits.
     */
    private int creditsScroll = 0;

    /**
     * Only turns on full-screen mode and records the MIDlet; resources load later through paint
     * states 5 and 6.
     */
    public GameCanvas(phoenix midlet) {
        setFullScreenMode(true);
        app = midlet;
    }
    
    private static void drawSprite(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Anchors at bottom-left, so y is where the text's bottom edge sits, not its top.
     */
    private static void drawText(Graphics g, String text, int x, int y) {
        g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Reads only the first UTF entry of the string resource, the one loadStrings skips as a
     * header; on failure langText[0] stays null.
     */
    private final void loadLangText() {
        DataInputStream dis = null;
        langText = new String[1];

        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/l"));
            int loaded = 0;

            for (int i = 0; i < 1; i++) {
                langText[loaded++] = dis.readUTF();
            }
        } catch (Throwable e) {
        } finally {
            if (dis != null) {
                try { dis.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Reads entryCount ints as absolute byte offsets, stores the fixed end value 117015 after
     * them, then reads every byte from offsetTable[0] up to that end into imageData. The table
     * needs entryCount + 1 slots. Errors are swallowed, so imageData may be left unfilled.
     */
    private void loadOffsets(int[] offsetTable, int entryCount) {
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(getClass().getResourceAsStream("img"));
            for (int i = 0; i < entryCount; i++) {
                offsetTable[i] = dis.readInt();
            }

            // The end value lets loadImage get the last image's length as offsets[index + 1] -
            // offsets[index].
            offsetTable[entryCount] = 117015;
            // imageData starts at offsetTable[0], so loadImage subtracts offsets[0] from every
            // offset; offsets 324 and 1000 give a slice 676 bytes in.
            int imageSize = 117015 - offsetTable[0];
            imageData = new byte[imageSize];

            // One byte per call; a short stream throws EOFException, which the catch below
            // swallows.
            for (int i = 0; i < imageSize; i++) {
                imageData[i] = dis.readByte();
            }
        } catch (Exception e) {
        }

        // Closed outside the first try so a partial read still closes the stream; if opening
        // failed, dis is null and the resulting exception is caught.
        try {
            dis.close();
        } catch (Exception e) { }
    }

    /**
     * Decodes image index from its slice of imageData: offsets[0] = 300, offsets[4] = 900 and
     * offsets[5] = 1400 give a start of 600 and a length of 500. Returns null when decoding fails,
     * and requests garbage collection after each image.
     */
    private Image loadImage(int index) {
        Image img = null;

        try {
            img = Image.createImage(imageData, offsets[index] - offsets[0],
                    offsets[index + 1] - offsets[index]);
        } catch (Exception e) {
        } finally {
            System.gc();
        }

        return img;
    }

    /**
     * The resource holds one header entry, then 75 entries per language; this skips the header and
     * 75 * language entries, then reads 75. For language 1 it skips 76 entries. Short data leaves
     * the rest null.
     */
    private final void loadStrings() {
        DataInputStream dis = null;
        strings = new String[75];

        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/l"));
            int loaded = 0;

            for (int i = 0; i < 1; i++) {
                dis.readUTF();
            }

            for (int i = 0; i < 75 * language; i++) {
                dis.readUTF();
            }

            for (int i = 0; i < 75; i++) {
                strings[loaded++] = dis.readUTF();
            }
        } catch (Throwable e) {
        } finally {
            if (dis != null) {
                try { dis.close(); } catch (Exception e) { }
            }
        }
    }

    private void addLoadProgress(int amount) {
        loadProgress += amount;
    }

    /**
     * Stores only the bit for the latest key, replacing any earlier one, then runs each screen
     * handler whose condition matches; several clear keyBits so later handlers in the same call
     * see nothing. The masks below pair a digit with a device code: 0x200100 confirm (5 or -5),
     * 0x100004 left (4 or -3), 0x400020 right (6 or -4), 0x40002 up (2 or -1), 0x1000040 down (8
     * or -2), 0x400 for -7 or star, 0x200 for -6.
     */
    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            // Negative values are device key codes; -7 and star map to the same bit.
            case -7:
                keyBits = 1024;
                break;
            case -6:
                keyBits = 512;
                break;
            case -5:
                keyBits = 256;
                break;
            case -4:
                keyBits = 32;
                break;
            case -3:
                keyBits = 4;
                break;
            case -2:
                keyBits = 64;
                break;
            case -1:
                keyBits = 2;
                break;
            case KEY_POUND:
                keyBits = 8;
                break;
            case KEY_STAR:
                keyBits = 1024;
                break;
            case KEY_NUM0:
                keyBits = 65536;
                break;
            case KEY_NUM1:
                keyBits = 131072;
                break;
            case KEY_NUM2:
                keyBits = 262144;
                break;
            case KEY_NUM3:
                keyBits = 524288;
                break;
            case KEY_NUM4:
                keyBits = 1048576;
                break;
            case KEY_NUM5:
                keyBits = 2097152;
                break;
            case KEY_NUM6:
                keyBits = 4194304;
                break;
            case KEY_NUM7:
                keyBits = 8388608;
                break;
            case KEY_NUM8:
                keyBits = 16777216;
                break;
            case KEY_NUM9:
                keyBits = 33554432;
                break;
            // Any other key clears keyBits so no handler reacts to it.
            default:
                keyBits = 0;
        }

        // Language screen: up and down keys adjust language and confirm moves to loading (state
        // 6); keyBits is cleared so no handler below sees the key.
        if (state == 7) {
            if ((keyBits & 262146) != 0) {
                if (language == 0) {
                    language = 0;
                } else {
                    language -= 1;
                }
            }

            if ((keyBits & 16777280) != 0) {
                if (language == 0) {
                    language = 0;
                } else {
                    language += 1;
                }
            }

            if ((keyBits & 2097408) != 0) {
                state = 6;
            }

            keyBits = 0;
        }

        if (screenId == 20) {
            switch (prevScreenId) {
                case 20:
                    if ((keyBits & 0x200100) != 0) {
                        prevScreenId = screenId;
                        screenId = 10;
                        scriptIndex = 0;
                        scriptPos = 0;
                        lineCount = 0;
                        indent = 0;
                        choiceIndex = 0;
                        needsReset = true;
                    }
                    break;
                default:
                    break;
            }
        }

        // Dialogue: confirm turns on instant text when skipping is allowed; -7/star during the
        // opening skips it and starts block 10.
        if (state == 2 && screenId == 10) {
            if (canSkip && (keyBits & 0x200100) != 0) {
                instantText = true;
                keyBits = 0;
            }

            // Same reset as the end of drawIntro: clears the opening state, stops music and starts
            // block 10 with pastIntro set.
            if (!pastIntro && (keyBits & 0x400) != 0) {
                introStep = 0;
                scriptIndex = 0;
                scriptPos = 0;
                flashDone = false;
                flashFrame = 0;
                bgId = 0;
                portrait = null;
                pastIntro = true;
                pendingTarget = 10;
                cachedRecord = -1;
                lastSoundId = -1;
                sound.stopPlayback();
                newLine = true;
                prevScreenId = screenId;
                screenId = 10;
            }
        }

        // Between credit pages (state 8), confirm resumes paging in state 3.
        if (state == 8 && (keyBits & 0x200100) != 0) {
            state = 3;
            keyBits = 0;
        }

        // Wait marker screen: confirm resumes two characters before the saved position; the next
        // call's increment lands on the marker's '%', and skipNext stops it from reopening screen
        // 50.
        if (screenId == 50) {
            if ((keyBits & 0x200100) != 0) {
                prevScreenId = screenId;
                screenId = 10;
                scriptPos = savedScriptPos - 2;
                skipNext = true;
                scrollForward = false;
                needsReset = true;
                instantText = false;
                flipText = false;
            }
        }

        // Opening screen: -7/star skips to block 10.
        if (screenId == 190) {
            if ((keyBits & 0x400) != 0) {
                introStep = 0;
                scriptIndex = 0;
                scriptPos = 0;
                flashDone = false;
                flashFrame = 0;
                bgId = 0;
                portrait = null;
                pastIntro = true;
                pendingTarget = 10;
                cachedRecord = -1;
                lastSoundId = -1;
                sound.stopPlayback();
                prevScreenId = screenId;
                screenId = 10;
            }
        }

        // Confirm goes back to the opening screen; -7/star skips the opening as above.
        if (screenId == 200) {
            if ((keyBits & 0x200100) != 0) {
                prevScreenId = screenId;
                screenId = 190;
                needsReset = true;
                instantText = false;
                flipText = false;
            }

            if ((keyBits & 0x400) != 0) {
                introStep = 0;
                scriptIndex = 0;
                scriptPos = 0;
                flashDone = false;
                flashFrame = 0;
                bgId = 0;
                portrait = null;
                pastIntro = true;
                pendingTarget = 10;
                cachedRecord = -1;
                lastSoundId = -1;
                sound.stopPlayback();
                prevScreenId = screenId;
                screenId = 10;
            }
        }

        // Item page from '@IT': confirm resumes two characters past the saved position, and
        // scrollForward keeps the '@IT' line from reopening it.
        if (screenId == 90) {
            if ((keyBits & 0x200100) != 0) {
                prevScreenId = screenId;
                screenId = 10;
                scriptPos = savedScriptPos + 2;
                scrollForward = true;
                needsReset = true;
                flipText = false;
            }
        }

        // Save-done message: confirm returns to the pause menu.
        if (screenId == 100) {
            if ((keyBits & 0x200100) != 0) {
                prevScreenId = screenId;
                screenId = 60;
                keyBits = 0;
                needsReset = true;
            }
        }

        // Full text box: confirm resumes one before the saved position, so the next call's
        // increment lands on the character that did not fit and it is drawn first in the cleared
        // box.
        if (screenId == 70) {
            if ((keyBits & 0x200100) != 0) {
                prevScreenId = screenId;
                screenId = 10;
                scriptPos = savedScriptPos - 1;
                needsReset = true;
                instantText = false;
            }
        }

        if (screenId == 30) {
            if ((keyBits & 0x200100) != 0) {
                prevScreenId = screenId;
                screenId = 10;
                expectedItem = -1;
                jumpDone = false;
                needsReset = true;
                instantText = false;
                flipText = false;
            } else if ((keyBits & 0x100004) != 0) {
                keyBits &= ~0x100004;
                if (leftJumpTarget > 0) {
                    pendingTarget = leftJumpTarget;
                    prevScreenId = screenId;
                    screenId = 10;
                    scriptIndex = 0;
                    scriptPos = 0;
                    jumpDone = false;
                    needsReset = true;
                    instantText = true;
                    expectedItem = -1;
                }
            } else if ((keyBits & 0x400020) != 0) {
                keyBits &= ~0x400020;
                if (rightJumpTarget > 0) {
                    pendingTarget = rightJumpTarget;
                    prevScreenId = screenId;
                    screenId = 10;
                    scriptIndex = 0;
                    scriptPos = 0;
                    jumpDone = false;
                    needsReset = true;
                    instantText = true;
                    expectedItem = -1;
                }
            }
        }

        // Item picker.
        if (screenId == 40) {
            if ((keyBits & 0x200100) != 0) {
                // Presenting only works while a press or present target is set; coming from screen
                // 30 uses the first caption, picture and named sound, otherwise the second set.
                // Screen 110 then plays the animation.
                if ((pressTarget > 0 || presentTarget > 0)) {
                    if (prevScreenId == 30) {
                        caption = strings[63];
                    } else {
                        caption = strings[65];
                    }

                    if (prevScreenId == 30) {
                        captionImage = sprites[56];
                    } else {
                        captionImage = sprites[61];
                    }

                    needsReset = true;
                    lastSoundId = -1;
                    sound.stopPlayback();

                    if (prevScreenId == 30) {
                        if (!soundOff) {
                            sound.playNamed("objection");
                        }
                    } else {
                        if (!soundOff) {
                            sound.playNamed("takethat");
                        }
                    }

                    prevScreenId = screenId;
                    screenId = 110;
                }
            }

            // -7/star cancels the picker and replays the saved line with instant text so it
            // redraws at once.
            if ((keyBits & 0x400) != 0) {
                screenId = 10;
                prevScreenId = 40;
                keyBits = 0;
                viewedItem = -1;
                cursor = -1;
                scriptIndex = savedScriptIndex;
                scriptPos = 0;
                instantText = true;
                needsReset = true;
            } else {
                if (letterbox) {
                    drawLetterbox(-3, 0, 3, 110);
                    drawLetterbox(screenWidth, 0, 3, 110);
                }

                if (screenId == 40) {
                    menuFocus = false;
                }

                // Up/down toggle focus only on other screens; on screen 40 focus stays on the
                // items.
                if ((keyBits & 0x40002) != 0 || (keyBits & 0x1000040) != 0) {
                    keyBits &= ~0x40001;
                    keyBits &= ~0x1000040;
                    if (screenId != 40) {
                        menuFocus = !menuFocus;
                    }
                }

                // Left: with header focus, swap between slots 5..9 and 0..4 when nothing is
                // pending, otherwise flip the letterbox; with item focus, move the cursor back.
                if ((keyBits & 0x100004) != 0) {
                    keyBits &= ~0x100004;
                    if (menuFocus) {
                        toggleLabelOn = !toggleLabelOn;
                        if (pressTarget <= 0 && presentTarget <= 0) {
                            if (toggleState) {
                                toggleState = false;
                                viewedItem = 0;
                                cursor = viewedItem;
                                rangeStart = 0;
                                rangeEnd = 5;
                            } else {
                                toggleState = true;
                                viewedItem = 5;
                                cursor = viewedItem;
                                rangeStart = 5;
                                rangeEnd = 10;
                            }
                        } else {
                            if (letterbox) {
                                letterbox = false;
                            } else {
                                letterbox = true;
                            }
                        }
                    } else {
                        // Backward walk in [rangeStart, rangeEnd) that wraps and skips slots whose
                        // flag is not 1: from cursor 5 in 5..10 it restarts at 10 and tests 9, 8,
                        // and so on. At least one slot in the range must be flagged, or the loop
                        // does not end.
                        if (cursor <= rangeStart) {
                            cursor = rangeEnd;
                        }

                        do {
                            --cursor;
                            if (cursor < rangeStart) {
                                cursor = rangeEnd - 1;
                            }
                        } while (flagTable[cursor] != 1);

                        viewedItem = cursor;
                    }
                } else if ((keyBits & 0x400020) != 0) {
                    keyBits &= ~0x400020;
                    if (menuFocus) {
                        toggleLabelOn = !toggleLabelOn;
                        if (pressTarget <= 0 && presentTarget <= 0) {
                            if (toggleState) {
                                toggleState = false;
                                viewedItem = 0;
                                cursor = viewedItem;
                                rangeStart = 0;
                                rangeEnd = 5;
                            } else {
                                toggleState = true;
                                viewedItem = 5;
                                cursor = viewedItem;
                                rangeStart = 5;
                                rangeEnd = 10;
                            }
                        } else {
                            if (letterbox) {
                                letterbox = false;
                            } else {
                                letterbox = true;
                            }
                        }
                    } else {
                        // Forward walk: from cursor 9 in 5..10 it drops to 4, then tests 5, 6, and
                        // so on; the same flagged-slot rule applies.
                        if (cursor >= rangeEnd - 1) {
                            cursor = rangeStart - 1;
                        }

                        do {
                            ++cursor;
                            if (cursor > rangeEnd - 1) {
                                cursor = rangeStart;
                            }
                        } while (flagTable[cursor] != 1);

                        viewedItem = cursor;
                    }
                }

                // The slot under the cursor is what drawPresentAnimation compares with
                // expectedItem.
                selectedIndex = cursor;
            }

            // Cleared so the picker's key does not also reach the browser handler below.
            keyBits = 0;
        }

        // Item browser.
        if (screenId == 80) {
            // -7/star returns to the screen that opened the browser; suppressJump stops that
            // screen's wait handler from reopening it at once.
            if ((keyBits & 0x400) != 0) {
                screenId = prevScreenId;
                prevScreenId = 80;
                keyBits = 0;
                viewedItem = -1;
                cursor = -1;
                scriptIndex = savedScriptIndex;
                scriptPos = 0;
                suppressJump = true;
                instantText = true;
                needsReset = true;
            }

            if (screenId == 40) {
                menuFocus = false;
            }

            // -6 pages the description: after an overflow the next frame starts at the first row
            // that did not fit, otherwise back at the top. E.g. with 4 rows drawn and overflow
            // set, it resumes at row 4.
            if ((keyBits & 0x200) != 0) {
                keyBits &= ~0x200;
                if (scrolling) {
                    if (overflow) {
                        scrollRow = scrollRows;
                        scrollBase = scrollRows;
                        scrollNext = scrollRows;
                        scrollRows = 0;
                    } else {
                        scrollRow = 0;
                        scrollRows = 0;
                        scrollBase = scrollRows;
                        scrollNext = scrollRows;
                    }
                }

                viewedItem = cursor;
            } else if ((keyBits & 0x40002) != 0 || (keyBits & 0x1000040) != 0) {
                keyBits &= ~0x40001;
                keyBits &= ~0x1000040;
                if (screenId != 40) {
                    menuFocus = !menuFocus;
                }
            } else if ((keyBits & 0x100004) != 0) {
                keyBits &= ~0x100004;
                if (menuFocus) {
                    toggleLabelOn = !toggleLabelOn;
                    scrollRow = 0;
                    scrollRows = 0;
                    scrollBase = 0;
                    scrolling = false;
                    scrollNext = 0;

                    if (toggleState) {
                        toggleState = false;
                        viewedItem = 0;
                        cursor = viewedItem;
                        altRangeStart = 0;
                        altRangeEnd = 5;
                    } else {
                        toggleState = true;
                        viewedItem = 5;
                        cursor = viewedItem;
                        altRangeStart = 5;
                        altRangeEnd = 10;
                    }
                } else {
                    scrollRow = 0;
                    scrollRows = 0;
                    scrollBase = 0;
                    scrolling = false;
                    scrollNext = 0;

                    if (cursor <= altRangeStart) {
                        cursor = altRangeEnd;
                    }

                    do {
                        --cursor;
                        if (cursor < altRangeStart) {
                            cursor = altRangeEnd - 1;
                        }
                    } while (flagTable[cursor] != 1);

                    viewedItem = cursor;
                }
            } else if ((keyBits & 0x400020) != 0) {
                keyBits &= ~0x400020;
                if (menuFocus) {
                    toggleLabelOn = !toggleLabelOn;
                    scrollRow = 0;
                    scrollRows = 0;
                    scrollBase = 0;
                    scrolling = false;
                    scrollNext = 0;

                    if (toggleState) {
                        toggleState = false;
                        viewedItem = 0;
                        cursor = viewedItem;
                        altRangeStart = 0;
                        altRangeEnd = 5;
                    } else {
                        toggleState = true;
                        viewedItem = 5;
                        cursor = viewedItem;
                        altRangeStart = 5;
                        altRangeEnd = 10;
                    }
                } else {
                    scrollRow = 0;
                    scrollRows = 0;
                    scrollBase = 0;
                    scrolling = false;
                    scrollNext = 0;

                    if (cursor >= altRangeEnd - 1) {
                        cursor = altRangeStart - 1;
                    }

                    do {
                        ++cursor;
                        if (cursor > altRangeEnd - 1) {
                            cursor = altRangeStart;
                        }
                    } while (flagTable[cursor] != 1);

                    viewedItem = cursor;
                }
            } else {
                scrollRow = scrollNext;
                scrollRows = 0;
            }

            keyBits = 0;
        }
    }

    /**
     * Any release clears all bits, so code that polls keyBits in paint only sees a key until it is
     * released or cleared.
     */
    protected final void keyReleased(int keyCode) {
        keyBits = 0;
    }

    /**
     * Draws into backBuffer and copies it to the screen at the end; nothing happens while
     * backBuffer is null. The state switch picks the mode, then the soft-key bars go on top unless
     * the item page (screen 90) is up.
     */
    public final void paint(Graphics g) {
        if (backBuffer != null) {
            Graphics g2d = backBuffer.getGraphics();
            g2d.setFont(font);

            // First paint after hideNotify: restart the music and, if the opening was running,
            // rewind it to the start of its current segment.
            if (hiddenFlag != 0) {
                if (!soundOff) {
                    playSound();
                    sound.playQueued();
                }

                hiddenFlag = 0;
                resumed = true;

                if (!pastIntro) {
                    // Segments begin at steps 0, 111 and 211; a hide at step 150 resumes at 111.
                    // At the hand-off steps 210 and 410 the script line is stepped back, because
                    // the restarted segment advances it again; the last segment steps back three
                    // lines.
                    if (--introStep <= 110) {
                        introStep = 0;
                        flashDone = false;
                        flashFrame = 0;
                    } else if (introStep <= 210) {
                        if (introStep == 210) {
                            --scriptIndex;
                        }
                        introStep = 111;
                    } else if (introStep <= 410) {
                        if (introStep == 410) {
                            --scriptIndex;
                        }
                        introStep = 211;
                    } else if (introStep <= 415) {
                        scriptIndex -= 3;
                        introStep = 211;
                    }

                    resumed = false;
                    scriptPos = 0;
                    cursorX = 0;
                    yOffset = 0;
                    overlayMode = 0;
                    prevScreenId = screenId;
                    screenId = 190;
                }
            }

            switch (state) {
                case 1:
                    softKeyLabels[0] = null;
                    softKeyLabels[1] = strings[13];
                    drawTitleMenu(g2d);
                    break;
                case 2:
                    softKeyLabels[0] = null;
                    softKeyLabels[1] = null;
                    // Playback: dispatchScript draws the current block; a pendingTarget of 0
                    // afterwards means playback ended, so the title returns.
                    dispatchScript(g2d, pendingTarget);

                    if (pendingTarget == 0) {
                        state = 1;
                    }
                    break;
                case 3:
                    String[] credits = new String[4];
                    credits[0] = strings[23];
                    credits[1] = subtitle;
                    credits[2] = strings[24];
                    credits[3] = strings[25];

                    wrappedLines = wrapText(credits[pageIndex], screenWidth - 5);

                    if (lineIndex > wrappedLines.length - 1) {
                        lineIndex = 0;
                        ++pageIndex;
                    } else {
                        ++lineIndex;
                    }

                    // Set after a page filled the screen; the next frame blanks the screen and
                    // redraws the header picture.
                    if (clearScreen) {
                        clearScreen = false;
                        g2d.setColor(0, 0, 0);
                        g2d.fillRect(0, 0, screenWidth, screenHeight);
                        drawSprite(g2d, sprites[50], (screenWidth - 156) / 2, 10);
                    }

                    drawSprite(g2d, sprites[50], (screenWidth - 156) / 2, 10);

                    if (pageIndex < credits.length) {
                        if (pageIndex == 1) {
                            g2d.setColor(0, 0, 255);
                        } else {
                            g2d.setColor(255, 255, 255);
                        }

                        wrappedLines = wrapText(credits[pageIndex], screenWidth - 5);

                        if (lineIndex <= wrappedLines.length - 1) {
                            // Baseline of the next row is textTop plus one row of font height + 1
                            // per row drawn; with textTop 10 and height 14, rows fall at 24, 39,
                            // 54 and so on.
                            lineY = textTop + lineOffset * (font.getHeight() + 1) + font.getHeight();

                            if (lineY < screenHeight - font.getHeight()) {
                                drawText(g2d, wrappedLines[lineIndex], (screenWidth
                                        - font.stringWidth(wrappedLines[lineIndex])) / 2, lineY);
                                ++lineOffset;
                            } else {
                                lineIndex--;
                                lineOffset = 0;
                                textTop = 5;
                                textTop += 79 + font.getHeight();
                                clearScreen = true;
                                state = 8;
                            }
                        } else {
                            // Page finished: wait in state 8; back in state 3, lineIndex is past
                            // the end, so the next page starts.
                            state = 8;
                        }
                    } else {
                        // Past the last of the four pages: stop playback and return to the title.
                        pendingTarget = 0;
                        state = 1;
                    }
                    break;
                case 5:
                    softKeyLabels[0] = null;
                    softKeyLabels[1] = null;
                    try {
                        g2d.setColor(0, 0, 0);
                        g2d.fillRect(0, 0, screenWidth, screenHeight);
                        // Logo first, then both string loads; an exception leaves state 5, so the
                        // step is retried on the next paint.
                        logoImage = Image.createImage("/l.png");
                        drawSprite(g2d, logoImage, (screenWidth - logoImage.getWidth()) / 2, screenHeight / 3 + screenHeight / 10);
                        System.gc();
                        loadStrings();
                        loadLangText();
                        state = 6;
                    } catch (Exception e) {
                    }
                    break;
                case 6:
                    softKeyLabels[0] = null;
                    softKeyLabels[1] = null;

                    // After 120 held frames, every paint runs one loading step.
                    if (!introDone) {
                        introTimer++;
                        keyBits = 0;
                        if (introTimer >= 120) {
                            introDone = true;
                        }
                        break;
                    }
                    updateLoading(g2d);
                    break;
                case 7:
                    softKeyLabels[0] = null;
                    softKeyLabels[1] = null;

                    if (!introDone) {
                        introTimer += 1;
                        keyBits = 0;

                        if (introTimer >= 120) {
                            introDone = true;
                        }
                        break;
                    }

                    drawLanguageText(g2d);
                    break;
                case 9:
                    // Loading done: open the title and reset scriptIndex, which loading used as a
                    // record counter.
                    state = 1;
                    scriptIndex = 0;
                    break;
                case 10:
                    softKeyLabels[0] = null;
                    softKeyLabels[1] = null;
                    drawSplashLogo(g2d);
                    state = 11;
                    break;
                case 11:
                    // pause divides by 3, so this sleeps about 3.3 seconds before the run loop
                    // ends and the app exits.
                    pause(10000);
                    running = false;
                    break;
                case 12:
                    softKeyLabels[0] = null;
                    softKeyLabels[1] = strings[15];

                    if (menuSelection == 5) {
                        drawCredits(g2d, true);
                    } else {
                        drawCredits(g2d, false);
                    }
                    break;
            }

            // Soft-key bars: the left caption boxed at the bottom-left, the right one at the
            // bottom-right, each font height - 1 tall.
            if (screenId != 90) {
                if (softKeyLabels[0] != null) {
                    String text = softKeyLabels[0];
                    g2d.setColor(0, 0, 128);
                    g2d.fillRect(0, screenHeight - font.getHeight(), font.stringWidth(text) + 4, font.getHeight() - 1);
                    g2d.setColor(255, 255, 255);
                    g2d.drawRect(0, screenHeight - font.getHeight(), font.stringWidth(text) + 4, font.getHeight() - 1);
                    g2d.drawString(text, 2, screenHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
                }

                if (softKeyLabels[1] != null) {
                    String text = softKeyLabels[1];
                    g2d.setColor(0, 0, 128);
                    g2d.fillRect(screenWidth - font.stringWidth(text) - 4, screenHeight - font.getHeight(), font.stringWidth(text) + 3, font.getHeight() - 1);
                    g2d.setColor(255, 255, 255);
                    g2d.drawRect(screenWidth - font.stringWidth(text) - 4, screenHeight - font.getHeight(), font.stringWidth(text) + 3, font.getHeight() - 1);
                    g2d.drawString(text, screenWidth - font.stringWidth(text) - 2, screenHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            // Copy backbuffer to screen
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Two passes: count the delimiters to size the array, then cut. 'a&b&c' with '&' gives three
     * parts; a trailing delimiter gives an empty last part, and text without one gives a single
     * element. The delimiter must be non-empty, or the first loop never ends.
     */
    private String[] splitString(String text, String delimiter) {
        int count = 0;
        String[] result = new String[1];
        result[0] = text;

        try {
            int position;

            while ((position = text.indexOf(delimiter)) >= 0) {
                text = text.substring(position + delimiter.length());
                count++;
            }

            count++;
            String remaining = result[0];
            result = new String[count];
            int index = 0;

            while ((position = remaining.indexOf(delimiter)) >= 0) {
                result[index++] = remaining.substring(0, position);
                remaining = remaining.substring(position + delimiter.length());
            }

            result[index] = remaining;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Draws on backBuffer's own Graphics, not the caller's, so it lands in the buffer that paint
     * copies.
     */
    private void drawLetterbox(int x, int y, int width, int height) {
        Graphics g = backBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(x, y, width, height);
    }

    /**
     * Runs once per paint in state 6. The first call sets up strings, the script stream, the title
     * image, the sprite table and the sound player. Later calls read one script record per frame
     * until eight are in, then load sprites in batches, then move to state 9.
     */
    private final void updateLoading(Graphics g) {
        keyBits = 0;

        if (!initialized) {
            initialized = true;
            softKeyLabels = new String[2];

            switch (language) {
            case 0:
                dataFileName = "txt";
                break;
            }

            loadStrings();
            // Name captions in the order drawScene's nameId mapping expects, with a fixed '???' at
            // index 6.
            nameLabels = new String[] { strings[49], strings[50], strings[51], strings[52], strings[53], strings[54], "???", strings[55], strings[56] };
            sprites = new Image[81];

            try {
                dataStream = new DataInputStream(getClass().getResourceAsStream("/" + dataFileName));
                titleImage = Image.createImage("/0.png");
                // Sound and vibration are enabled here; if anything above throws first, they stay
                // off.
                soundOff = false;
                vibrationOff = false;
                offsets = new int[81];
                loadOffsets(offsets, 81);
                sound = new MidiPlayer(this);
                sound.loadTracks();
            } catch (Exception e) {
            }

            subtitle = strings[60];
            // scriptIndex now counts records read during loading.
            scriptIndex = 0;
        }

        try {
            if (scriptIndex < 8) {
                // Each record is one UTF string kept as the bytes of String.getBytes;
                // dispatchScript rebuilds the text with new String.
                records[scriptIndex] = dataStream.readUTF().getBytes();
                scriptIndex++;

                // Progress rises by two per record: once directly and once through
                // addLoadProgress.
                loadProgress++;
                addLoadProgress(1);
                drawProgress(g, loadProgress, loadTotal, 8);
            } else {
                dataStream.close();
            }
        } catch (Exception e) {
        }

        System.gc();

        if (scriptIndex >= 8) {
            try {
                // 82 slots so slot 81 can hold the end value loadImage needs for sprite 80; the
                // bundle is read again on each frame of this phase.
                offsets = new int[82];
                loadOffsets(offsets, 81);
                // Frames load sprites 0..26, 27..53 and 54..80; when 27 or fewer remain, the batch
                // is trimmed to the remainder.
                loadLimit += loadBatch;

                if (loadedSprites < 81) {
                    for (; loadIndex < loadLimit; loadIndex++) {
                        sprites[loadIndex] = loadImage(loadIndex);
                    }

                    if (81 - loadedSprites <= loadBatch) {
                        loadBatch = 81 - loadedSprites;
                        --loadProgress;
                    }

                    loadedSprites += loadBatch;
                    addLoadProgress(loadBatch);
                    drawProgress(g, loadProgress, loadTotal, 8);
                } else {
                    // All 81 loaded: the next paint enters state 9, which opens the title.
                    state = 9;
                    System.gc();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One caption, centred one row below y 10, in yellow for language 0.
     */
    private void drawLanguageText(Graphics g) {
        try {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            for (int i = 0; i < 1; i++) {
                g.setColor(255, 255, 255);

                if (language == 0) {
                    g.setColor(255, 255, 0);
                }

                String text = langText[0];
                int xPos = (screenWidth - font.stringWidth(langText[0])) / 2;

                drawText(g, text, xPos, 0 + 10 + font.getHeight());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Redraws the title each frame, shows one menu item between two arrows, and handles its keys
     * from keyBits. It also resets the scene fields so a new game or a loaded save starts clean.
     */
    private void drawTitleMenu(Graphics g) {
        int segmentHeight = font.getHeight() + 4;

        String[] menuItems = { strings[26], strings[27], strings[28], strings[30], strings[33], strings[32] };
        RecordStore recordStore = null;

        try {
            try {
                // Opened with create set, so the store exists afterwards; any record means a save
                // exists and enables continue.
                recordStore = RecordStore.openRecordStore("SR", true);
                if (recordStore.getNumRecords() != 0) {
                    firstRun = false;
                }
            } catch (Exception e) {
            } finally {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
        } catch (Exception e) {
        }

        bgId = 0;
        charIndex = 0;
        nameId = 0;
        colorIndex = 0;
        textSpeed = 45;
        soundId = -1;
        blockStart = 0;
        itemSprite = 0;
        marksShown = false;
        overlayStyle = 0;
        pressTarget = 0;
        savedTarget = 0;
        pendingTarget = 0;
        presentTarget = 0;
        expectedItem = -1;
        instantText = false;
        autoAdvance = true;

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawSprite(g, sprites[50], (screenWidth - 156) / 2, 10);
        g.setColor(255, 255, 255);
        // Text starts below the header picture: y = 10 + 89 + font height.
        int yPos = 10 + (89 + font.getHeight());

        String text = strings[59] + " 1";
        g.drawString(text, (screenWidth - font.stringWidth(text)) / 2, yPos, Graphics.BOTTOM | Graphics.LEFT);
        
        yPos += font.getHeight();
        text = subtitle;
        g.drawString(text, (screenWidth - font.stringWidth(text)) / 2, yPos, Graphics.BOTTOM | Graphics.LEFT);
        
        drawSprite(g, sprites[51], (screenWidth - 147) / 2, screenHeight - 15 - 2 - font.getHeight());
        
        // Items 2 and 3 show the caption for the current setting.
        if (soundOff) {
            menuItems[2] = strings[29];
        } else {
            menuItems[2] = strings[28];
        }

        if (vibrationOff) {
            menuItems[3] = strings[31];
        } else {
            menuItems[3] = strings[30];
        }

        String menuText = menuItems[menuSelection];
        yPos += 3;

        // Highlight band of three stripes, each a third of font height + 4, with a lighter middle
        // one.
        g.setColor(17, 72, 147);
        g.fillRect(0, yPos, getWidth(), segmentHeight / 3);
        g.fillRect(0, yPos + (segmentHeight << 1) / 3 - 1, getWidth(), segmentHeight / 3);
        g.setColor(22, 89, 180);
        g.fillRect(0, yPos + segmentHeight / 3, getWidth(), segmentHeight / 3);

        drawSprite(g, sprites[71], 5, yPos + (segmentHeight - 10) / 2);
        drawSprite(g, sprites[72], getWidth() - 5 - 10, yPos + (segmentHeight - 10) / 2);

        g.setColor(255, 255, 255);
        yPos += font.getHeight();

        // Continue is grey while no save exists, and confirming it then does nothing.
        if (menuText.equals(strings[27]) && firstRun) {
            g.setColor(160, 160, 160);
        }

        g.drawString(menuText, (getWidth() - font.stringWidth(menuText)) / 2, yPos + 1, Graphics.BOTTOM | Graphics.LEFT);

        if ((keyBits & 0x200100) != 0) {
            keyBits &= ~0x200100;
            
            // New game: clears item slots 0..9, sets the counter to 5, and plays block 1250
            // through the opening screen 190.
            if (menuSelection == 0) {
                pendingTarget = 1250;
                cachedRecord = -1;

                for (int i = 0; i < 10; i++) {
                    flagTable[i] = 0;
                }

                marksLeft = 5;
                introStep = 0;
                flashDone = false;
                flashFrame = 0;
                pastIntro = false;
                screenId = 190;
                state = 2;
            } else if (menuSelection == 1) {
                if (!firstRun) {
                    loadSaveData();

                    if (!soundOff) {
                        playSound();
                        sound.playQueued();
                    }

                    bannerPending = false;
                    cachedRecord = -1;
                    state = 2;
                    redrawPending = true;
                    pastIntro = true;
                }
            } else if (menuSelection == 2) {
                soundOff = !soundOff;
            } else if (menuSelection == 3) {
                vibrationOff = !vibrationOff;

                if (!vibrationOff) {
                    try {
                        // Short vibration as feedback when vibration is turned on.
                        Display.getDisplay(app).vibrate(300);
                    } catch (Exception e) { }
                }
            }

            // Items 4 and 5 both open state 12; paint passes whether the selection is 5.
            if (menuSelection == 4) {
                state = 12;
            }

            if (menuSelection == 5) {
                state = 12;
            }
        } else if ((keyBits & 0x100004) != 0) {
            keyBits &= ~0x100004;
            menuSelection--;

            if (menuSelection < 0) {
                menuSelection = menuItems.length - 1;
            }
        } else if ((keyBits & 0x400020) != 0) {
            keyBits &= ~0x400020;
            menuSelection++;

            if (menuSelection > menuItems.length - 1) {
                menuSelection = 0;
            }
        } else if ((keyBits & 0x400) != 0) {
            // -7/star leaves through the splash (state 10) and then exits.
            keyBits &= ~0x400;
            state = 10;
        } else if ((keyBits & 0x40002) != 0) {
            keyBits &= ~0x40002;

            if (menuSelection == 2) {
                soundOff = !soundOff;
            } else if (menuSelection == 3) {
                vibrationOff = !vibrationOff;

                if (!vibrationOff) {
                    try {
                        Display.getDisplay(app).vibrate(300);
                    } catch (Exception e) { }
                }
            }
        } else if ((keyBits & 0x1000040) != 0) {
            keyBits &= ~0x1000040;

            if (menuSelection == 2) {
                soundOff = !soundOff;
            } else if (menuSelection == 3) {
                vibrationOff = !vibrationOff;

                if (!vibrationOff) {
                    try {
                        Display.getDisplay(app).vibrate(300);
                    } catch (Exception e) { }
                }
            }
        }
    }

    /**
     * Advances the opening by one step per call (introStep++ at the end). At steps 110, 210, 410
     * and 415 it hands over to the dialogue; at its next wait marker the dialogue returns here
     * while pastIntro is false, and play continues from the following step.
     */
    private void drawIntro(Graphics g) {
        clearTextBox(g);

        // Step 0: black screen, music 0 (track 5) at full volume, and picture 77 placed 55 pixels
        // above the top.
        if (introStep == 0) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 0, 0);
            soundId = 0;

            if (!soundOff) {
                playSound();
                sound.playQueued();
                sound.setVolume(100);
            }

            drawSprite(g, sprites[77], 0, -55);
            clearTextBox(g);
        } else if (introStep == 1) {
            // About one second, since pause divides by 3.
            pause(3000);
        } else if (introStep < 55) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawSprite(g, sprites[77], 0, -55);
            g.setColor(237, 19, 48);
            g.fillArc(93, 25 + (introStep << 1), 9 - flashFrame / 4, 9 + flashFrame / 2, 0, 360);
            g.setColor(255, 255, 255);
            g.fillArc(96, 25 + (introStep << 1), 3 - flashFrame / 4, 3 + flashFrame / 2, 0, 360);
            clearTextBox(g);
            flashFrame++;
            introStep += 3;

            if (introStep >= 55) {
                if (flashDone) {
                    introStep = 55;
                } else {
                    introStep = 0;
                    flashFrame = 0;
                    flashDone = true;
                    pause(3000);
                }
            }
        } else if (introStep == 55) {
            clearTextBox(g);
            pause(50);
        } else if (introStep < 110) {
            drawSprite(g, sprites[77], 0, introStep - 110);
            pause(50);
        } else if (introStep == 110) {
            prevScreenId = screenId;
            screenId = 10;
        } else if (introStep == 111) {
            lastSoundId = -1;
            sound.stopPlayback();
            soundId = 11;
            if (!soundOff) {
                playSound();
                sound.playQueued();
                sound.setVolume(100);
            }

            scriptIndex += 1;
            scriptPos = 0;
        } else if (introStep < 210) {
            drawSprite(g, sprites[78], 0, 0);
        } else if (introStep == 210) {
            prevScreenId = screenId;
            screenId = 10;
        } else if (introStep == 211) {
            lastSoundId = -1;
            sound.stopPlayback();
            soundId = 22;
            if (!soundOff) {
                playSound();
                sound.playQueued();
                sound.setVolume(100);
            }

            scriptIndex += 1;
            scriptPos = 0;
        } else if (introStep < 310) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawSprite(g, sprites[79], 0, 310 - introStep);
            clearTextBox(g);
            if ((introStep >= 211 && introStep <= 213) || (introStep >= 240 && introStep <= 243)) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, 110);
            }
        } else if (introStep < 410) {
            drawSprite(g, sprites[79], 0, 0);
            if ((introStep >= 380 && introStep <= 383)) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, 110);
            }
        } else if (introStep == 410) {
            prevScreenId = screenId;
            screenId = 10;
        } else if (introStep < 415) {
            drawSprite(g, sprites[80], 0, 0);
            if ((introStep >= 411 && introStep <= 413)) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, 110);
            }
        } else if (introStep == 415) {
            prevScreenId = screenId;
            screenId = 10;
        } else {
            introStep = 0;
            scriptIndex = 0;
            scriptPos = 0;
            flashDone = false;
            flashFrame = 0;
            bgId = 0;
            portrait = null;
            pastIntro = true;
            pendingTarget = 10;
            cachedRecord = -1;
            lastSoundId = -1;
            sound.stopPlayback();
            prevScreenId = screenId;
            screenId = 10;
        }

        introStep++;
    }

    /**
     * Advances playback of the current block by one step per call: one command on a '%' or '@'
     * line, or a run of characters on a tab-prefixed text line. scriptIndex picks the line and
     * scriptPos the character in it; lines starting with anything else, such as the 'mes(N)'
     * header, do nothing.
     */
    private void drawDialogue(Graphics g, String[] lines) {
        if (redrawPending) {
            redrawPending = false;
            drawScene(g, bgId, charIndex, nameId, 0, 0);
        }

        // Instant text only applies once the opening is over.
        if (!pastIntro) {
            instantText = false;
        }

        if (resumed) {
            resumed = false;
            if (pastIntro) {
                drawScene(g, bgId, charIndex, nameId, 0, 0);
                scriptPos = 0;
            }
        }

        // When the marks run out, block 19999 replaces any ordinary target; 19999 is not below
        // 1999, so dispatchScript looks it up in records[recordIndex].
        if (marksLeft <= 0) {
            if (pendingTarget != 0 && pendingTarget < 9999) {
                blockStart = 0;
                pendingTarget = 19999;
                scriptIndex = 0;
                scriptPos = 0;
                dispatchScript(g, 19999);
            }
        }

        // Block 9999 answers a wrong presentation; once it runs past its last line, playback
        // returns to savedTarget from the start.
        if (pendingTarget == 9999 && scriptIndex >= lines.length) {
            pendingTarget = savedTarget;
            scriptIndex = 0;
            scriptPos = 0;
        }

        // Past the end of this line, move to the next one at position 1, skipping its
        // one-character prefix.
        if (scriptPos >= lines[scriptIndex].length() - 1) {
            scriptPos = 1;
            scriptIndex++;
            lineChars = 0;
        } else {
            scriptPos++;
        }

        // A new line clears the box unless the previous command was 'n', 'w' or 'B', which carry
        // on in the same box.
        if (scriptPos == 1) {
            if (currentCommand == null) {
                clearTextBox(g);
                cursorX = 0;
                yOffset = 0;
                overlayMode = 0;
            } else if (!currentCommand.equals("n") && !currentCommand.equals("w") && !currentCommand.equals("B")) {
                clearTextBox(g);
                cursorX = 0;
                yOffset = 0;
                overlayMode = 0;
            }
        }

        if (newLine) {
            clearTextBox(g);
            cursorX = 0;
            yOffset = 0;
            overlayMode = 0;
        }

        newLine = false;

        if (scriptIndex < lines.length) {
            if (lines[scriptIndex].length() > 1) {
                commandPrefix = lines[scriptIndex].substring(0, 1);

                if (commandPrefix.equals("%")) {
                    // The second character names the command, and most take a number in
                    // parentheses from index 3, e.g. '%s(20)' sets textSpeed to 20.
                    currentCommand = lines[scriptIndex].substring(1, 2);

                    // '%Del' covers the last mark with picture 49 and lowers the count: with 5
                    // marks it draws at 4 * 12 + topBarHeight + 2, the slot of the fifth mark.
                    if (lines[scriptIndex].indexOf("Del") != -1) {
                        drawSprite(g, sprites[49], screenWidth - 16, marksLeft * 12 + topBarHeight + 2 - 12);
                        marksLeft--;
                        scriptPos += 2;
                    } else if (currentCommand.equals("c")) {
                        argStart = 3;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        colorIndex = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));
                        g.setColor(palette[colorIndex]);
                    } else if (currentCommand.equals("s")) {
                        argStart = 3;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        textSpeed = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));
                    } else if (currentCommand.equals("w")) {
                        // With a banner pending, open it and stop auto advance instead of waiting;
                        // otherwise wait delay * 25 / 3 ms unless text is instant, e.g. 30 gives
                        // 250 ms.
                        argStart = 3;
                        argEnd = lines[scriptIndex].indexOf(")", 1);

                        if (bannerPending) {
                            bannerPending = false;
                            animFrame = 0;
                            prevScreenId = screenId;
                            screenId = 150;
                            autoAdvance = false;
                        } else if (autoAdvance && prevScreenId != 150) {
                            int delay = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));

                            if (!instantText) {
                                pause(delay * 50 / 2);
                            }
                        }
                    } else if (currentCommand.equals("f")) {
                        scriptPos++;
                        prevScreenId = screenId;
                        screenId = 180;
                        drawScene(g, bgId, charIndex, nameId, 0, 0);
                    } else if (lines[scriptIndex].indexOf("IG") != -1) {
                        argStart = 4;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        animFrame = 0;
                        prevScreenId = screenId;
                        screenId = 130;
                    } else if (lines[scriptIndex].indexOf("Ss") != -1) {
                        argStart = 4;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        overlayStyle = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));

                        if (overlayStyle == 1) {
                            overlayMode = 1;
                            drawScene(g, bgId, charIndex, nameId, 0, 0);
                        }
                    } else if (lines[scriptIndex].indexOf("Sj") != -1) {
                        overlayMode = 2;
                        drawScene(g, bgId, charIndex, nameId, 0, 0);
                    } else if (currentCommand.equals("P")) {
                        argStart = 3;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        pendingTarget = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));
                        scriptIndex = 0;
                        scriptPos = 0;
                    } else if (currentCommand.equals("l")) {
                        argStart = 3;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        leftJumpTarget = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));
                        argStart = lines[scriptIndex].indexOf("(", argEnd);
                        argEnd = lines[scriptIndex].indexOf(")", argStart);
                        rightJumpTarget = Integer.parseInt(lines[scriptIndex].substring(argStart + 1, argEnd));
                    } else if (currentCommand.equals("t")) {
                        argStart = 3;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        pressTarget = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));
                    } else if (currentCommand.equals("i")) {
                        argStart = 3;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        expectedItem = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));
                        argStart = lines[scriptIndex].indexOf("(", argEnd);
                        argEnd = lines[scriptIndex].indexOf(")", argStart);
                        presentTarget = Integer.parseInt(lines[scriptIndex].substring(argStart + 1, argEnd));
                        scriptPos = argEnd;
                    } else if (currentCommand.equals("M")) {
                        argStart = 3;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        expectedItem = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));
                        argStart = lines[scriptIndex].indexOf("(", argEnd);
                        argEnd = lines[scriptIndex].indexOf(")", argStart);
                        presentTarget = Integer.parseInt(lines[scriptIndex].substring(argStart + 1, argEnd));
                    } else if (currentCommand.equals("B")) {
                        argStart = 3;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        lastSoundId = soundId;
                        soundId = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));

                        if (lastSoundId != soundId && !soundOff) {
                            playSound();
                            sound.playQueued();
                        }
                    } else if (currentCommand.equals("k")) {
                        soundId = -1;
                        sound.stopPlayback();
                    }
                } else if (commandPrefix.equals("@")) {
                    if (lines[scriptIndex].indexOf("CH") != -1) {
                        argStart = 4;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        charIndex = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));
                        drawScene(g, bgId, charIndex, nameId, 0, 0);
                    } else if (lines[scriptIndex].indexOf("DI") != -1) {
                        argStart = 4;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        itemSprite = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));
                        drawScene(g, bgId, charIndex, nameId, 0, 0);
                    } else if (lines[scriptIndex].indexOf("IT") != -1) {
                        argStart = 4;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        int record = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));
                        g.setColor(0x91, 0x32, 0x14);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        drawSprite(g, sprites[38 + record], (screenWidth - 47) / 2, 11);
                        recordSize = recordLength(recordIndex);
                        recordString = new String(records[recordIndex], 0, recordSize);
                        textBlocks = splitString(recordString, "&");
                        textLines = splitString(textBlocks[record], "\n");

                        for (int i = 1; i < textLines.length - 1; i++) {
                            currentLine = textLines[i];
                            int yPos = 58 + font.getHeight();

                            if (i == 1) {
                                g.setColor(0xFF, 0xFF, 0);
                                drawText(g, currentLine, (screenWidth - font.stringWidth(currentLine)) / 2, yPos);
                            } else {
                                g.setColor(0xFF, 0xFF, 0xFF);
                                yPos += font.getHeight();
                                wrappedLines = wrapText(currentLine, screenWidth - 5);

                                for (int j = 0; j < wrappedLines.length; j++) {
                                    drawText(g, wrappedLines[j], (screenWidth - font.stringWidth(wrappedLines[j])) / 2, yPos + 1 + j
                                                * (font.getHeight() + 1));
                                }
                            }
                        }

                        // Opens screen 90 unless the player just left it forward; savedScriptPos
                        // is where that screen's confirm resumes from.
                        if (screenId != 90) {
                            if (!scrollForward) {
                                screenId = 90;
                            }
                        }

                        savedScriptPos = scriptPos;
                    } else if (lines[scriptIndex].indexOf("DO") != -1) {
                        itemSprite = 0;
                    } else if (lines[scriptIndex].indexOf("DR") != -1) {
                        prevScreenId = screenId;
                        screenId = 160;
                        animFrame = 0;
                    } else if (lines[scriptIndex].indexOf("UK") != -1) {
                        // Switches to the special background 9999 with picture 1, only if it is
                        // not already set.
                        if (bgId != 9999) {
                            bgId = 9999;
                            portrait = sprites[1];
                        }
                    } else if (lines[scriptIndex].indexOf("HP") != -1) {
                        argStart = 4;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        hpFlag = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));

                        // '@HP(0)' shows the marks; any other value hides them.
                        if (hpFlag == 0) {
                            marksShown = true;
                        } else {
                            marksShown = false;
                        }
                    } else if (lines[scriptIndex].indexOf("HK") != -1) {
                        argStart = 4;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        bannerType = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));
                        bannerPending = true;
                    } else if (lines[scriptIndex].indexOf("S") != -1) {
                        choices = new String[lines.length - scriptIndex - 1];
                        int i = 0;

                        for (int j = scriptIndex + 1; i < choices.length; j++) {
                            choices[i] = lines[j];
                            i++;
                        }
                    } else if (lines[scriptIndex].indexOf("T") != -1) {
                        if (!vibrationOff) {
                            try {
                                Display.getDisplay(app).vibrate(300);
                            } catch (Exception e) { }
                        }

                        animFrame = 0;
                        prevScreenId = screenId;
                        screenId = 170;
                    } else if (lines[scriptIndex].indexOf("H") != -1) {
                        argStart = 3;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        portrait = null;
                        bgId = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));

                        if (bgId != 0) {
                            if (screenId == 190) {
                                do {
                                    portrait = sprites[77 + bgId - 1];
                                } while (portrait == null);
                            } else {
                                do {
                                    portrait = sprites[2 + bgId - 1];
                                } while (portrait == null);
                            }
                        }
                    } else if (lines[scriptIndex].indexOf("N") != -1) {
                        argStart = 3;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        nameId = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));
                        drawScene(g, bgId, charIndex, nameId, 0, 0);
                    } else if (lines[scriptIndex].indexOf("K") != -1) {
                        lastSoundId = -1;
                        sound.stopPlayback();

                        if (!vibrationOff) {
                            try {
                                Display.getDisplay(app).vibrate(300);
                            } catch (Exception e) { }
                        }

                        prevScreenId = screenId;
                        screenId = 120;
                        animFrame = 0;

                        if (!soundOff) {
                            sound.playNamed("hammer");
                        }
                    } else if (lines[scriptIndex].indexOf("I") != -1) {
                        argStart = 3;
                        argEnd = lines[scriptIndex].indexOf(")", 1);
                        itemSprite = Integer.parseInt(lines[scriptIndex].substring(argStart, argEnd));
                        flagTable[itemSprite] = 1;
                        itemSprite = 0;
                    }
                } else if (commandPrefix.equals("\t")) {
                    // Marks the line where the current text box began.
                    if (yOffset == 0) {
                        blockStart = scriptIndex;
                    }

                    // Restarts the music kept by the present animation.
                    if (pendingSound != -1) {
                        pendingSound = -1;
                        if (!soundOff) {
                            playSound();
                            sound.playQueued();
                        }
                    }

                    g.setColor(palette[colorIndex]);

                    if (needsReset) {
                        cursorX = 0;
                        needsReset = false;
                    }

                    if (scriptPos < lines[scriptIndex].length() - 1) {
                        currentLine = lines[scriptIndex].substring(scriptPos, scriptPos + 1);

                        if (!currentLine.equals("%")) {
                            // Run length for instant text: the index of the next '%' in the line,
                            // one less when an '@' also follows, capped at 15; the loop also stops
                            // at a '%'. At normal speed one character is drawn per frame.
                            if (instantText) {
                                canSkip = false;
                                int percentPos = lines[scriptIndex].indexOf("%", scriptPos);
                                int atPos = lines[scriptIndex].indexOf("@", scriptPos);

                                if (percentPos >= 0) {
                                    charsPerTick = percentPos;

                                    if (atPos >= 0) {
                                        if (percentPos < atPos) {
                                            charsPerTick = percentPos - 1;
                                        } else {
                                            charsPerTick = atPos - 1;
                                        }
                                    }
                                }

                                if (charsPerTick > maxCharsPerTick) {
                                    charsPerTick = maxCharsPerTick;
                                }
                            } else {
                                canSkip = true;
                                charsPerTick = 1;
                            }

                            // Draws up to charsPerTick characters and stops at a '%', which is
                            // handled on the next call.
                            for (int i = 0; i < charsPerTick; i++) {
                                currentLine = lines[scriptIndex].substring(scriptPos, scriptPos + 1);

                                if (currentLine.equals("%")) {
                                    break;
                                }

                                char[] charArray = lines[scriptIndex].toCharArray();
                                int wordWidth = 0;
                                int charPos = scriptPos;

                                // Measure the width of the word that starts here
                                if (wordStart) {
                                    // Sums single-character widths up to the next space or '%'; a
                                    // '%' must follow the last word, since the scan has no other
                                    // end.
                                    do {
                                        if (charArray[charPos] == ' ') {
                                            wordStart = false;
                                            break;
                                        }

                                        wordWidth += font.stringWidth(String.valueOf(charArray[charPos]));
                                        wordPos++;
                                    } while (charArray[++charPos] != '%');

                                    wordStart = false;
                                }

                                // A space ends the word: advance the pen and measure the next word
                                // when it starts.
                                if (currentLine.equals(" ")) {
                                    wordStart = true;
                                    wordPos = 0;
                                    lineChars++;
                                    cursorX += font.stringWidth(currentLine);
                                } else {
                                    // The word fits if its full width from cursorX stays under
                                    // screenWidth - 8; characters are drawn 4 pixels in, at
                                    // baseline yOffset + 111 + font height.
                                    if (cursorX + wordWidth < screenWidth - 8) {
                                        lineChars++;
                                        drawText(g, currentLine, cursorX + 4, yOffset + 110 + 1 + font.getHeight());
                                        cursorX += font.stringWidth(currentLine);
                                        wordPos--;

                                        if (!instantText && autoAdvance) {
                                            pause(textSpeed << 1);
                                        }
                                    } else {
                                        cursorX = 0;
                                        // Full box check: with height 208 and font height 14 the
                                        // limit is 182, so rows at yOffset 0, 14, 28, 42 and 56
                                        // fit and the next wrap fills the box. Then the more-arrow
                                        // shows, screen 70 waits, and the undrawn character's
                                        // position is saved.
                                        if (yOffset + 110 + 1 + (font.getHeight() << 1) > screenHeight - 10 - font.getHeight() - 2) {
                                            drawSprite(g, sprites[69], (screenWidth / 2) - 5, screenHeight - 10 - 4);
                                            if (screenId != 70) {
                                                screenId = 70;
                                            }

                                            savedScriptPos = scriptPos;
                                            lineChars = 0;
                                            newLine = true;
                                            yOffset = 0;
                                            instantText = false;
                                            needsReset = true;
                                            break;
                                        }

                                        yOffset += font.getHeight();
                                        lineChars++;

                                        if (!newLine) {
                                            drawText(g, currentLine, cursorX + 4, yOffset + 110 + 1 + font.getHeight());
                                        }

                                        cursorX += font.stringWidth(currentLine);
                                        wordPos--;

                                        if (!instantText && autoAdvance) {
                                            pause(textSpeed << 1);
                                        }
                                    }
                                }

                                scriptPos++;
                            }

                            // Undo the last increment, since the next call advances scriptPos
                            // before reading.
                            scriptPos--;
                        } else {
                            // Inline command inside a text line; its letter follows the '%'.
                            currentCommand = lines[scriptIndex].substring(scriptPos + 1, scriptPos + 2);

                            if (currentCommand.equals("s")) {
                                // Inline numbers start three characters after the '%', and
                                // scriptPos jumps to the ')'.
                                argStart = scriptPos + 3;
                                scriptPos = lines[scriptIndex].indexOf(")", scriptPos);
                                textSpeed = Integer.parseInt(lines[scriptIndex].substring(argStart, scriptPos));
                            } else if (currentCommand.equals("c")) {
                                argStart = scriptPos + 3;
                                scriptPos = lines[scriptIndex].indexOf(")", scriptPos);
                                colorIndex = Integer.parseInt(lines[scriptIndex].substring(argStart, scriptPos));
                                g.setColor(palette[colorIndex]);
                            } else if (currentCommand.equals("w")) {
                                argStart = scriptPos + 3;
                                scriptPos = lines[scriptIndex].indexOf(")", scriptPos);

                                if (bannerPending) {
                                    bannerPending = false;
                                    animFrame = 0;
                                    prevScreenId = screenId;
                                    screenId = 150;
                                    autoAdvance = false;
                                } else if (autoAdvance && prevScreenId != 150) {
                                    int delay = Integer.parseInt(lines[scriptIndex].substring(argStart, scriptPos));

                                    if (!instantText) {
                                        pause(delay * 50 / 2);
                                    }
                                }
                            } else if (currentCommand.equals("S")) {
                                if (!instantText) {
                                    if (autoAdvance) {
                                        pause(textSpeed << 1);
                                    } else {
                                        pause(200);
                                    }
                                }

                                yOffset = -1;
                                choiceStart = scriptIndex + 1;
                                scriptPos++;
                            } else if (currentCommand.equals("f")) {
                                scriptPos++;
                                prevScreenId = screenId;
                                screenId = 180;
                                drawScene(g, bgId, charIndex, nameId, 0, 0);
                            } else if (currentCommand.equals("n")) {
                                needsReset = false;
                                scriptPos += 2;
                            } else if (currentCommand.equals("x")) {
                                flipText = !flipText;
                                scriptPos++;
                            } else if (!currentCommand.equals("p") && !currentCommand.equals("y") && !currentCommand.equals("m")
                                    && !currentCommand.equals("l")) {
                                scriptPos++;
                            } else {
                                yOffset = 0;
                                scriptPos++;

                                // Statement wait: arrows mark the sides that have jump targets,
                                // and screen 30 takes the input.
                                if (currentCommand.equals("l")) {
                                    if (autoAdvance) {
                                        g.setColor(0, 0, 0);
                                    } else {
                                        g.setColor(0xFF, 0, 0);
                                    }

                                    if (leftJumpTarget > 0) {
                                        drawSprite(g, sprites[75], 2, screenHeight - 2 - 10 - font.getHeight());
                                    }

                                    if (rightJumpTarget > 0) {
                                        drawSprite(g, sprites[76], screenWidth - 2 - 10, screenHeight - 2 - 10 - font.getHeight());
                                    }

                                    if (screenId != 30) {
                                        screenId = 30;
                                    }

                                    jumpDone = false;
                                    savedScriptPos = scriptPos;
                                    instantText = false;
                                } else {
                                    if (autoAdvance) {
                                        g.setColor(0xFF, 0xFF, 0xFF);
                                    } else {
                                        g.setColor(0xFF, 0, 0);
                                    }

                                    if (pastIntro) {
                                        drawSprite(g, sprites[69], (screenWidth / 2) - 5, screenHeight - 10 - 2);
                                    }

                                    if (screenId != 50 && !skipNext) {
                                        screenId = 50;
                                    }

                                    skipNext = false;
                                    savedScriptPos = scriptPos;
                                    instantText = false;
                                    needsReset = true;

                                    if (!pastIntro) {
                                        prevScreenId = screenId;
                                        screenId = 190;
                                    }
                                }

                                // Confirm at a 'y' marker opens the choice list; at an 'm' marker
                                // it opens the item picker on slots 5..9.
                                if ((keyBits & 0x200100) != 0) {
                                    if (currentCommand.equals("y")) {
                                        if (prevScreenId != 20) {
                                            prevScreenId = screenId;
                                            screenId = 20;
                                        }

                                        savedScriptPos = scriptPos;

                                        if (state == 1) {
                                            lastSoundId = -1;
                                            sound.stopPlayback();
                                            itemSprite = 0;
                                            state = 1;
                                            return;
                                        }

                                        drawScene(g, bgId, charIndex, nameId, 0, 0);
                                    } else if (currentCommand.equals("m")) {
                                        toggleState = true;
                                        dialogBoxOn = false;
                                        prevScreenId = screenId;
                                        screenId = 40;
                                        savedScriptPos = scriptPos;
                                        savedScriptIndex = scriptIndex;
                                        letterbox = false;
                                        cursor = 5;
                                        rangeStart = 5;
                                        rangeEnd = 10;
                                        toggleLabelOn = false;
                                        viewedItem = 5;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            lineChars = 0;
        }

        // Screens that covered the scene band need it redrawn when the dialogue resumes.
        if (prevScreenId == 40 || prevScreenId == 80 || prevScreenId == 90 || prevScreenId == 170) {
            drawScene(g, bgId, charIndex, nameId, 0, 0);
        }
    }

    // Draws either the evidence detail page or the court scene; skipBars == 0 also draws the side bars
    private void drawScene(Graphics g, int bgId, int charIndex, int nameId, int shift, int skipBars) {
        // Item page when viewedItem >= 0, otherwise the scene band: background, pose, press bar,
        // item, name caption, marks and banners, in that order so later ones sit on top.
        int row = 0;
        int highlightColor = 0xF0FF;
        int dimColor = 0xA0A0A0;

        // Item text comes from records[recordIndex], part viewedItem of its '&' split.
        if (viewedItem >= 0) {
            int recordLen = recordLength(recordIndex);
            String record = new String(records[recordIndex], 0, recordLen);
            String[] parts = splitString(record, "&");
            g.setColor(0x91, 0x32, 0x14);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            int textY = 10 + font.getHeight() + 18;

            if (screenId == 40) {
                menuFocus = false;
            }

            // The focused row gets one arrow style, the other row the second, and the item row a
            // dark band when unfocused.
            if (menuFocus) {
                drawSprite(g, sprites[73], arrowInset, textY);
                drawSprite(g, sprites[74], screenWidth - arrowInset - 10, textY);
            } else {
                g.setColor(0x75, 0x2C, 0x15);
                g.fillRect(0, textY - 3, screenWidth, 16);
                g.setColor(255, 255, 255);
                g.drawLine(0, textY - 3, screenWidth, textY - 3);
                g.drawLine(0, textY - 3 + 10 + 6, screenWidth, textY - 3 + 10 + 6);
                drawSprite(g, sprites[71], arrowInset, textY);
                drawSprite(g, sprites[72], screenWidth - arrowInset - 10, textY);
            }

            // Header row with the group label, except in the picker or when dialogBoxOn is off.
            if (dialogBoxOn && screenId != 40) {
                if (menuFocus) {
                    g.setColor(0x75, 0x2C, 0x15);
                    g.fillRect(0, 2, screenWidth, 16);
                    g.setColor(255, 255, 255);
                    g.drawLine(0, 1, screenWidth, 1);
                    g.drawLine(0, 20, screenWidth, 20);
                    drawSprite(g, sprites[71], 5, 5);
                    drawSprite(g, sprites[72], screenWidth - 5 - 10, 5);
                } else {
                    drawSprite(g, sprites[73], 5, 5);
                    drawSprite(g, sprites[74], screenWidth - 5 - 10, 5);
                    g.setColor(dimColor);
                }

                String modeLabel;
                if (!toggleLabelOn) {
                    modeLabel = strings[34];
                } else {
                    modeLabel = strings[35];
                }
                g.drawString(modeLabel, (screenWidth - font.stringWidth(modeLabel)) / 2, font.getHeight() + 3, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.setColor(highlightColor);
            }

            drawSprite(g, sprites[38 + viewedItem], textX, 10 + font.getHeight());
            String[] linesData = splitString(parts[viewedItem], "\n");
            int lineY = textY + (28 + font.getHeight() + 2);

            for (int i = 1; i < linesData.length - 1; i++) {
                String line = linesData[i];

                if (i == 1) {
                    g.setColor(0xFF, 0xFF, 0);
                    wrappedLines = wrapText(line, screenWidth - 2);

                    for (int j = 0; j <= wrappedLines.length - 1; j++) {
                        g.drawString(wrappedLines[j], (screenWidth - font.stringWidth(wrappedLines[j])) / 2 + 1, lineY + 1 + j * (font.getHeight() + 1),
                                Graphics.BOTTOM | Graphics.LEFT);
                    }

                    lineY += font.getHeight() * (wrappedLines.length - 1);
                } else {
                    g.setColor(0xFF, 0xFF, 0xFF);
                    wrappedLines = wrapText(line, screenWidth - 1);

                    // Unless a page-down is running, drawing restarts from scrollBase.
                    if (!scrolling) {
                        scrollRow = scrollBase;
                        scrollRows = 0;
                    }

                    // Rows are drawn while their baseline stays above screenHeight - 1; later rows
                    // set overflow so -6 can page to them.
                    while (scrollRow <= wrappedLines.length - 1) {
                        if (lineY + 1 + font.getHeight() + row * (font.getHeight() + 1) < screenHeight - 1) {
                            g.drawString(wrappedLines[scrollRow], (screenWidth - font.stringWidth(wrappedLines[scrollRow])) / 2 + 1, lineY + 1 + font.getHeight() + row
                                            * (font.getHeight() + 1), Graphics.BOTTOM | Graphics.LEFT);

                            scrollRows++;
                            overflow = false;
                        } else {
                            scrolling = true;
                            overflow = true;
                        }

                        row++;
                        scrollRow++;
                    }
                }

                row = 0;
            }
        } else {
            // Scene band: black 110-pixel strip with the background centred for a 176-pixel image,
            // plus the shake shift.
            if (bgId > 0) {
                if (bgId == 9999) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, 110);
                    g.drawImage(portrait, (screenWidth - 176) / 2 + shift + 14, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, 110);
                    g.drawImage(portrait, (screenWidth - 176) / 2 + shift, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, 110);
            }

            // Tens digit picks the character, units the pose: 42 draws pictures 13 and 16, and 112
            // draws picture 9. Unlisted values draw nothing. Scaled entries multiply (x + shift)
            // by scale and add xOffset, so shake shifts are scaled too.
            switch (charIndex / 10) {
            case 1:
                switch (charIndex % 10) {
                case 0:
                    g.drawImage(sprites[62], 29 + shift + xOffset, (int) (1.0 * scale), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[63], (int) ((0 + shift) * scale + xOffset), (int) (30.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.drawImage(sprites[64], (int) ((2 + shift) * scale + xOffset), (int) (4.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.drawImage(sprites[63], (int) ((0 + shift) * scale + xOffset), (int) (30.0 * scale), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[65], 29 + shift + xOffset, (int) (1.0 * scale) + 1, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.drawImage(sprites[66], (int) ((1 + shift) * scale + xOffset), (int) (7.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    g.drawImage(sprites[67], (int) (shift * scale + xOffset), (int) (0.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    g.drawImage(sprites[68], (int) ((5 + shift) * scale + xOffset), (int) (1.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;
            case 3:
                switch (charIndex % 10) {
                case 0:
                    g.drawImage(sprites[31], 48 + shift, 54, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[32], 67 + shift, 6, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.drawImage(sprites[31], 48 + shift, 54, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[33], 67 + shift, 7, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.drawImage(sprites[34], 50 + shift, 7, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.drawImage(sprites[36], 62 + shift, 4, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    g.drawImage(sprites[37], 55 + shift, 7, Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    g.drawImage(sprites[35], 61 + shift, 5, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;
            case 4:
                switch (charIndex % 10) {
                case 0:
                    g.drawImage(sprites[13], 45 + shift, 48, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[14], 71 + shift, 15, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.drawImage(sprites[13], 45 + shift, 48, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[15], 71 + shift, 15, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.drawImage(sprites[13], 45 + shift, 48, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[16], 71 + shift, 15, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.drawImage(sprites[13], 45 + shift, 48, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[17], 71 + shift, 15, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    g.drawImage(sprites[13], 45 + shift, 48, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[18], 71 + shift, 15, Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    g.drawImage(sprites[13], 45 + shift, 48, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[14], 71 + shift, 15, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[19], 71 + shift, 15, Graphics.TOP | Graphics.LEFT);
                    break;
                case 6:
                    g.drawImage(sprites[13], 45 + shift, 48, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[20], 71 + shift, 15, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;
            case 9:
                switch (charIndex % 10) {
                case 0:
                    g.drawImage(sprites[53], (int) ((76 + shift) * scale + xOffset), (int) (5.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.drawImage(sprites[54], screenWidth - 76 + xOffset + shift, (int) (14.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;
            case 11:
                switch (charIndex % 10) {
                case 0:
                    g.drawImage(sprites[10], (int) ((18 + shift) * scale + xOffset), (int) (5.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.drawImage(sprites[12], (int) ((27 + shift) * scale + xOffset), (int) (0.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.drawImage(sprites[9], (int) ((16 + shift) * scale + xOffset), (int) (0.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.drawImage(sprites[8], (int) ((35 + shift) * scale + xOffset), (int) (0.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    g.drawImage(sprites[11], (int) ((23 + shift) * scale + xOffset), (int) (0.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;
            case 12:
                switch (charIndex % 10) {
                case 0:
                    g.drawImage(sprites[22], (int) ((36 + shift) * scale + xOffset), (int) (30.0 * scale) + 2, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[27], (int) ((46 + shift) * scale + xOffset), (int) (6.0 * scale) + 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.drawImage(sprites[22], (int) ((36 + shift) * scale + xOffset), (int) (30.0 * scale) + 2, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[28], (int) ((36 + shift) * scale + xOffset), (int) (6.0 * scale) + 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.drawImage(sprites[26], (int) ((33 + shift) * scale + xOffset), (int) (10.0 * scale) + 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.drawImage(sprites[29], (int) ((16 + shift) * scale + xOffset), (int) (28.0 * scale) + 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    g.drawImage(sprites[25], (int) ((34 + shift) * scale + xOffset), (int) (4.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    g.drawImage(sprites[23], (int) ((43 + shift) * scale + xOffset), (int) (5.0 * scale), Graphics.TOP | Graphics.LEFT);
                    break;
                case 6:
                    g.drawImage(sprites[24], (int) ((43 + shift) * scale + xOffset), (int) (6.0 * scale) + 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 7:
                    g.drawImage(sprites[21], (int) ((36 + shift) * scale + xOffset), (int) (30.0 * scale) + 2, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[27], (int) ((46 + shift) * scale + xOffset) + 2, (int) (6.0 * scale) + 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 8:
                    g.drawImage(sprites[30], (int) ((10 + shift) * scale + xOffset), 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;
            }

            // Press bar: captions for keys 1 and 3 in the top corners, matching
            // handleStatementInput's 1 (press) and 3 (picker), an outlined caption at y 108 and
            // the marks.
            if (pressTarget > 0) {
                String warningText = "1 " + strings[36];
                boxWidth = font.stringWidth(warningText) + 4;
                g.setColor(0, 0, 128);
                g.fillRect(0, 0, boxWidth, topBarHeight);
                g.setColor(255, 255, 255);
                g.drawRect(0, 0, boxWidth, topBarHeight);
                g.drawLine(0 + font.stringWidth("1") + 4, 0, 0 + font.stringWidth("1") + 4, topBarHeight);
                g.drawString(warningText, 0 + (boxWidth - font.stringWidth(warningText)) / 2, 0 + (topBarHeight - font.getHeight()) / 2
                        + font.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

                warningText = "3 " + strings[37];
                boxWidth = font.stringWidth(warningText) + 4;
                g.setColor(0, 0, 128);
                g.fillRect(screenWidth - boxWidth, 0, boxWidth, topBarHeight);
                g.setColor(255, 255, 255);
                g.drawRect(screenWidth - boxWidth - 1, 0, boxWidth, topBarHeight);
                g.drawLine(screenWidth - boxWidth + font.stringWidth("3") + 4, 0, screenWidth - boxWidth + font.stringWidth("3") + 4, topBarHeight);
                g.drawString(warningText, screenWidth - boxWidth + (boxWidth - font.stringWidth(warningText)) / 2, (topBarHeight - font.getHeight()) / 2
                        + font.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

                warningText = strings[39];
                g.setColor(255, 0, 0);

                // Outline: draw at each of the four offsets in red, then once plain in white.
                for (int i = 0; i < 8; i += 2) {
                    g.drawString(warningText, screenWidth - font.stringWidth(warningText) - 2 + shadowOffsets[i], 108 + shadowOffsets[i + 1],
                            Graphics.BOTTOM | Graphics.LEFT);
                }

                g.setColor(255, 255, 255);
                g.drawString(warningText, screenWidth - font.stringWidth(warningText) - 2, 108, Graphics.BOTTOM | Graphics.LEFT);

                for (int j = 0; j < marksLeft; j++) {
                    drawSprite(g, sprites[48], screenWidth - 16, j * 12 + topBarHeight + 2);
                }
            }

            // Item x depends on the background: 80 * scale for 2, 10 * scale for 0, 1, 4, 5 and 6,
            // and 45 * scale otherwise, plus xOffset.
            if (itemSprite > 0) {
                if (bgId == 2) {
                    itemX = (int) (80.0 * scale + xOffset);
                } else if (bgId != 1 && bgId != 4 && bgId != 5 && bgId != 0 && bgId != 6) {
                    itemX = (int) (45.0 * scale + xOffset);
                } else {
                    itemX = (int) (10.0 * scale + xOffset);
                }

                drawSprite(g, sprites[38 + itemSprite], itemX, 20);
            }

            if (nameId != 0) {
                labelIndex = 0;

                // Maps nameId to a caption; unlisted ids keep index 0, and 24 gives entry 6.
                switch (nameId) {
                case 1:
                    labelIndex = 0;
                    break;
                case 3:
                    labelIndex = 1;
                    break;
                case 4:
                    labelIndex = 2;
                    break;
                case 9:
                    labelIndex = 3;
                    break;
                case 11:
                    labelIndex = 4;
                    break;
                case 12:
                    labelIndex = 5;
                    break;
                case 24:
                    labelIndex = 6;
                    break;
                case 28:
                    labelIndex = 7;
                    break;
                case 29:
                    labelIndex = 8;
                    break;
                }

                labelWidth = font.stringWidth(nameLabels[labelIndex]) + 4;
                g.setColor(0, 0, 128);
                g.fillRect(0, labelY, labelWidth + 1, labelHeight);
                g.setColor(255, 255, 255);
                g.drawRect(0, labelY, labelWidth + 1, labelHeight);
                g.drawString(nameLabels[labelIndex], 0 + (labelWidth - font.stringWidth(nameLabels[labelIndex])) / 2 + 1, labelY
                        + (labelHeight - font.getHeight()) / 2 + font.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            }

            if (marksShown) {
                for (int j = 0; j < marksLeft; j++) {
                    drawSprite(g, sprites[48], screenWidth - 16, j * 12 + topBarHeight + 2);
                }
            }

            // Centre banners: outlined text above a stripe at a third of the height, blue for mode
            // 1 and red for mode 2.
            if (overlayMode == 1) {
                g.setColor(255, 255, 255);

                for (int i = 0; i < 8; i += 2) {
                    g.drawString(strings[40], (screenWidth - font.stringWidth(strings[40])) / 2 + shadowOffsets[i], screenHeight / 3 - 4
                            + shadowOffsets[i + 1], Graphics.BOTTOM | Graphics.LEFT);
                }

                g.setColor(0, 0, 255);
                g.drawString(strings[40], (screenWidth - font.stringWidth(strings[40])) / 2, screenHeight / 3 - 4, Graphics.BOTTOM | Graphics.LEFT);
                g.fillRect(0, screenHeight / 3 - 1, screenWidth, 3);
                g.setColor(255, 255, 255);
                g.fillRect(0, screenHeight / 3, screenWidth, 1);
            } else if (overlayMode == 2) {
                g.setColor(255, 255, 255);

                for (int i = 0; i < 8; i += 2) {
                    g.drawString(strings[41], (screenWidth - font.stringWidth(strings[41])) / 2 + shadowOffsets[i], screenHeight / 3 - 4
                            + shadowOffsets[i + 1], Graphics.BOTTOM | Graphics.LEFT);
                }

                g.setColor(0xFF, 0, 0);
                g.drawString(strings[41], (screenWidth - font.stringWidth(strings[41])) / 2, screenHeight / 3 - 4, Graphics.BOTTOM | Graphics.LEFT);
                g.fillRect(0, screenHeight / 3 - 1, screenWidth, 3);
                g.setColor(255, 255, 255);
                g.fillRect(0, screenHeight / 3, screenWidth, 1);
            }

            if (overlayStyle == 1 && overlayMode == 0) {
                String overlayText = strings[38];
                g.setColor(0, 0, 255);

                for (int i = 0; i < 8; i += 2) {
                    g.drawString(overlayText, 1 + shadowOffsets[i], 1 + shadowOffsets[i + 1] + font.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }

                g.setColor(0xFF, 0xFF, 0xFF);
                g.drawString(overlayText, 1, 1 + font.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // skipBars 0 adds the 3-pixel side strips; the animations pass 1 to leave them out.
        if (skipBars == 0) {
            drawLetterbox(-3, 0, 3, 110);
            drawLetterbox(screenWidth, 0, 3, 110);
        }
    }

    /**
     * White scene band for two frames, then back to the previous screen with prevScreenId 180, the
     * scene redrawn and the box cleared.
     */
    private void drawFlash(Graphics g) {
        if (animFrame < 2) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, 110);
            animFrame++;
            return;
        }

        flashCounter = 0;
        animFrame = 0;
        screenId = prevScreenId;
        prevScreenId = 180;
        drawScene(g, bgId, charIndex, nameId, 0, 0);
        clearTextBox(g);
        needsReset = true;
    }

    /**
     * Eight frames jitter picture 0 two pixels left or right, each with a vibration and about 16
     * ms of sleep; then it settles centred for about 166 ms, restarts music, clears the scene ids
     * and returns to dialogue.
     */
    private void drawGavel(Graphics g) {
        if (animFrame < 8) {
            if (!vibrationOff) {
                try {
                    Display.getDisplay(app).vibrate(300);
                } catch (Exception e) { }
            }

            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, 110);

            if (animFrame % 2 == 0) {
                drawSprite(g, sprites[0], (screenWidth - 161) / 2 - 2, 0);
            } else {
                drawSprite(g, sprites[0], (screenWidth - 161) / 2 + 2, 0);
            }

            pause(50);
            animFrame++;
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, 110);
            drawSprite(g, sprites[0], (screenWidth - 161) / 2, 0);
            pause(500);

            if (!soundOff) {
                playSound();
                sound.playQueued();
            }

            charIndex = 0;
            bgId = 0;
            nameId = 0;
            animFrame = 0;
            prevScreenId = screenId;
            screenId = 10;
            needsReset = true;
        }
    }

    /**
     * holdType from '%IG(n)': 1 uses the objection02 sound and picture 56 on the right, otherwise
     * holdit and picture 55 on the left. Entered from screen 30 by key 1, holdType stays 0 and the
     * end jumps to pressTarget.
     */
    private void drawObjectionScene(Graphics g) {
        clearTextBox(g);

        if (prevScreenId != 30) {
            argStart = 4;
            // Reads the number from index 4 of the current line and moves scriptPos to its ')' so
            // the dialogue resumes after it.
            argEnd = messageLines[scriptIndex].indexOf(")", 1);
            holdType = Integer.parseInt(messageLines[scriptIndex].substring(argStart, argEnd));
            scriptPos = argEnd;
        }

        if (!soundOff) {
            // The sound starts only on the first frame.
            if (animFrame == 0) {
                if (holdType == 1) {
                    sound.playNamed("objection02");
                } else {
                    sound.playNamed("holdit");
                }
            }
        }

        if (!vibrationOff) {
            try {
                Display.getDisplay(app).vibrate(300);
            } catch (Exception e) { }
        }

        if (holdType == 1) {
            caption = strings[63];
        } else {
            caption = strings[64];
        }

        g.setColor(0xFF, 0, 0);

        for (int i = 0; i < 8; i += 2) {
            g.drawString(caption, (screenWidth - font.stringWidth(caption)) / 2 + shadowOffsets[i], 110 + (screenHeight - 110) / 2 + shadowOffsets[i + 1], Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setColor(0xFF, 0xFF, 0xFF);
        g.drawString(caption, (screenWidth - font.stringWidth(caption)) / 2, 110 + (screenHeight - 110) / 2, Graphics.BOTTOM | Graphics.LEFT);

        // Twelve frames alternate the scene 2 pixels left and right, about 16 ms each, then a hold
        // of about 166 ms.
        if (animFrame < 12) {
            if (animFrame % 2 == 0) {
                drawScene(g, bgId, charIndex, nameId, -2, 1);

                if (holdType == 1) {
                    drawSprite(g, sprites[56], screenWidth - 4 - 106, 17);
                } else {
                    drawSprite(g, sprites[55], 4, 17);
                }
            } else {
                drawScene(g, bgId, charIndex, nameId, 2, 1);

                if (holdType == 1) {
                    drawSprite(g, sprites[56], screenWidth - 4 - 106, 17);
                } else {
                    drawSprite(g, sprites[55], 4, 17);
                }
            }

            pause(50);
            animFrame++;
        } else {
            drawScene(g, bgId, charIndex, nameId, 0, 1);

            if (holdType == 1) {
                drawSprite(g, sprites[56], screenWidth - 4 - 106, 17);
            } else {
                drawSprite(g, sprites[55], 4, 17);
            }

            pause(500);
            animFrame = 0;
            holdType = 0;

            if (prevScreenId == 30) {
                savedScriptPos = scriptPos;
                scriptIndex = 0;
                scriptPos = 0;
                pendingTarget = pressTarget;
                pressTarget = 0;
            }

            // prevScreenId ends as 130, so drawDialogue does not take this for a return from a
            // covering screen.
            prevScreenId = screenId;
            screenId = 10;
            prevScreenId = 130;
            needsReset = true;
        }
    }

    /**
     * Eight frames shake the scene with picture 56 and the first caption, without sleeping, then
     * return to the dialogue.
     */
    private void drawHoldScene(Graphics g) {
        clearTextBox(g);
        g.setColor(0xFF, 0, 0);

        for (int i = 0; i < 8; i += 2) {
            g.drawString(strings[63], (screenWidth - font.stringWidth(strings[63])) / 2 + shadowOffsets[i], 110 + (screenHeight - 110) / 2 + shadowOffsets[i + 1], Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setColor(0xFF, 0xFF, 0xFF);
        g.drawString(strings[63], (screenWidth - font.stringWidth(strings[63])) / 2, 110 + (screenHeight - 110) / 2, Graphics.BOTTOM | Graphics.LEFT);

        if (animFrame < 8) {
            if (animFrame % 2 == 0) {
                drawScene(g, bgId, charIndex, nameId, -2, 1);
                drawSprite(g, sprites[56], 4, 17);
            } else {
                drawScene(g, bgId, charIndex, nameId, 2, 1);
                drawSprite(g, sprites[56], 4, 17);
            }

            animFrame++;
        } else {
            drawScene(g, bgId, charIndex, nameId, 0, 1);
            drawSprite(g, sprites[56], 4, 17);
            animFrame = 0;
            prevScreenId = screenId;
            screenId = 10;
            needsReset = true;
        }
    }

    /**
     * Four frames alternate 3 pixels; the fifth call returns to the dialogue and steps scriptPos
     * past the command.
     */
    private void drawShakeScene(Graphics g) {
        if (animFrame < 4) {
            ++animFrame;

            if (animFrame % 2 == 0) {
                drawScene(g, bgId, charIndex, nameId, 3, 0);
            } else {
                drawScene(g, bgId, charIndex, nameId, -3, 0);
            }
        } else {
            prevScreenId = screenId;
            screenId = 10;
            scriptPos++;
            animFrame = 0;
            needsReset = true;
        }
    }

    private void drawBannerScene(Graphics g) {
        // Horizontal centre plus 6; at width 176 it is 94, so over 30 frames the right picture
        // moves from 123 to 94 and the left from 3 to 32.
        int pcW = 6 + screenWidth / 2;

        if (animFrame < holdFrames) {
            drawScene(g, bgId, charIndex, nameId, 0, 1);
            if (bannerType == 0) {
                g.setColor(0, 0, 0xFF);

                for (int i = 0; i < 8; i += 2) {
                    g.drawString(strings[62], (screenWidth - font.stringWidth(strings[62])) / 2 + shadowOffsets[i], 110 + shadowOffsets[i + 1], Graphics.BOTTOM | Graphics.LEFT);
                }

                g.setColor(0xFF, 0xFF, 0xFF);
                g.drawString(strings[62], (screenWidth - font.stringWidth(strings[62])) / 2, 110, Graphics.BOTTOM | Graphics.LEFT);
                drawSprite(g, sprites[57], (screenWidth - 168) / 2 + 2, 6 + animFrame);
                drawSprite(g, sprites[58], (screenWidth - 168) / 2 + 62, 6 + animFrame);
                drawSprite(g, sprites[59], (screenWidth - 168) / 2 + 49 + 62 + 12, 6 + animFrame);
            } else {
                g.setColor(0, 0, 0xFF);

                for (int i = 0; i < 8; i += 2) {
                    g.drawString(strings[61], (screenWidth - font.stringWidth(strings[61])) / 2 + shadowOffsets[i], 110 + shadowOffsets[i + 1], Graphics.BOTTOM | Graphics.LEFT);
                }

                g.setColor(0xFF, 0xFF, 0xFF);
                g.drawString(strings[61], (screenWidth - font.stringWidth(strings[61])) / 2, 110, Graphics.BOTTOM | Graphics.LEFT);
                drawSprite(g, sprites[58], pcW - 62 - 29 + animFrame, 36);
                drawSprite(g, sprites[59], pcW + (29 - animFrame), 36);
            }

            animFrame++;
        } else {
            // Ends the banner and restores timed text, skipping and a cleared box.
            animFrame = 0;
            prevScreenId = screenId;
            screenId = 10;
            canSkip = true;
            instantText = false;
            clearTextBox(g);
            needsReset = true;
            autoAdvance = true;
            newLine = true;
        }
    }

    private void drawSlideScene(Graphics g) {
        boolean shouldClear = false;
        boolean shouldDraw = false;

        if (slideOffset < 176) {
            drawScene(g, bgId, charIndex, nameId, 0, 1);
            // x = 36 * scale + xOffset + 176 - slideOffset; with xOffset 0 it runs 226, 196, ...
            // 76 over six frames, then holds at 50 for 60 frames.
            drawSprite(g, sprites[60], (int) (36.0 * scale + xOffset + 176.0 - slideOffset), (int) (3.0 * scale));
            slideOffset += 30;
        } else {
            shouldClear = true;
        }

        if (shouldClear) {
            if (slideCount < 60) {
                drawScene(g, bgId, charIndex, nameId, 0, 1);
                drawSprite(g, sprites[60], (int) (36.0 * scale + xOffset), (int) (3.0 * scale));
                slideCount++;
            } else {
                shouldDraw = true;
            }
        }

        if (shouldDraw) {
            // Drop phase: y grows by 2 per frame, by 6 once 14 + animFrame passes 75, and ends
            // when 14 + animFrame reaches 110; the static counters are then reset for the next
            // slide.
            if (10.0 * scale + animFrame < 110.0) {
                if (10.0 * scale + animFrame > 75.0) {
                    slideSpeed = 6;
                }

                drawScene(g, bgId, charIndex, nameId, 0, 1);
                drawSprite(g, sprites[60], (int) (36.0 * scale + xOffset), (int) (3.0 * scale + animFrame));
                animFrame += slideSpeed;
                clearTextBox(g);
            } else {
                animFrame = 0;
                slideCount = 0;
                slideOffset = 0;
                slideSpeed = 2;
                scriptPos++;
                prevScreenId = screenId;
                screenId = 10;
                needsReset = true;
            }
        }
    }

    private void drawChoiceList(Graphics g, String[] data) {
        String text = "";
        int[] targets = new int[3];
        int[] itemTops = new int[3];
        int[] itemHeights = new int[3];
        int yPos = 0;
        int optionCount = 0;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(palette[colorIndex]);

        for (int i = 0; i < data.length; i++) {
            if (data[i].length() > 1 && data[i].substring(0, 1).equals("\t")) {
                for (int j = 1; j < data[i].length(); j++) {
                    String ch = data[i].substring(j, j + 1);

                    if (ch.equals("%")) {
                        String command = data[i].substring(j + 1, j + 2);

                        if (command.equals("c")) {
                            int start = j + 3;
                            j = data[i].indexOf(")", j);
                            int value = Integer.parseInt(data[i].substring(start, j));
                            g.setColor(palette[value]);
                        } else if (command.equals("y")) {
                            yPos = font.getHeight();
                            j++;
                        } else if (command.equals("j")) {
                            int start = j + 3;
                            j = data[i].indexOf(")", j);
                            targets[optionCount] = Integer.parseInt(data[i].substring(start, j));
                            optionCount++;
                        } else if (data[i].indexOf(")", j) > 0) {
                            j = data[i].indexOf(")", j);
                        } else {
                            j++;
                        }
                    } else {
                        text = text.concat(ch);
                    }
                }

                // Entries after the first two are options and get the 21-pixel indent.
                if (i > 1) {
                    indent = 21;
                } else {
                    indent = 0;
                }

                wrappedLines = wrapText(text, screenWidth - (20 + indent));

                for (int j = 0; j <= wrappedLines.length - 1; j++) {
                    lineCount++;
                    g.drawString(wrappedLines[j], 2 + indent, yPos + 1 + j * (font.getHeight() + 1), Graphics.BOTTOM | Graphics.LEFT);
                }

                text = "";

                if (i > 1 && i < 5) {
                    itemTops[i - 2] = yPos;

                    if (wrappedLines.length - 1 > 0) {
                        itemHeights[i - 2] = (wrappedLines.length - 1) * font.getHeight() - font.getHeight() + 1;
                    } else {
                        itemHeights[i - 2] = (wrappedLines.length - 1) * font.getHeight() - font.getHeight();
                    }
                }

                yPos += font.getHeight();
            }

            // Each entry pushes the later ones down by its wrapped row count.
            yPos += font.getHeight() * lineCount;
            lineCount = 0;
        }

        // Setting prevScreenId to 20 here arms keyPressed's confirm handler for the list.
        drawSprite(g, sprites[52], 2, itemTops[choiceIndex] + itemHeights[choiceIndex]);
        prevScreenId = screenId;
        screenId = 20;
        savedScriptPos = scriptPos;

        // -7/star opens the item browser on slots 5..9 unless the browser has just closed.
        if ((keyBits & 0x400) != 0) {
            keyBits &= ~0x400;
            toggleState = true;

            if (screenId != 80 && !suppressJump) {
                prevScreenId = screenId;
                screenId = 80;
            }

            keyBits = 0;
            savedScriptPos = scriptPos;
            savedScriptIndex = scriptIndex;
            letterbox = false;
            cursor = 5;
            altRangeStart = 5;
            altRangeEnd = 10;
            rangeStart = 5;
            rangeEnd = 10;
            toggleLabelOn = false;
            viewedItem = 5;
        } else if ((keyBits & 0x40002) != 0) {
            keyBits &= ~0x40002;
            choiceIndex--;

            if (choiceIndex < 0) {
                choiceIndex = optionCount - 1;
            }
        } else if ((keyBits & 0x1000040) != 0) {
            keyBits &= ~0x1000040;
            choiceIndex++;

            if (choiceIndex > optionCount - 1) {
                choiceIndex = 0;
            }
        }

        suppressJump = false;
        // The highlighted option's target is always pending, so confirm in keyPressed only
        // restarts playback on it.
        pendingTarget = targets[choiceIndex];
    }

    /**
     * Sleeps a third of delay ms: pause(50) sleeps 16 ms and pause(3000) one second; interruptions
     * are ignored.
     */
    private static void pause(int delay) {
        try {
            Thread.sleep(delay / 3);
        } catch (Exception e) { }
    }

    /**
     * Targets below 1999 are found through messageIds and the cached split of their record; 1999
     * starts the credits pages; larger targets come from records[recordIndex]. The matching
     * 'mes(N)' part becomes messageLines, and screenId picks the handler that draws this frame.
     */
    private void dispatchScript(Graphics g, int target) {
        String[] parts;
        int dataLength;
        String type = "mes";
        
        if (target < 1999) {
            // The inner break only leaves the row, so a later row listing the same target would
            // win.
            for (int i = 0; i < messageIds.length; i++) {
                for (int j = 0; j < messageIds[i].length; j++) {
                    if (messageIds[i][j] == target) {
                        foundRecord = i;
                        break;
                    }
                }
            }
            
            if (foundRecord < 0) {
                pendingTarget = 0;
                return;
            }
            
            // Split once per record and kept in recordParts until cachedRecord changes or is reset
            // to -1.
            if (foundRecord != cachedRecord) {
                dataLength = recordLength(foundRecord);
                if (dataLength <= 0) {
                    pendingTarget = 0;
                    return;
                }
                cachedRecord = foundRecord;
                recordText = new String(records[foundRecord], 0, dataLength);
                recordParts = splitString(recordText, "&");
            }
            
            // Each part starts with 'mes(N)'; the part whose N equals the target becomes
            // messageLines. Parts need at least three characters for the prefix test.
            for (int i = 0; i < recordParts.length; i++) {
                String currentPart = recordParts[i].substring(0, type.length());
                
                if (currentPart.equals(type)) {
                    String data = recordParts[i];
                    int index = data.indexOf(")", 1);
                    int dataNum = Integer.parseInt(data.substring(type.length() + 1, index));
                    
                    if (dataNum == target) {
                        try {
                            messageLines = splitString(data, "\n");
                        } catch (Exception e) {
                        }
                        
                        try {
                            softKeyLabels[0] = null;
                            softKeyLabels[1] = null;
                            
                            // Exceptions from any handler are swallowed, which skips the rest of
                            // that frame's handling.
                            switch (screenId) {
                            case 2:
                                softKeyLabels[0] = null;
                                softKeyLabels[1] = null;
                                drawSaveConfirm(g);
                                break;
                            case 3:
                                softKeyLabels[0] = null;
                                softKeyLabels[1] = null;
                                drawLoadConfirm(g);
                                break;
                            case 10:
                                if (pastIntro) {
                                    softKeyLabels[0] = strings[22];
                                    softKeyLabels[1] = strings[20];
                                } else {
                                    softKeyLabels[0] = null;
                                    softKeyLabels[1] = strings[19];
                                }
                                drawDialogue(g, messageLines);
                                break;
                            case 20:
                                softKeyLabels[0] = null;
                                softKeyLabels[1] = strings[20];
                                drawChoiceList(g, choices);
                                break;
                            case 30:
                                softKeyLabels[0] = strings[22];
                                softKeyLabels[1] = strings[20];
                                handleStatementInput();
                                break;
                            case 40:
                                softKeyLabels[0] = null;
                                softKeyLabels[1] = strings[15];
                                
                                if (viewedItem == -1) {
                                    viewedItem = 5;
                                }
                                drawScene(g, bgId, charIndex, nameId, 0, 0);
                                break;
                            case 50:
                                softKeyLabels[0] = strings[22];
                                softKeyLabels[1] = strings[20];
                                handleWaitInput();
                                break;
                            case 60:
                                softKeyLabels[0] = strings[15];
                                softKeyLabels[1] = null;
                                drawMainMenu(g);
                                break;
                            case 70:
                                softKeyLabels[0] = strings[22];
                                softKeyLabels[1] = strings[20];
                                handleWaitInput();
                                break;
                            case 80:
                                softKeyLabels[0] = null;
                                softKeyLabels[1] = strings[15];
                                
                                if (viewedItem == -1) {
                                    viewedItem = 5;
                                }
                                drawScene(g, bgId, charIndex, nameId, 0, 0);
                                break;
                            case 110:
                                softKeyLabels[0] = strings[22];
                                softKeyLabels[1] = strings[20];
                                drawPresentAnimation(g);
                                break;
                            case 120:
                                drawGavel(g);
                                break;
                            case 130:
                                drawObjectionScene(g);
                                break;
                            case 140:
                                drawHoldScene(g);
                                break;
                            case 150:
                                drawBannerScene(g);
                                break;
                            case 160:
                                drawSlideScene(g);
                                break;
                            case 170:
                                drawShakeScene(g);
                                break;
                            case 180:
                                drawFlash(g);
                                break;
                            case 190:
                                softKeyLabels[0] = null;
                                softKeyLabels[1] = strings[19];
                                drawIntro(g);
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return;
        }

        // 1999 starts the credits pages: state 3 with the layout counters reset and the top below
        // the header (10 + 79 + font height).
        if (target == 1999) {
            state = 3;
            lineY = 0;
            lineIndex = -1;
            pageIndex = 0;
            textTop = 10;
            lineOffset = 0;
            textTop += 79 + font.getHeight();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }

        // Other targets come from records[recordIndex] without caching; the handling below matches
        // the branch above.
        dataLength = recordLength(recordIndex);
        recordText = new String(records[recordIndex], 0, dataLength);
        parts = splitString(recordText, "&");
        
        for (int i = 0; i < parts.length; i++) {
            String currentPart = parts[i].substring(0, type.length());
            
            if (currentPart.equals(type)) {
                String data = parts[i];
                int index = data.indexOf(")", 1);
                int dataNum = Integer.parseInt(data.substring(type.length() + 1, index));
                
                if (dataNum == target) {
                    try {
                        messageLines = splitString(data, "\n");
                    } catch (Exception e) {
                    }
                    
                    try {
                        softKeyLabels[0] = null;
                        softKeyLabels[1] = null;
                        
                        switch (screenId) {
                        case 2:
                            softKeyLabels[0] = null;
                            softKeyLabels[1] = null;
                            drawSaveConfirm(g);
                            break;
                        case 3:
                            softKeyLabels[0] = null;
                            softKeyLabels[1] = null;
                            drawLoadConfirm(g);
                            break;
                        case 10:
                            if (pastIntro) {
                                softKeyLabels[0] = strings[22];
                                softKeyLabels[1] = strings[20];
                            } else {
                                softKeyLabels[0] = null;
                                softKeyLabels[1] = strings[19];
                            }
                            drawDialogue(g, messageLines);
                            break;
                        case 20:
                            softKeyLabels[0] = null;
                            softKeyLabels[1] = strings[20];
                            drawChoiceList(g, choices);
                            break;
                        case 30:
                            softKeyLabels[0] = strings[22];
                            softKeyLabels[1] = strings[20];
                            handleStatementInput();
                            break;
                        case 40:
                            softKeyLabels[0] = null;
                            softKeyLabels[1] = strings[15];
                            
                            if (viewedItem == -1) {
                                viewedItem = 5;
                            }
                            drawScene(g, bgId, charIndex, nameId, 0, 0);
                            break;
                        case 50:
                            softKeyLabels[0] = strings[22];
                            softKeyLabels[1] = strings[20];
                            handleWaitInput();
                            break;
                        case 60:
                            softKeyLabels[0] = strings[15];
                            softKeyLabels[1] = null;
                            drawMainMenu(g);
                            break;
                        case 70:
                            softKeyLabels[0] = strings[22];
                            softKeyLabels[1] = strings[20];
                            handleWaitInput();
                            break;
                        case 80:
                            softKeyLabels[0] = null;
                            softKeyLabels[1] = strings[15];
                            
                            if (viewedItem == -1) {
                                viewedItem = 5;
                            }
                            drawScene(g, bgId, charIndex, nameId, 0, 0);
                            break;
                        case 110:
                            softKeyLabels[0] = strings[22];
                            softKeyLabels[1] = strings[20];
                            drawPresentAnimation(g);
                            break;
                        case 120:
                            drawGavel(g);
                            break;
                        case 130:
                            drawObjectionScene(g);
                            break;
                        case 140:
                            drawHoldScene(g);
                            break;
                        case 150:
                            drawBannerScene(g);
                            break;
                        case 160:
                            drawSlideScene(g);
                            break;
                        case 170:
                            drawShakeScene(g);
                            break;
                        case 180:
                            drawFlash(g);
                            break;
                        case 190:
                            softKeyLabels[0] = null;
                            softKeyLabels[1] = strings[19];
                            drawIntro(g);
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Text box under the 110-pixel scene band: black fill with a white border; every text position
     * assumes it starts at y 110.
     */
    private static void clearTextBox(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 110, screenWidth, screenHeight - 110);
        g.setColor(255, 255, 255);
        g.drawRect(0, 110, screenWidth - 1, screenHeight - 110 - 1);
    }

    /**
     * Pause menu (screen 60): sound, vibration, save and the second prompt, redrawn each frame;
     * returns the selected index.
     */
    private int drawMainMenu(Graphics g) {
        String[] menuItems = new String[4];
        menuItems[0] = strings[28];
        menuItems[1] = strings[30];
        menuItems[2] = strings[42];
        menuItems[3] = strings[43];

        g.setColor(0, 0, 80);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);

        if (soundOff) {
            menuItems[0] = strings[29];
        } else {
            menuItems[0] = strings[28];
        }

        if (!vibrationOff) {
            menuItems[1] = strings[30];
        } else {
            menuItems[1] = strings[31];
        }

        int yPos = 10 + font.getHeight();

        for (int i = 0; i < menuItems.length; i++) {
            String menuText = menuItems[i];
            g.drawString(menuText, (screenWidth - font.stringWidth(menuText)) / 2, yPos, Graphics.BOTTOM | Graphics.LEFT);
            // Rows are font height + 22 apart; with height 14, baselines fall at 24, 60, 96 and
            // 132, and the cursor's top sits one font height above the chosen baseline.
            yPos += font.getHeight() + 4 + 18;
        }

        g.drawImage(sprites[52], (screenWidth - font.stringWidth(menuItems[mainMenuIndex])) / 2 - 18 - 2, 10 + font.getHeight() + mainMenuIndex
                * (font.getHeight() + 4 + 18) - font.getHeight(), Graphics.TOP | Graphics.LEFT);

        if ((keyBits & 0x200100) != 0) {
            keyBits &= ~0x200100;

            // Turning sound on restarts the current music at once; turning it off stops playback
            // and forgets the last id.
            if (mainMenuIndex == 0) {
                if (soundOff) {
                    soundOff = !soundOff;
                    playSound();
                    sound.playQueued();
                } else {
                    soundOff = !soundOff;
                    lastSoundId = -1;
                    sound.stopPlayback();
                }
            } else if (mainMenuIndex == 1) {
                vibrationOff = !vibrationOff;

                if (!vibrationOff) {
                    Display.getDisplay(app).vibrate(300);
                }
            } else if (mainMenuIndex == 2) {
                // Opens the save prompt with yes preselected.
                confirmIndex = 0;
                prevScreenId = screenId;
                screenId = 2;
                savedScriptPos = scriptPos;
            } else if (mainMenuIndex == 3) {
                prevScreenId = screenId;
                screenId = 3;
                savedScriptPos = scriptPos;
            }
        } else if ((keyBits & 0x1000040) != 0) {
            keyBits &= ~0x1000040;

            if (mainMenuIndex == menuItems.length - 1) {
                mainMenuIndex = 0;
            } else {
                mainMenuIndex++;
            }
        } else if ((keyBits & 0x40002) != 0) {
            keyBits &= ~0x40002;

            if (mainMenuIndex == 0) {
                mainMenuIndex = menuItems.length - 1;
            } else {
                mainMenuIndex--;
            }
        } else if ((keyBits & 0x200) != 0) {
            // -6 goes back to the picker if it opened the menu, otherwise it replays the saved
            // line with instant text.
            keyBits &= ~0x200;

            if (prevScreenId == 40) {
                screenId = 40;
            } else {
                mainMenuIndex = 0;
                scriptIndex = savedScriptIndex;
                scriptPos = 0;
                savedScriptPos = 0;
                screenId = 10;
                instantText = true;
            }

            drawScene(g, bgId, charIndex, nameId, 0, 0);
        }

        return mainMenuIndex;
    }

    /**
     * Yes/no prompt; yes writes the save and shows the done message, no returns to screen 60, and
     * up/down flip the choice.
     */
    private void drawSaveConfirm(Graphics g) {
        g.setColor(0, 0, 80);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);

        int yPos = 10 + font.getHeight();
        currentLine = strings[44];
        wrappedLines = wrapText(currentLine, screenWidth - 5);

        // scriptIndex is reused as the loop counter, so it ends equal to the prompt's wrapped line
        // count; resuming relies on savedScriptIndex.
        for (scriptIndex = 0; scriptIndex <= wrappedLines.length - 1; scriptIndex++) {
            g.drawString(wrappedLines[scriptIndex], (screenWidth - font.stringWidth(wrappedLines[scriptIndex])) / 2 + 1, yPos + 1 + scriptIndex * (font.getHeight() + 1),
                         Graphics.BOTTOM | Graphics.LEFT);
        }

        yPos += font.getHeight() * scriptIndex + 10 + 18;
        currentLine = strings[45];
        g.drawString(currentLine, (screenWidth - font.stringWidth(currentLine)) / 2, yPos, Graphics.BOTTOM | Graphics.LEFT);
        yPos += font.getHeight() + 10 + 18;
        currentLine = strings[46];
        g.drawString(currentLine, (screenWidth - font.stringWidth(currentLine)) / 2, yPos, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(sprites[52], (screenWidth - font.stringWidth("Yes")) / 2 - 18 - 3, font.getHeight() * scriptIndex + font.getHeight() + confirmIndex
                * (font.getHeight() + 18 + 10) + font.getHeight(), Graphics.TOP | Graphics.LEFT);

        if ((keyBits & 0x200100) != 0) {
            keyBits &= ~0x200100;

            if (confirmIndex == 0) {
                RecordStore recordStore = null;

                try {
                    try {
                        // When the store already holds data it is deleted and recreated, so the
                        // new save becomes its only record and loadSaveData can read record id 1,
                        // the first id a fresh store gives out.
                        recordStore = RecordStore.openRecordStore("SR", true);

                        if (recordStore.getNumRecords() != 0) {
                            recordStore.closeRecordStore();
                            RecordStore.deleteRecordStore("SR");
                            recordStore = RecordStore.openRecordStore("SR", true);
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        int soundFlag;
                        // Stored inverted: 0 when enabled, 1 when disabled.
                        if (!soundOff) {
                            soundFlag = 0;
                        } else {
                            soundFlag = 1;
                        }

                        int vibrateFlag;
                        if (!vibrationOff) {
                            vibrateFlag = 0;
                        } else {
                            vibrateFlag = 1;
                        }

                        // This order must match loadSaveData exactly; every field is a 4-byte int,
                        // and flagTable adds one int per slot.
                        dos.writeInt(soundFlag);
                        dos.writeInt(vibrateFlag);
                        dos.writeInt(language);
                        dos.writeInt(overlayStyle);
                        dos.writeInt(marksLeft);

                        for (int i = 0; i < flagTable.length; i++) {
                            dos.writeInt(flagTable[i]);
                        }

                        dos.writeInt(soundId);
                        dos.writeInt(pendingTarget);
                        dos.writeInt(pressTarget);
                        dos.writeInt(bgId);
                        dos.writeInt(charIndex);
                        dos.writeInt(nameId);
                        dos.writeInt(savedScriptIndex);
                        dos.writeInt(blockStart);
                        dos.writeInt(expectedItem);
                        dos.writeInt(presentTarget);
                        dos.writeInt(savedTarget);
                        dos.writeInt(rightJumpTarget);
                        dos.writeInt(leftJumpTarget);
                        firstRun = false;

                        byte[] saveData = baos.toByteArray();
                        recordStore.addRecord(saveData, 0, saveData.length);
                    } finally {
                        if (recordStore != null) {
                            recordStore.closeRecordStore();
                        }
                    }
                } catch (Exception e) {
                    System.out.println(e);
                    g.setColor(0xFF, 0xFF, 0xFF);
                    drawText(g, e.toString(), 0, screenHeight / 2);
                }

                // Shows the done message in two wrapped parts around mid-screen and moves to
                // screen 100, where confirm returns to the menu.
                g.setColor(0, 0, 80);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                currentLine = strings[47];
                wrappedLines = wrapText(currentLine, screenWidth - 5);

                for (scriptIndex = 0; scriptIndex <= wrappedLines.length - 1; scriptIndex++) {
                    g.drawString(wrappedLines[scriptIndex], (screenWidth - font.stringWidth(wrappedLines[scriptIndex])) / 2 + 1, screenHeight / 2 - scriptIndex * font.getHeight() + 1
                                    + scriptIndex * (font.getHeight() + 1), Graphics.BOTTOM | Graphics.LEFT);
                }

                yPos = scriptIndex * (font.getHeight() + 1);
                currentLine = strings[48];
                wrappedLines = wrapText(currentLine, screenWidth - 5);

                for (scriptIndex = 0; scriptIndex <= wrappedLines.length - 1; scriptIndex++) {
                    g.drawString(wrappedLines[scriptIndex], (screenWidth - font.stringWidth(wrappedLines[scriptIndex])) / 2 + 1, yPos + screenHeight / 2 + scriptIndex
                                    * (font.getHeight() + 1), Graphics.BOTTOM | Graphics.LEFT);
                }

                prevScreenId = screenId;
                screenId = 100;
                savedScriptPos = scriptPos;
            } else {
                prevScreenId = screenId;
                screenId = 60;
                savedScriptPos = scriptPos;
            }
        } else if ((keyBits & 0x1040042) != 0) {
            keyBits &= ~0x1040042;

            if (confirmIndex == 0) {
                confirmIndex = 1;
            } else {
                confirmIndex = 0;
            }
        }
    }

    /**
     * Same layout as the save prompt; yes stops music and returns to the title (state 1) with the
     * script position cleared, and no returns to screen 60.
     */
    private void drawLoadConfirm(Graphics g) {
        g.setColor(0, 0, 80);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);

        int yPos = 10 + font.getHeight();
        currentLine = strings[43];
        wrappedLines = wrapText(currentLine, screenWidth - 5);

        for (scriptIndex = 0; scriptIndex <= wrappedLines.length - 1; scriptIndex++) {
            g.drawString(wrappedLines[scriptIndex], (screenWidth - font.stringWidth(wrappedLines[scriptIndex])) / 2 + 1, yPos + 1 + scriptIndex * (font.getHeight() + 1),
                         Graphics.BOTTOM | Graphics.LEFT);
        }

        yPos += font.getHeight() * scriptIndex + 10 + 18;
        currentLine = strings[45];
        g.drawString(currentLine, (screenWidth - font.stringWidth(currentLine)) / 2, yPos, Graphics.BOTTOM | Graphics.LEFT);
        yPos += font.getHeight() + 10 + 18;
        currentLine = strings[46];
        g.drawString(currentLine, (screenWidth - font.stringWidth(currentLine)) / 2, yPos, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(sprites[52], (screenWidth - font.stringWidth("Yes")) / 2 - 18 - 3, font.getHeight() * scriptIndex + font.getHeight() + confirmIndex
                * (font.getHeight() + 10 + 18) + font.getHeight(), Graphics.TOP | Graphics.LEFT);

        if ((keyBits & 0x200100) != 0) {
            keyBits &= ~0x200100;

            if (confirmIndex == 0) {
                lastSoundId = -1;
                sound.stopPlayback();
                itemSprite = 0;
                instantText = true;
                prevScreenId = screenId;
                screenId = 10;
                scriptIndex = 0;
                scriptPos = 0;
                savedScriptPos = 0;
                state = 1;
            } else {
                prevScreenId = screenId;
                screenId = 60;
                savedScriptPos = scriptPos;
            }
        } else if ((keyBits & 0x1040042) != 0) {
            keyBits &= ~0x1040042;

            if (confirmIndex == 0) {
                confirmIndex = 1;
            } else {
                confirmIndex = 0;
            }
        }
    }

    /**
     * Reads the first record in the order drawSaveConfirm wrote it and restores settings,
     * counters, item flags and scene state. An empty store changes nothing; a read error midway
     * keeps the fields already read.
     */
    private void loadSaveData() {
        RecordStore recordStore = null;
        canSkip = true;
        instantText = false;
        
        try {
            try {
                recordStore = RecordStore.openRecordStore("SR", true);
                
                if (recordStore.getNumRecords() != 0) {
                    byte[] savedData = recordStore.getRecord(1);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(savedData));
                    int soundFlag = dis.readInt();
                    
                    if (soundFlag == 0) {
                        soundOff = false;
                    } else {
                        soundOff = true;
                    }
                    
                    int vibrateFlag = dis.readInt();
                    
                    if (vibrateFlag == 0) {
                        vibrationOff = false;
                    } else {
                        vibrationOff = true;
                    }
                    
                    language = dis.readInt();
                    overlayStyle = dis.readInt();
                    marksLeft = dis.readInt();
                    
                    for (int i = 0; i < flagTable.length; i++) {
                        flagTable[i] = (byte) dis.readInt();
                    }
                    
                    soundId = dis.readInt();
                    pendingTarget = dis.readInt();
                    pressTarget = dis.readInt();
                    bgId = dis.readInt();
                    charIndex = dis.readInt();
                    nameId = dis.readInt();
                    // Resumes one line before the stored index, at position 0.
                    scriptIndex = dis.readInt() - 1;
                    blockStart = dis.readInt();
                    scriptPos = 0;
                    expectedItem = dis.readInt();
                    presentTarget = dis.readInt();
                    savedTarget = dis.readInt();
                    rightJumpTarget = dis.readInt();
                    leftJumpTarget = dis.readInt();
                    
                    // The loop needs the background picture loaded: 9999 uses picture 1, anything
                    // else 2 + bgId - 1.
                    if (bgId != 0) {
                        do {
                            if (bgId == 9999) {
                                portrait = sprites[1];
                            } else {
                                portrait = sprites[2 + bgId - 1];
                            }
                        } while (portrait == null);
                    }
                    
                    dis.close();
                }
            } catch (Exception e) {
            } finally {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
        } catch (Exception e) {
            Graphics g = backBuffer.getGraphics();
            g.setColor(0xFF, 0xFF, 0xFF);
            drawText(g, e.toString(), 0, screenHeight / 2);
        }
    }

    /**
     * Byte length of a record; the record must have been read in loading.
     */
    private static int recordLength(int id) {
        return records[id].length;
    }

    /**
     * Each pass repaints synchronously, since serviceRepaints waits for paint to finish, then
     * sleeps 1 ms while text is fast-forwarded on the dialogue screen and 8 ms otherwise.
     */
    public final void run() {
        while (running) {
            repaint();
            serviceRepaints();
            
            int delay;
            
            if (instantText && screenId == 10) {
                delay = 1;
            } else {
                delay = 8;
            }
            
            try {
                Thread.sleep(delay);
            } catch (Exception e) { }
        }
        
        // Reset so a later loop can run, then the MIDlet is asked to exit.
        running = true;
        System.gc();
        app.exitApp();
    }

    /**
     * Maps a script music number to a track index and cues it, e.g. 22 to track 7; other numbers
     * leave the track as it was. Callers follow with playQueued.
     */
    private void playSound() {
        if (!soundOff) {
            try {
                if (soundId == 8) {
                    sound.currentTrack = 0;
                    sound.cueTrack();
                } else if (soundId == 24) {
                    sound.currentTrack = 1;
                    sound.cueTrack();
                } else if (soundId == 13) {
                    sound.currentTrack = 2;
                    sound.cueTrack();
                } else if (soundId == 10) {
                    sound.currentTrack = 3;
                    sound.cueTrack();
                } else if (soundId == 3) {
                    sound.currentTrack = 4;
                    sound.cueTrack();
                } else if (soundId == 0) {
                    sound.currentTrack = 5;
                    sound.cueTrack();
                } else if (soundId == 11) {
                    sound.currentTrack = 6;
                    sound.cueTrack();
                } else if (soundId == 22) {
                    sound.currentTrack = 7;
                    sound.cueTrack();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called when the canvas is hidden: stop sound and flag paint to resume on return.
     */
    protected final void hideNotify() {
        hiddenFlag = 1;
        lastSoundId = -1;

        if (sound != null) {
            sound.stopPlayback();
        }
    }

    /**
     * White screen with strings[66] wrapped from a third of the height down and the logo below the
     * text; an exception leaves whatever was drawn.
     */
    private void drawSplashLogo(Graphics g) {
        try {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            Image logo = Image.createImage("/n.png");
            int row = 0;
            String text = strings[66];
            int centerY = screenHeight / 3;
            wrappedLines = wrapText(text, screenWidth - 5);
            g.setColor(0, 0, 0);

            for (int i = 0; i <= wrappedLines.length - 1; i++) {
                int yPos = centerY + row * (font.getHeight() + 1) + font.getHeight();

                if (yPos < screenHeight - font.getHeight()) {
                    g.drawString(wrappedLines[i], (screenWidth - font.stringWidth(wrappedLines[i])) / 2, yPos, Graphics.BOTTOM | Graphics.LEFT);
                    row++;
                }
            }

            g.drawImage(logo, (screenWidth - logo.getWidth()) / 2, centerY + (wrappedLines.length + 1) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }

    /**
     * Greedy wrap at spaces and newlines: when the text from lineStart to the current break
     * reaches maxWidth, the line ends at the previous break. 'aa bb cc' where 'aa bb' is too wide
     * yields 'aa' first. The input must be non-empty and wrap to at most 30 lines.
     */
    private static String[] wrapText(String text, int maxWidth) {
        int lastBreak = 0;
        int lineStart = 0;
        int lineIndex = 0;
        wrappedLines = new String[30];

        for (int i = 0; i < text.length(); i += 1) {
            if ((text.charAt(i) == ' ') || (text.charAt(i) == '\n')) {
                // Uses >=, so a line exactly maxWidth wide is broken too.
                if (font.stringWidth(text.substring(lineStart, i)) >= maxWidth) {
                    wrappedLines[lineIndex++] = text.substring(lineStart, lastBreak);
                    lineStart = lastBreak + 1;
                } else if (text.charAt(i) == '\n') {
                    wrappedLines[lineIndex++] = text.substring(lineStart, i);
                    lineStart = i + 1;
                }
                lastBreak = i;
            }
        }

        // Measures the remainder without its last character to decide whether the tail needs one
        // more break.
        if (font.stringWidth(text.substring(lineStart, text.length() - 1)) >= maxWidth) {
            wrappedLines[lineIndex++] = text.substring(lineStart, lastBreak);
            lineStart = lastBreak + 1;
        }

        wrappedLines[lineIndex++] = text.substring(lineStart);
        // Copies the used slots into an array of the exact line count.
        String[] result = new String[lineIndex];
        System.arraycopy(wrappedLines, 0, result, 0, result.length);
        return result;
    }

    /**
     * Loading screen: title image on top, loading text at the bottom drawn from its last line
     * upward, and a bar whose fill is (screenWidth - 22) * loaded / total, e.g. 77 pixels for 27
     * of 54 at width 176; total must not be 0.
     */
    private static void drawProgress(Graphics g, int loaded, int total, int unusedParam) {
        g.setFont(font);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, 10, Graphics.TOP | Graphics.LEFT);
        int barY = titleImage.getHeight() + screenHeight / 4;
        g.setColor(255, 255, 255);
        String[] lines = wrapText(strings[8], screenWidth - 10);

        for (int i = lines.length - 1; i >= 0; i -= 1) {
            g.drawString(lines[i], (screenWidth - font.stringWidth(lines[i])) / 2, screenHeight - 5
                    - (lines.length - 1 - i) * (font.getHeight() + 2), Graphics.BOTTOM | Graphics.LEFT);
        }

        g.drawRect(10, barY, screenWidth - 20, 4);
        g.fillRect(10 + 2, barY + 2, (screenWidth - 22) * loaded / total, 1);
    }

    /**
     * Screens 50 and 70: -6 opens the pause menu on item 0 with the position saved, and -7/star
     * opens the item browser on slots 5..9; confirm is handled in keyPressed.
     */
    private void handleWaitInput() {
        if ((keyBits & 0x200) != 0) {
            keyBits &= ~0x200;
            prevScreenId = screenId;
            screenId = 60;
            savedScriptIndex = scriptIndex;
            savedScriptPos = scriptPos;
            mainMenuIndex = 0;
        } else if ((keyBits & 0x400) != 0) {
            keyBits &= ~0x400;
            toggleState = true;
            dialogBoxOn = true;
            overflow = true;
            scrollRow = 0;
            scrollRows = 0;

            if (screenId != 80) {
                if (!suppressJump) {
                    prevScreenId = 10;
                    screenId = 80;
                }
            }

            keyBits = 0;
            savedScriptPos = scriptPos;
            savedScriptIndex = scriptIndex;
            letterbox = false;
            cursor = 5;
            altRangeStart = 5;
            altRangeEnd = 10;
            rangeStart = 5;
            rangeEnd = 10;
            toggleLabelOn = false;
            viewedItem = 5;
        }

        // Cleared on every call, so the guard blocks only the first call after the browser closes.
        suppressJump = false;
    }

    /**
     * Screen 30: the same keys as the wait screens, plus key 1 (press, only with a press target)
     * and key 3 (the item picker on slots 5..9).
     */
    private void handleStatementInput() {
        if ((keyBits & 0x200) != 0) {
            keyBits &= ~0x200;
            prevScreenId = screenId;
            screenId = 60;
            savedScriptIndex = scriptIndex;
            savedScriptPos = scriptPos;
            mainMenuIndex = 0;
        } else if ((keyBits & 0x20000) != 0 && pressTarget > 0) {
            keyBits &= ~0x20000;
            animFrame = 0;
            prevScreenId = screenId;
            screenId = 130;
        } else if ((keyBits & 0x80000) != 0 || (keyBits & 0x400) != 0) {
            if ((keyBits & 0x400) != 0) {
                keyBits &= ~0x400;
                toggleState = true;
                dialogBoxOn = true;
                overflow = true;
                scrollRow = 0;
                scrollRows = 0;

                if (screenId != 80) {
                    if (!suppressJump) {
                        prevScreenId = 10;
                        screenId = 80;
                    }
                }

                keyBits = 0;
                savedScriptPos = scriptPos;
                savedScriptIndex = scriptIndex;
                letterbox = false;
                cursor = 5;
                altRangeStart = 5;
                altRangeEnd = 10;
                rangeStart = 5;
                rangeEnd = 10;
                toggleLabelOn = false;
                viewedItem = 5;
            } else {
                keyBits &= ~0x80000;
                toggleState = true;
                dialogBoxOn = false;
                prevScreenId = screenId;
                screenId = 40;
                savedScriptPos = scriptPos;
                savedScriptIndex = scriptIndex;
                letterbox = false;
                cursor = 5;
                rangeStart = 5;
                rangeEnd = 10;
                toggleLabelOn = false;
                viewedItem = 5;
            }
        }

        suppressJump = false;
    }

    /**
     * Screen 110: pressTarget is cleared and viewedItem set to -1, so the scene band draws without
     * the press bar; twelve frames shake with the chosen caption and picture.
     */
    private void drawPresentAnimation(Graphics g) {
        viewedItem = -1;
        pendingSound = soundId;

        if (!vibrationOff) {
            try {
                Display.getDisplay(app).vibrate(300);
            } catch (Exception e) { }
        }

        pressTarget = 0;
        clearTextBox(g);
        g.setColor(0xFF, 0, 0);

        for (int i = 0; i < 8; i += 2) {
            g.drawString(caption, (screenWidth - font.stringWidth(caption)) / 2 + shadowOffsets[i], 110 + (screenHeight - 110) / 2 + shadowOffsets[i + 1],
                         Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setColor(0xFF, 0xFF, 0xFF);
        g.drawString(caption, (screenWidth - font.stringWidth(caption)) / 2, 110 + (screenHeight - 110) / 2, Graphics.BOTTOM | Graphics.LEFT);

        if (animFrame < 12) {
            if (animFrame % 2 == 0) {
                drawScene(g, bgId, charIndex, nameId, -2, 1);
                drawSprite(g, captionImage, 4, (110 - captionImage.getHeight()) / 2);
            } else {
                drawScene(g, bgId, charIndex, nameId, 2, 1);
                drawSprite(g, captionImage, 4, (110 - captionImage.getHeight()) / 2);
            }

            pause(50);
        } else {
            drawScene(g, bgId, charIndex, nameId, 0, 1);
            drawSprite(g, captionImage, 4, (110 - captionImage.getHeight()) / 2);
            pause(500);

            // Right item: jump to presentTarget. Wrong item: unless the current command is 'm',
            // keep the block in savedTarget and play block 9999, which drawDialogue ends by
            // returning to savedTarget.
            if (expectedItem == selectedIndex) {
                pendingTarget = presentTarget;
                presentTarget = 0;
                expectedItem = -1;
                scriptPos = 0;
                scriptIndex = 0;
                savedScriptPos = scriptPos;
            } else {
                if (!currentCommand.equals("m")) {
                    savedTarget = pendingTarget;
                    pendingTarget = 9999;
                    scriptPos = 0;
                    scriptIndex = 0;
                    savedScriptPos = scriptPos;
                }
            }

            prevScreenId = screenId;
            screenId = 10;
            viewedItem = -1;
            cursor = -1;
            needsReset = true;
            skipNext = false;
            animFrame = 0;
            selectedIndex = -1;
            flipText = false;
            dialogBoxOn = true;
        }

        // Also runs after the reset, so the counter ends at 1.
        animFrame++;
    }

    /**
     * Text pages for title items 4 and 5: a heading at the top while unscrolled and four
     * paragraphs below. Confirm scrolls one row and wraps to the top past the end; -7/star returns
     * to the title.
     */
    private void drawCredits(Graphics g, boolean about) {
        String[] creditsText = new String[4];
        int scrollLimit;
        
        if (about) {
            creditsText[0] = strings[67] + " 1.0.1";
            creditsText[1] = strings[68];
            creditsText[2] = strings[69];
            creditsText[3] = strings[70];
            scrollLimit = -3;
        } else {
            creditsText[0] = strings[73];
            creditsText[1] = strings[74];
            creditsText[2] = " ";
            creditsText[3] = " ";
            scrollLimit = 2;
        }
        
        int visibleLines = 0;
        int totalLines = 0;
        int yPos = font.getHeight() * 3;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);

        if (about) {
            wrappedLines = wrapText(strings[32], screenWidth - 5);
        } else {
            wrappedLines = wrapText(strings[33], screenWidth - 5);
        }

        if (creditsScroll == 0) {
            for (int i = 0; i <= wrappedLines.length - 1; i++) {
                g.drawString(wrappedLines[i], (screenWidth - font.stringWidth(wrappedLines[i])) / 2, 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        for (int i = 0; i < creditsText.length; i++) {
            wrappedLines = wrapText(creditsText[i], screenWidth - 20);
            
            for (int j = 0; j <= wrappedLines.length - 1; j++) {
                // Rows move up one row (font height + 1) per scroll step, and each paragraph
                // starts two font heights lower than the one before.
                int baseY = yPos + 1 + (j - creditsScroll) * (font.getHeight() + 1) + i * (font.getHeight() << 1);
                
                if (baseY < screenHeight - font.getHeight()) {
                    g.drawString(wrappedLines[j], 2, baseY, Graphics.BOTTOM | Graphics.LEFT);
                    
                    // The about page adds two more lines below its last paragraph when they fit.
                    if (about && i == creditsText.length - 1 && baseY + (font.getHeight() << 1) < screenHeight - font.getHeight()) {
                        g.drawString(strings[71], 2, baseY + font.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(strings[72], 2, baseY + (font.getHeight() << 1), Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                
                totalLines++;
            }
            
            yPos += font.getHeight() * (wrappedLines.length - 1);
            visibleLines++;
        }
        
        // More-arrow while scrolling can go on; scrollLimit moves the stop point, -3 for the about
        // page and 2 for the other.
        if (creditsScroll < totalLines - scrollLimit - visibleLines) {
            drawSprite(g, sprites[69], (screenWidth - sprites[69].getWidth()) / 2, screenHeight - 10);
        }
        
        if ((keyBits & 0x400) != 0) {
            keyBits &= ~0x400;
            state = 1;
            creditsScroll = 0;
        } else if ((keyBits & 0x200100) != 0) {
            keyBits &= ~0x200100;
            creditsScroll++;
            
            if (creditsScroll > totalLines - scrollLimit - visibleLines - 1) {
                creditsScroll = 0;
            }
        }
    }
}
