import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The jobs of shared/PROJECT.md through the running MIDlet, in order: each
// job starts where the one before it left the program.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void job1Start() {
        assertEquals("Метод Гаусса", FW.L.getTitle());
        String items = "";
        for (int i = 0; i < FW.L.size(); i++) {
            items = items + FW.L.getString(i) + "|";
        }
        assertEquals("Новая матрица|Загрузить|О программе|Выход|", items);
        assertEquals("Выбор Выход", Phone.labels());
    }

    @Test
    public void job3KeysArriveInOrder() {
        Phone.choose("Новая матрица");
        Phone.command("Создать");
        Phone.await(() -> FW.CD == MatrixCanvas.instance && Phone.labels().equals("Меню Решить"));
        String typed = "";
        for (int i = 0; i < 6; i++) {
            typed = typed + "1234567890";
        }
        Phone.keys(typed);
        String expected = typed;
        Phone.await(() -> MatrixCanvas.cellText.equals(expected));
    }
}
