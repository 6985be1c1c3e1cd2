/*
 * Starts the game as a MIDlet and tears it down. On its first call, startApp builds a single
 * static GameCanvas, shows it, fills in its screen size and layout metrics, and then runs it on a
 * new thread; later calls only show it again. exitApp clears that canvas through destroyApp before
 * telling the platform the MIDlet is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class phoenix extends MIDlet
{
    /**
     * Static, so it survives pause and resume; null means startApp must build it again.
     */
    private static GameCanvas canvas;
    
    protected void destroyApp(boolean unconditional)
    {
        phoenix.canvas = null;
    }
    
    public final void exitApp()
    {
        try
        {
            destroyApp(false);
            notifyDestroyed();
            return;
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
            return;
        }
    }
    
    protected void pauseApp()
    {
    }
    
    protected void startApp()
    {
        // On resume, the existing canvas and its state are kept rather than rebuilt.
        if (phoenix.canvas != null)
        {
            Display.getDisplay(this).setCurrent(phoenix.canvas);
            return;
        }
        phoenix.canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(phoenix.canvas);
        GameCanvas game = phoenix.canvas;
        // screen size, off-screen buffer and layout metrics
        GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        GameCanvas.screenWidth = 176;
        GameCanvas.screenHeight = 208;
        game.backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.sprites = new Image[81];
        GameCanvas.state = 5;
        game.labelHeight = GameCanvas.font.getHeight() + 4;
        game.labelX = 0;
        // The label's bottom edge sits one pixel above y=110.
        game.labelY = 110 - game.labelHeight - 1;
        // With the width fixed at 176, xOffset is 0 and textX is (176-47)/2=64, so arrowInset =
        // 64-27-10 = 27.
        game.xOffset = (GameCanvas.screenWidth - 176) / 2;
        game.textX = (GameCanvas.screenWidth - 47) / 2;
        game.arrowInset = game.textX - (game.textX - 10) / 2 - 10;
        game.flagTable = new byte[10];
        GameCanvas.topBarHeight = GameCanvas.font.getHeight() + 4;
        GameCanvas.loadTotal = 107;
        GameCanvas.recordIndex = 5;
        try
        {
            // Started last, so every field set above is in place before the canvas runs on its own
            // thread.
            new Thread(game).start();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }
}
