/*
 * Drives the running MIDlet through Phone, one job per test, and checks what it shows: list items,
 * command labels, cursor, cell text and the coefficient table. All tests share the static state of
 * FW and MatrixCanvas, so each starts from the screen the previous one left. NAME_ASCENDING sorts
 * job3EditCells before job3KeysArriveInOrder, whatever the order written.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The jobs of shared/PROJECT.md through the running MIDlet, in order: each
// job starts where the one before it left the program.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Passed to Phone.key as they are; digits, * and # go in as their char values.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CLEAR = -8;

    // The table as the editor shows it, a row at a time
    static String table() {
        // Each of the size rows has size + 1 cells, the last being the right-hand side. grid is
        // indexed [column][row], and cells are split by a space with | after each row, so two rows
        // read like 0 2 -5|4 1 0,5|.
        String rows = "";
        for (int row = 0; row < MatrixCanvas.size; row++) {
            for (int col = 0; col <= MatrixCanvas.size; col++) {
                rows = rows + MatrixCanvas.formatValue(MatrixCanvas.grid[col][row]) + (col < MatrixCanvas.size ? " " : "|");
            }
        }
        return rows;
    }

    // Меню → Новая матрица with this many rows → Создать, from the editor
    static void newMatrix(char rows) {
        Phone.command("Меню");
        Phone.choose("Новая матрица");
        Phone.key(rows);
        Phone.command("Создать");
        Phone.await(() -> Phone.labels().equals("Меню Решить"));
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
        Phone.await(() -> FW.CD == MatrixCanvas.instance && Phone.labels().equals("Создать Выход"));
        Phone.key('9');
        Phone.key(UP);
        Phone.key(LEFT);
        Phone.await(() -> MatrixCanvas.size == 8);
        Phone.key('2');
        Phone.key(DOWN);
        Phone.key(RIGHT);
        Phone.await(() -> MatrixCanvas.size == 3);
        // Leaving and returning checks that the chosen size 3 is kept for the next Создать, giving
        // four columns a row.
        Phone.command("Выход");
        Phone.choose("Новая матрица");
        Phone.command("Создать");
        Phone.await(() -> Phone.labels().equals("Меню Решить"));
        assertEquals(1, MatrixCanvas.cursorRow);
        assertEquals(1, MatrixCanvas.cursorCol);
        assertEquals("0 0 0 0|0 0 0 0|0 0 0 0|", table());
    }

    @Test
    public void job3KeysArriveInOrder() {
        // Sixty keys, each awaited until keyCode is 0 again, must all reach cellText in order.
        String typed = "";
        for (int i = 0; i < 6; i++) {
            typed = typed + "1234567890";
        }
        Phone.keys(typed);
        String expected = typed;
        Phone.await(() -> MatrixCanvas.cellText.equals(expected));
    }

    @Test
    public void job3EditCells() {
        Phone.keys("12*5");
        Phone.key(CLEAR);
        Phone.keys("7*###5");
        Phone.await(() -> MatrixCanvas.cellText.equals("-127,5"));
        assertEquals("0 0 0 0|0 0 0 0|0 0 0 0|", table());
        Phone.key(LEFT);
        Phone.keys("3");
        Phone.key(FIRE);
        Phone.key(UP);
        Phone.await(() -> MatrixCanvas.cursorRow == 3 && MatrixCanvas.cursorCol == 4);
        // The first cell now holds -127,5, and UP from row 1 lands on row 3.
        assertEquals("-127,5 0 0 0|0 0 0 0|0 0 0 0|", table());
        Phone.key(DOWN);
        Phone.key(RIGHT);
        Phone.key(CLEAR);
        Phone.key(RIGHT);
        Phone.await(() -> MatrixCanvas.cursorCol == 2);
        // The expected -127 shows that one CLEAR took the 5 off -127,5.
        assertEquals("-127 0 0 0|0 0 0 0|0 0 0 0|", table());
    }

    // 0x + 2y = -5, 4x + y = 0,5: the first pivot is 0, so the rows swap
    @Test
    public void job4Solve() {
        newMatrix('2');
        Phone.key(RIGHT);
        Phone.keys("2");
        Phone.key(RIGHT);
        Phone.keys("5#");
        Phone.key(DOWN);
        Phone.keys("*5");
        Phone.key(LEFT);
        Phone.keys("1");
        Phone.key(LEFT);
        Phone.keys("4");
        Phone.command("Решить");
        // Row 2 moves up because its x coefficient 4 is the first nonzero one, and it is divided
        // by 4: 4 1 0,5 becomes 1 0,25 0,125, shown as 0,13.
        Phone.await(() -> table().equals("1 0,25 0,13|0 2 -5|"));
        assertEquals("Далее Отмена", Phone.labels());
        Phone.command("Далее");
        Phone.await(() -> table().equals("1 0,25 0,13|0 1 -2,5|"));
        Phone.command("Далее");
        // 0,125 - 0,25 × -2,5 = 0,75, so x = 0,75 and y = -2,5.
        Phone.await(() -> table().equals("1 0 0,75|0 1 -2,5|"));
        Phone.command("Отмена");
        Phone.await(() -> Phone.labels().equals("Меню Решить"));
        assertEquals("0 2 -5|4 1 0,5|", table());
    }

    @Test
    public void job4SolveSingular() {
        // The expected table shows the 4 under the cursor became 0, so no x coefficient is
        // nonzero.
        Phone.key(FIRE);
        Phone.command("Решить");
        Phone.await(() -> MatrixCanvas.cellText.equals("Нет решения!"));
        Phone.command("Отмена");
        Phone.await(() -> Phone.labels().equals("Меню Решить"));
        assertEquals("0 2 -5|0 1 0,5|", table());
    }

    @Test
    public void job5Save() {
        Phone.command("Меню");
        Phone.choose("Сохранить");
        Phone.await(() -> FW.CD == FW.A && Phone.labels().equals("ОК Меню"));
        assertEquals("Матрица успешо сохранена", FW.A.getString());
        Phone.command("ОК");
        Phone.await(() -> FW.CD == MatrixCanvas.instance && Phone.labels().equals("Меню Решить"));
    }

    @Test
    public void job6Load() {
        // A zero 3-row table first makes the load restore both the size and the values saved by
        // job5Save.
        newMatrix('3');
        assertEquals("0 0 0 0|0 0 0 0|0 0 0 0|", table());
        Phone.command("Меню");
        Phone.choose("Загрузить");
        Phone.await(() -> FW.CD == MatrixCanvas.instance && Phone.labels().equals("Меню Решить"));
        assertEquals("0 2 -5|0 1 0,5|", table());
    }

    @Test
    public void job7About() {
        Phone.command("Меню");
        Phone.choose("О программе");
        Phone.await(() -> FW.CD == FW.A && FW.A.getTitle().equals("О программе"));
        Phone.command("ОК");
        // Reached from the editor, the list's second command is Отмена, not the start menu's
        // Выход.
        Phone.await(() -> FW.CD == FW.L && Phone.labels().equals("Выбор Отмена"));
    }

    // Leaves from the menu that job7About left open
    @Test
    public void job8Leave() {
        Phone.command("Отмена");
        Phone.await(() -> FW.CD == MatrixCanvas.instance && Phone.labels().equals("Меню Решить"));
        Phone.command("Меню");
        Phone.choose("Выход");
        Phone.await(Phone::ended);
    }
}
