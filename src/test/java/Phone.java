import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless mode, once per JVM, and
// drives it as the phone does: keys, commands on screen, list items.
public class Phone {

    public static final void start() {
        if (FW.fw == null) {
            // FW.fw is set by startApp, so later test classes in this JVM reuse the running
            // MIDlet.
            Headless.main(new String[] {"--usesystemclassloader", "FW"});
        }
        await(() -> FW.CD == FW.L && labels().equals("Выбор Выход"));
    }

    // Waits until the MIDlet shows what is asked for
    public static final void await(BooleanSupplier shown) {
        // The 10 s limit turns a hang into a failed test.
        long end = System.currentTimeMillis() + 10000;
        while (!shown.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not show it in time");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // The commands on screen; none while the MIDlet's thread is changing them
    public static final Vector<?> commands() {
        try {
            // getCommands is not public on Displayable. Any failure reads as no commands, and
            // await simply tries again.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(FW.CD);
        } catch (Exception e) {
            return new Vector<Object>();
        }
    }

    // The labels of the commands on screen, in the order they were added
    public static final String labels() {
        String labels = "";
        for (Object c : commands()) {
            labels = labels + (labels.isEmpty() ? "" : " ") + ((Command) c).getLabel();
        }
        return labels;
    }

    // Presses a key and waits until the MIDlet's thread takes it
    public static final void key(int code) {
        MatrixCanvas.instance.keyPressed(code);
        MatrixCanvas.instance.keyReleased(code);
        // The next key is pressed only after this wait, so keys cannot overwrite one another.
        await(() -> MatrixCanvas.keyCode == 0);
    }

    public static final void keys(String text) {
        for (int i = 0; i < text.length(); i++) {
            key(text.charAt(i));
        }
    }

    // Chooses the command on screen with this label and waits until it is taken
    public static final void command(String label) {
        // It is a one-element array because the lambda cannot assign a local.
        Command[] found = new Command[1];
        await(() -> {
            for (Object c : commands()) {
                // If labels repeat, the last match wins.
                if (((Command) c).getLabel().equals(label)) {
                    found[0] = (Command) c;
                }
            }
            return found[0] != null;
        });
        // It is called directly, as the emulator would call it, then waits for the MIDlet's thread
        // to take LC.
        FW.fw.commandAction(found[0], FW.CD);
        await(() -> FW.LC == null);
    }

    // Chooses an item of the list on screen, then Выбор
    public static final void choose(String item) {
        await(() -> FW.CD == FW.L && labels().startsWith("Выбор"));
        for (int i = 0; i < FW.L.size(); i++) {
            if (FW.L.getString(i).equals(item)) {
                // If no item matches, the selection is left as it was and Выбор takes that.
                FW.L.setSelectedIndex(i, true);
            }
        }
        command("Выбор");
    }

    // The emulator has ended the MIDlet and shows its launcher
    public static final boolean ended() {
        // After destroyApp the emulator's current MIDlet is no longer FW.fw.
        return MIDletBridge.getCurrentMIDlet() != FW.fw;
    }
}
