/*
 * MIDlet entry point that keeps one static instance, display and game canvas. The constructor
 * shows the canvas, running it on its own thread. Resume and pause reach the canvas only while
 * GameCanvas.state is 10, and exitApp and openHomePage end the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class InfunGOH extends MIDlet {
    public static InfunGOH instance;
    private static GameCanvas canvas = null;
    private static Display display = null;

    public InfunGOH() {
        instance = this;
        // Display and canvas are static, so a second construction reuses them instead of starting
        // another canvas thread.
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }
        display.setCurrent(canvas);
    }

    public void startApp() {
        if (GameCanvas.state == 10) {
            canvas.showNotify();
        }
    }

    public void pauseApp() {
        if (GameCanvas.state == 10) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public static void openHomePage() {
        try {
            instance.platformRequest("http://games.example");
            exitApp();
        } catch (Exception e) {
            GameCanvas.state = 11;
            exitApp();
        }
    }
}
