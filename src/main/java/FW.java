import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the phone starts: it shows MatrixCanvas, starts its thread
// and hands it the commands chosen.
public class FW extends MIDlet implements CommandListener, Runnable {
    public static FW fw;
    // The Displayable on screen
    public static Displayable CD;
    // The last command chosen
    public static Command LC;
    public static List L;
    public static Alert A;
    // Set once the emulator has run what was queued before it
    public static boolean shown;

    public final void startApp() {
        // startApp runs again after a pause, so fw keeps the canvas, offscreen image and thread
        // from being made twice.
        if (fw == null) {
            fw = this;
            MatrixCanvas.instance = new MatrixCanvas();
            // The offscreen image takes the canvas size as it is at start.
            MatrixCanvas.offscreen = Image.createImage(MatrixCanvas.instance.getWidth(), MatrixCanvas.instance.getHeight());
            MatrixCanvas.graphics = MatrixCanvas.offscreen.getGraphics();
            MatrixCanvas.instance.setCommandListener(this);
            Display.getDisplay(this).setCurrent(MatrixCanvas.instance);
            CD = MatrixCanvas.instance;
            new Thread(MatrixCanvas.instance).start();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void commandAction(Command c, Displayable d) {
        // This is the same lock as the static synchronized takeCommand, so a command cannot land
        // between its read and its clear.
        synchronized (FW.class) {
            LC = c;
        }
    }

    // Takes the last command chosen and clears it, in one step against commandAction
    public static final synchronized Command takeCommand() {
        Command c = LC;
        LC = null;
        return c;
    }

    // Makes d current and returns once the emulator has set it up
    public static final synchronized void show(Displayable d) throws InterruptedException {
        Display.getDisplay(fw).setCurrent(d);
        CD = d;
        // shown is cleared before callSerially, and the lock is held meanwhile, so run cannot set
        // it early.
        shown = false;
        Display.getDisplay(fw).callSerially(fw);
        while (!shown) {
            // wait releases the FW.class lock so run can take it, and the loop also covers
            // spurious wakeups.
            FW.class.wait();
        }
    }

    public final void run() {
        synchronized (FW.class) {
            shown = true;
            FW.class.notifyAll();
        }
    }
}
