import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The jobs of shared/PROJECT.md through the running MIDlet, in order: each
// job starts where the one before it left the program.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CLEAR = -8;

    // The table as the editor shows it, a row at a time
    static String table() {
        String rows = "";
        for (int row = 0; row < MatrixCanvas.size; row++) {
            for (int col = 0; col <= MatrixCanvas.size; col++) {
                rows = rows + MatrixCanvas.formatValue(MatrixCanvas.grid[col][row]) + (col < MatrixCanvas.size ? " " : "|");
            }
        }
        return rows;
    }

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
    public void job2NewMatrix() {
        Phone.choose("Новая матрица");
        Phone.command("Выход");
        Phone.choose("Новая матрица");
        Phone.await(() -> FW.CD == MatrixCanvas.instance && Phone.labels().equals("Создать Выход"));
        Phone.key('9');
        Phone.key(UP);
        Phone.key(LEFT);
        Phone.await(() -> MatrixCanvas.size == 8);
        Phone.key('2');
        Phone.key(DOWN);
        Phone.key(RIGHT);
        Phone.await(() -> MatrixCanvas.size == 3);
        Phone.command("Создать");
        Phone.await(() -> Phone.labels().equals("Меню Решить"));
        assertEquals(1, MatrixCanvas.cursorRow);
        assertEquals(1, MatrixCanvas.cursorCol);
        assertEquals("0 0 0 0|0 0 0 0|0 0 0 0|", table());
    }

    @Test
    public void job3KeysArriveInOrder() {
        String typed = "";
        for (int i = 0; i < 6; i++) {
            typed = typed + "1234567890";
        }
        Phone.keys(typed);
        String expected = typed;
        Phone.await(() -> MatrixCanvas.cellText.equals(expected));
    }
}
