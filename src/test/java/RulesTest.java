/*
 * Calls FixedMath and MatrixCanvas helpers directly on numbers scaled by 4096, converted by value
 * and fixed. It also covers saving to and loading from record store gm and single elimination
 * steps, setting MatrixCanvas.size and grid by hand before each check.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules that the jobs rest on, called directly. The MIDlet is started for
// its record store and grid, and waits in its start menu meanwhile.
public class RulesTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    static double value(int fixed) {
        return fixed / 4096.0;
    }

    /**
     * Rounds to the nearest step of 1/4096; for example, 0.05 becomes round(204.8) = 205.
     */
    static int fixed(double value) {
        return (int) Math.round(value * 4096);
    }

    @Test
    public void roundMultiplyAndDivideKeepSignAndLargeOperands() {
        // fixed(-1.2) is -4915, which must round to -1, keeping the sign.
        assertEquals(-1, FixedMath.roundToInt(fixed(-1.2)));
        assertEquals(-11.25, value(FixedMath.multiply(fixed(-2.5), fixed(4.5))), 0);
        assertEquals(-4.5, value(FixedMath.multiply(fixed(-3), fixed(1.5))), 0);
        // Raw operands 616448 × 13312 ≈ 8.2e9 exceed an int, so multiply must not overflow here.
        assertEquals(489.125, value(FixedMath.multiply(fixed(150.5), fixed(3.25))), 0.005);
        assertEquals(14, value(FixedMath.divide(fixed(-7), fixed(-0.5))), 0);
        assertEquals(-3.5, value(FixedMath.divide(fixed(-7), fixed(2))), 0);
        assertEquals(300, value(FixedMath.divide(fixed(150), fixed(0.5))), 0.005);
        // 200000 is 819200000 fixed and the result 1638400000; both fit an int.
        assertEquals(400000, value(FixedMath.divide(fixed(200000), fixed(0.5))), 0.5);
    }

    @Test
    public void valuesShowTwoRoundedDigitsAfterTheComma() {
        // 512/4096 rounds half up to 0,13; 0.999 is 4092/4096, which rounds to 1,00 and is shown
        // as 1.
        assertEquals("0,13", MatrixCanvas.formatValue(fixed(0.125)));
        assertEquals("0,05", MatrixCanvas.formatValue(fixed(0.05)));
        assertEquals("1", MatrixCanvas.formatValue(fixed(0.999)));
        assertEquals("-0,5", MatrixCanvas.formatValue(fixed(-0.5)));
    }

    @Test
    public void textParsesWithCommaOrPointAndSign() {
        assertEquals(1.25, value(MatrixCanvas.parseValue("1,25")), 0);
        assertEquals(1.25, value(MatrixCanvas.parseValue("1.25")), 0);
        assertEquals(-12, value(MatrixCanvas.parseValue("-12")), 0);
        assertEquals("0,05", MatrixCanvas.formatValue(MatrixCanvas.parseValue("0,05")));
    }

    @Test
    public void savedTextIsReadBack() {
        MatrixCanvas.size = 2;
        int[] values = {fixed(1), fixed(-2.5), 0, fixed(0.25), fixed(3), fixed(-0.75)};
        for (int i = 0; i < values.length; i++) {
            // i % 3 is the column and i / 3 the row, so the rows are 1 -2,5 0 and 0,25 3 -0,75,
            // saved after the size.
            MatrixCanvas.grid[i % 3][i / 3] = values[i];
        }
        MatrixCanvas.saveGrid();
        assertEquals("2 1 -2,5 0 0,25 3 -0,75 ",
            RecordStoreUtil.readRecord(RecordStoreUtil.openStore("gm"), 1));
        MatrixCanvas.size = 5;
        MatrixCanvas.clearGrid();
        MatrixCanvas.loadGrid();
        assertEquals(2, MatrixCanvas.size);
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], MatrixCanvas.grid[i % 3][i / 3]);
        }
    }

    // Sets the table, grid[column][row], from rows of values
    static void table(double[][] rows) {
        MatrixCanvas.size = rows.length;
        MatrixCanvas.clearGrid();
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col <= rows.length; col++) {
                MatrixCanvas.grid[col][row] = fixed(rows[row][col]);
            }
        }
    }

    @Test
    public void zeroPivotSwapsInTheFirstLowerRowThatHasOne() {
        // The solution is x = 2, y = -1, z = 3. Row 1 also has 0 in column 0, so row 3 must be
        // swapped up. Afterwards column 3 holds the variables in order.
        table(new double[][] {{0, 1, 1, 2}, {0, 0, 1, 3}, {2, 0, 0, 4}});
        for (int step = 1; step <= 4; step++) {
            assertEquals(-1, MatrixCanvas.eliminate(step));
        }
        assertEquals(2, value(MatrixCanvas.grid[3][0]), 0);
        assertEquals(-1, value(MatrixCanvas.grid[3][1]), 0);
        assertEquals(3, value(MatrixCanvas.grid[3][2]), 0);
    }

    @Test
    public void singularMatrixHasNoPivotAtTheLastStep() {
        // After step 1 the second row is 0 0 -1, so step 2 finds no pivot.
        table(new double[][] {{1, 2, 3}, {2, 4, 5}});
        assertEquals(-1, MatrixCanvas.eliminate(1));
        assertEquals(0, MatrixCanvas.eliminate(2));
    }
}
