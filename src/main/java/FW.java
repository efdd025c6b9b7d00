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
public class FW extends MIDlet implements CommandListener {
    public static FW fw;
    // The Displayable on screen
    public static Displayable CD;
    // The last command chosen
    public static Command LC;
    public static List L;
    public static Alert A;

    public final void startApp() {
        if (fw == null) {
            fw = this;
            MatrixCanvas.instance = new MatrixCanvas();
            MatrixCanvas.splash = Image.createImage(MatrixCanvas.instance.getWidth(), MatrixCanvas.instance.getHeight());
            MatrixCanvas.graphics = MatrixCanvas.splash.getGraphics();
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
        LC = c;
    }
}
