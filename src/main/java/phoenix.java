import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class phoenix extends MIDlet
{
    private static GameCanvas canvas;
    
    protected void destroyApp(boolean paramBoolean)
    {
    }
    
    public final void exitApp()
    {
        try
        {
            destroyApp(false);
            notifyDestroyed();
            return;
        }
        catch (Exception localException)
        {
            System.out.println(localException.toString());
            return;
        }
    }
    
    protected void pauseApp()
    {
    }
    
    protected void startApp()
    {
        phoenix.canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(phoenix.canvas);
        GameCanvas game = phoenix.canvas;
        // screen size, off-screen buffer and layout metrics
        GameCanvas.font = Font.getFont(0, 0, 0);
        GameCanvas.screenWidth = 176;
        GameCanvas.screenHeight = 208;
        game.offscreen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.images = new Image[81];
        GameCanvas.mode = 7;
        game.lineHeight = GameCanvas.font.getHeight() + 4;
        game.listTop = 0;
        game.listBottom = 110 - game.lineHeight - 1;
        game.offsetX = (GameCanvas.screenWidth - 176) / 2;
        game.logoX = (GameCanvas.screenWidth - 47) / 2;
        game.innerX = game.logoX - (game.logoX - 10) / 2 - 10;
        game.flags = new byte[10];
        GameCanvas.rowHeight = GameCanvas.font.getHeight() + 4;
        GameCanvas.baseY = 107;
        GameCanvas.padding = 5;
        try
        {
            game.run();
            return;
        }
        catch (Exception localException)
        {
            return;
        }
    }
}
