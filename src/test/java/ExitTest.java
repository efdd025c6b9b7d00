import org.junit.Test;

// Выход in the start menu ends the MIDlet; in the menu opened from the editor
// it is Отмена and returns (JobsTest.job8Leave).
public class ExitTest {

    @Test
    public void exitCommandOfTheStartMenuEndsTheMidlet() {
        // Phone.start waits for the start menu, so this Выход is the start menu's.
        Phone.start();
        Phone.command("Выход");
        Phone.await(Phone::ended);
    }
}
