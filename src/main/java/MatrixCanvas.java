/*
 * Lets the user enter a system of up to nine linear equations on a MIDP canvas, edit it cell by
 * cell with the keypad, save or load it in a record store, and solve it step by step by
 * Gauss-Jordan elimination on fixed-point numbers. run starts runMain, which resets the shared
 * static state, shows the startup menu through menuLoop and then stays in mainLoop. mainLoop polls
 * FW.takeCommand and takeKey and dispatches to the menu, the solver or cell editing. Every helper
 * is static and shares grid, the cursor, cellText, editing and the layout fields. Drawing goes
 * through graphics and is made visible by repaint and serviceRepaints, which make paint copy
 * offscreen to the screen. Poll results are compared by reference with primaryCommand and
 * secondaryCommand, so whichever pair was installed last decides what a poll means.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MatrixCanvas extends Canvas implements Runnable {
    /**
     * Largest number of equations: drawSizeLabel clamps size to 2..9 with it, and it is the second
     * dimension of grid.
     */
    private static final int MAX_GRID_SIZE = 9;
    /**
     * First dimension of grid, which grid indexes by column: nine unknown columns plus the
     * right-hand side.
     */
    private static final int GRID_ROWS = MAX_GRID_SIZE + 1;

    // Cell drawing mode for the cell under the cursor
    private static final int MODE_SELECTED = 2;

    private static final int KEY_BACKSPACE = -8;

    public static Random random;
    public static int[] buffer;
    /**
     * Last key pressed that takeKey has not yet taken; 0 means none.
     */
    public static int keyCode;
    public static int heldKey;
    public static int screenWidth;
    public static int screenHeight;
    public static Image offscreen;
    public static Graphics graphics;
    /**
     * Cell size in pixels, recomputed in menuLoop after each menu visit from the screen size and
     * size; cellHeight is capped at cellWidth.
     */
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Number of equations, so the editor shows size rows and size+1 columns, the last being the
     * right-hand side.
     */
    public static int size;
    /**
     * Height of the title bar drawn by showStatus; the first grid row starts just below it.
     */
    public static int topMargin;
    /**
     * Holds the font height while menuLoop computes the layout, then showStatus overwrites it with
     * the y just below the grid, where drawSelectionInfo writes its line.
     */
    public static int statusTop;
    /**
     * 1-based cursor position: cursorCol runs 1..size+1 and cursorRow 1..size, wrapped by
     * moveCursor.
     */
    public static int cursorCol;
    public static int cursorRow;
    public static Command primaryCommand;
    public static Command secondaryCommand;
    /**
     * List index of each menu entry; slots 0..4 stand for new, save, load, about and exit, filled
     * by showMainMenu and matched against getSelectedIndex in menuLoop.
     */
    public static int[] menuIndices;
    /**
     * Text of the cell being drawn or edited: renderCellValue overwrites it with the formatted
     * value, handleInput appends to it, and commitEdit parses it back into grid; label drawing
     * also borrows it.
     */
    public static String cellText;
    /**
     * -1 while cellText holds typed text not yet stored in grid, 0 otherwise; commitEdit stores
     * the text and clears the flag, refreshGrid drops the text.
     */
    public static int editing;
    public static Image iconImage;
    // grid[column][row]; column size + 1 holds the right-hand side
    public static int[][] grid;

    // The canvas on screen, repainted from the static helpers
    public static MatrixCanvas instance;

    /**
     * Only copies the off-screen image; every drawing step happens in the static helpers, which
     * call repaint and serviceRepaints afterwards.
     */
    public final void paint(Graphics g) {
        g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void run() {
        // Any exception from the menu or main loops ends the thread without a message.
        try {
            runMain();
        } catch (Exception unused) {
        }
    }

    public final void keyPressed(int keyCode) {
        // Locks the class monitor, the same one that the static synchronized takeKey holds.
        synchronized (MatrixCanvas.class) {
            MatrixCanvas.keyCode = keyCode;
            MatrixCanvas.heldKey = keyCode;
        }
    }

    // Takes the last key pressed and clears it, in one step against keyPressed
    public static final synchronized int takeKey() {
        int code = keyCode;
        keyCode = 0;
        return code;
    }

    public final void keyReleased(int keyCode) {
        heldKey = 0;
    }

    /**
     * Formats a fixed-point value with at most two decimals and a comma separator, in the form
     * parseValue reads back.
     */
    public static final String formatValue(int value) {
        String result = new String();
        String sign = new String();
        String fraction = new String();
        // Works on the magnitude and prefixes the sign, so the & 4095 mask below takes the
        // fraction of the absolute value.
        if (value < FixedMath.toFixed(0)) {
            value = -value;
            sign = String.valueOf('-');
        }
        // Fixed-point values keep 12 fractional bits
        int frac = value & 4095;
        int wholeDisplay = FixedMath.roundToInt(value - frac);
        // The fraction is scaled by 100 and rounded to whole hundredths.
        int fractionPart = FixedMath.roundToInt(FixedMath.multiply(frac, FixedMath.toFixed(100)));
        // Rounding a fraction of 0.995 or more gives 100, so the carry moves into the whole part
        // and the text does not read "x,100".
        if (fractionPart == 100) {
            wholeDisplay++;
            fractionPart = 0;
        }
        if (fractionPart != 0) {
            fraction = String.valueOf(fractionPart);
            // A single digit is below ten hundredths, so 5 becomes "05"; a trailing zero is
            // dropped, so 50 becomes "5" and 2.5 reads "2,5".
            if (fraction.length() < 2) {
                fraction = String.valueOf('0') + fraction;
            } else if (SafeParser.charCodeAt(fraction, 1) == 48) {
                fraction = String.valueOf((char) SafeParser.charCodeAt(fraction, 0));
            }
            result = sign + wholeDisplay + (char) 44 + fraction;
        } else {
            result = sign + wholeDisplay;
        }
        return result;
    }

    /**
     * Digits accumulate into one integer and each digit after the separator multiplies scale by
     * 10: "-12,5" gives magnitude 125 and scale 10, so the result is -12.5 in fixed point.
     */
    public static final int parseValue(String str) {
        int magnitude = 0;
        int scale = 1;
        boolean negative = false;
        boolean decimalSeen = false;
        for (int i = 0; i <= str.length() - 1; i++) {
            int ch = SafeParser.charCodeAt(str, i);
            // A minus anywhere marks the value negative, which covers the leading minus that
            // handleInput adds.
            if (ch == 45) {
                negative = true;
            } else if (ch == 44 | ch == '.') {
                decimalSeen = true;
            } else {
                magnitude = magnitude * 10 + (ch - 48);
                if (decimalSeen) {
                    scale *= 10;
                }
            }
        }
        // Empty text leaves magnitude 0 and yields toFixed(0), the same zero that clearGrid
        // stores.
        int result = FixedMath.toFixed(magnitude);
        if (scale != 1) {
            result = FixedMath.divide(result, FixedMath.toFixed(scale));
        }
        if (negative) {
            result = -result;
        }
        return result;
    }

    /**
     * Replaces store "gm" with one record: the equation count, then every value equation by
     * equation, each followed by a space. For size 2 this is "2 a11 a12 b1 a21 a22 b2 " in
     * formatValue text.
     */
    public static final void saveGrid() {
        int col = 0;
        int row = 0;
        String data = new String();
        // loadGrid reads record 1, so the old store is deleted before the single record is
        // written.
        RecordStoreUtil.deleteStore("gm");
        RecordStore store = RecordStoreUtil.openStore("gm");
        int logicalCols = size + 1;
        int logicalRows = size;
        data = String.valueOf(logicalRows) + (char) 32;
        for (row = 1; row <= size; row++) {
            for (col = 1; col <= logicalCols; col++) {
                data = data + formatValue(grid[col - 1][row - 1]) + (char) 32;
            }
        }
        RecordStoreUtil.appendRecord(store, data);
        RecordStoreUtil.closeStore(store);
    }

    public static final void loadGrid() {
        int index = 0;
        int col = 0;
        int row = 0;
        int end = 0;
        int logicalCols = 0;
        String data = new String();
        RecordStore store = RecordStoreUtil.openStore("gm");
        // With no records, size and grid keep their current values.
        if (RecordStoreUtil.getRecordCount(store) > 0) {
            data = RecordStoreUtil.readRecord(store, 1);
            index = data.indexOf(String.valueOf((char) 32));
            // The count before the first space; it is not clamped here.
            size = SafeParser.parseIntOrZero(data.substring(0, index));
            logicalCols = size + 1;
            col = 1;
            row = 1;
            end = index + 1;
            // Each space ends a token, so the trailing space that saveGrid writes is what stores
            // the last value; text after the last space is ignored.
            for (index = end; index <= data.length() - 1; index++) {
                if (SafeParser.charCodeAt(data, index) == 32) {
                    int value = parseValue(data.substring(end, index));
                    // Here row is grid's first index, the column, so it cycles through size+1
                    // values per equation before col advances, which matches saveGrid's order.
                    grid[row - 1][col - 1] = value;
                    end = index + 1;
                    if (row == logicalCols) {
                        row = 1;
                        col++;
                    } else {
                        row++;
                    }
                }
            }
        }
        RecordStoreUtil.closeStore(store);
    }

    /**
     * Zeroes the whole 10 by 9 array rather than just the current size, so cells brought into view
     * by a later, larger size start at zero.
     */
    public static final void clearGrid() {
        int col = 0;
        int row = 0;
        int zero = 0;
        for (col = 1; col <= MAX_GRID_SIZE; col++) {
            for (row = 1; row <= GRID_ROWS; row++) {
                zero = FixedMath.toFixed(0);
                grid[row - 1][col - 1] = zero;
            }
        }
    }

    /**
     * Centres using the font currently set on graphics, so callers set the font first; text wider
     * than the box gets a negative offset and spills over both sides.
     */
    public static final void drawCentered(String text, int x, int y, int width, int height) {
        int textX = 0;
        int textY = 0;
        Font font = MatrixCanvas.graphics.getFont();
        textX = x + (width - font.stringWidth(text)) / 2;
        textY = y + (height - MatrixCanvas.graphics.getFont().getHeight()) / 2;
        MatrixCanvas.graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Redraws the title bar, then clears the grid area and draws its lines; both callers follow
     * with refreshGrid to fill in the cells.
     */
    public static final void showStatus(String message) {
        int available = 0;
        int topRow = 0;
        int left = 0;
        MatrixCanvas.graphics.setColor(0, 0, 255);
        MatrixCanvas.graphics.fillRect(0, 0, screenWidth, topMargin);
        available = (topMargin - 12) / 2;
        if (available < 0) {
            available = 0;
        }
        MatrixCanvas.graphics.drawImage(iconImage, 1, available, Graphics.TOP | Graphics.LEFT);
        MatrixCanvas.graphics.setColor(255, 255, 255);
        // The prefix reads "M[3x4]" for size 3: rows by columns, including the right-hand side.
        message = "M[" + size + (char) 120 + (size + 1) + "]: " + message;
        drawCentered(message, 0, 0, screenWidth, topMargin);
        int columnsAvailable = (size + 1) * cellWidth;
        int rowsAvailable = size * cellHeight + topMargin;
        // statusTop now marks the line below the grid where drawSelectionInfo writes.
        statusTop = rowsAvailable + 2;
        // White fill of the grid area, followed by grey grid lines every cellWidth and cellHeight.
        MatrixCanvas.graphics.fillRect(0, topMargin, columnsAvailable, statusTop);
        MatrixCanvas.graphics.setColor(192, 192, 192);
        for (left = 0; left <= columnsAvailable; left = left + cellWidth) {
            MatrixCanvas.graphics.drawLine(left, topMargin, left, rowsAvailable);
        }
        for (topRow = topMargin; topRow <= rowsAvailable; topRow = topRow + cellHeight) {
            MatrixCanvas.graphics.drawLine(0, topRow, columnsAvailable, topRow);
        }
    }

    /**
     * Draws cellText in one cell: mode 1 uses a white background and blue text, MODE_SELECTED a
     * blue background and white text, and any other mode (renderAll's 0) draws in the current
     * colour without clearing the cell.
     */
    public static final void renderCell(int col, int row, int mode) {
        int boxX = 0;
        int boxY = 0;
        int padding = 0;
        int availableWidth = 0;
        int availableHeight = 0;
        String display = new String();
        // The +1 keeps the box inside the grid lines drawn by showStatus.
        boxX = (col - 1) * cellWidth + 1;
        boxY = (row - 1) * cellHeight + topMargin + 1;
        padding = 1;
        availableWidth = cellWidth - padding;
        availableHeight = cellHeight - padding;
        if (mode == 1) {
            MatrixCanvas.graphics.setColor(255, 255, 255);
            MatrixCanvas.graphics.fillRect(boxX, boxY, availableWidth, availableHeight);
            MatrixCanvas.graphics.setColor(0, 0, 255);
        } else if (mode == MODE_SELECTED) {
            MatrixCanvas.graphics.setColor(0, 0, 255);
            MatrixCanvas.graphics.fillRect(boxX, boxY, availableWidth, availableHeight);
            MatrixCanvas.graphics.setColor(255, 255, 255);
        }
        display = new String(cellText);
        boolean tooWide = false;
        // Trim the text until it fits: the selected cell keeps its tail, others keep their head
        do {
            // Trimming stops at one character even if that still doesn't fit.
            tooWide = MatrixCanvas.graphics.getFont().stringWidth(display) >= availableWidth & display.length() > 1;
            if (tooWide) {
                // Keeping the tail leaves the digits just typed at the cursor visible.
                if (mode == MODE_SELECTED) {
                    display = new String(display.substring(1, display.length()));
                } else {
                    display = new String(display.substring(0, display.length() - 1));
                }
            }
        } while (tooWide);
        drawCentered(display, boxX, boxY, availableWidth, availableHeight);
    }

    public static final void renderCellValue(int col, int row, int mode) {
        // Also leaves cellText holding this cell's text, which moveCursor relies on for the new
        // cursor cell.
        cellText = new String(formatValue(grid[col - 1][row - 1]));
        renderCell(col, row, mode);
    }

    /**
     * Fills with whatever colour is current. Every caller has just drawn the cursor cell with
     * MODE_SELECTED, which leaves white set, so the line is cleared to white before the black
     * text.
     */
    public static final void drawSelectionInfo() {
        String label = new String();
        MatrixCanvas.graphics.fillRect(1, statusTop, screenWidth, topMargin);
        MatrixCanvas.graphics.setColor(0, 0, 0);
        // Row comes before column: with size 3, "M [2, 4] = 7" is the right-hand side of equation
        // 2.
        label = "M [" + cursorRow + ", " + cursorCol + "] = " + cellText;
        MatrixCanvas.graphics.drawString(label, 1, statusTop, Graphics.TOP | Graphics.LEFT);
    }

    public static final void commitEdit() {
        // Stores only when something was typed, so passing over a cell does not replace its value
        // with its two-decimal text.
        if (editing != 0) {
            int value = parseValue(cellText);
            grid[cursorCol - 1][cursorRow - 1] = value;
            editing = 0;
        }
    }

    public static final void moveCursor(int col, int row) {
        // Must run before the old cell is redrawn, because renderCellValue overwrites cellText
        // with the stored value.
        commitEdit();
        renderCellValue(cursorCol, cursorRow, 1);
        // Wraps at the edges: with size 3, left from column 1 lands on column 4 (the right-hand
        // side), and down from row 3 lands on row 1.
        if (col < 1) {
            cursorCol = size + 1;
        } else if (col > size + 1) {
            cursorCol = 1;
        } else {
            cursorCol = col;
        }
        if (row < 1) {
            cursorRow = size;
        } else if (row > size) {
            cursorRow = 1;
        } else {
            cursorRow = row;
        }
        renderCellValue(cursorCol, cursorRow, MODE_SELECTED);
        drawSelectionInfo();
        instance.repaint();
        instance.serviceRepaints();
    }

    public static final void renderAll() {
        int col = 0;
        int row = 0;
        for (row = 1; row <= size; row++) {
            for (col = 1; col <= size + 1; col++) {
                // Mode 0 draws in the current colour, which refreshGrid sets to blue beforehand.
                renderCellValue(col, row, 0);
            }
        }
    }

    public static final void drawSizeLabel(int y) {
        String prompt = new String();
        int textWidth = 0;
        int textX = 0;
        int textHeight = 0;
        // Clamps size to 2..9 before drawing, so newMatrixLoop can step size up or down freely.
        if (size < 2) {
            size = 2;
        } else if (size > MAX_GRID_SIZE) {
            size = MAX_GRID_SIZE;
        }
        prompt = "< " + size + " >";
        textWidth = MatrixCanvas.graphics.getFont().stringWidth(prompt);
        textX = (screenWidth - textWidth) / 2;
        textHeight = MatrixCanvas.graphics.getFont().getHeight();
        MatrixCanvas.graphics.setColor(255, 255, 255);
        // The white rectangle behind the label covers the previous number.
        MatrixCanvas.graphics.fillRect(textX, y, textWidth, textHeight);
        MatrixCanvas.graphics.setColor(0, 0, 255);
        MatrixCanvas.graphics.drawString(prompt, textX, y, Graphics.TOP | Graphics.LEFT);
        instance.repaint();
        instance.serviceRepaints();
    }

    public static final void refreshGrid() {
        MatrixCanvas.graphics.setColor(0, 0, 255);
        renderAll();
        // Typed but uncommitted text is dropped, since every cell, the cursor cell included, is
        // redrawn from grid.
        editing = 0;
        renderCellValue(cursorCol, cursorRow, MODE_SELECTED);
        drawSelectionInfo();
    }

    /**
     * Switches to the editing screen: swaps in the menu and solve commands that mainLoop compares
     * against, then redraws the title bar and grid. It runs after menuLoop and after solveAll.
     */
    public static final void setEditCommands() {
        FW.CD.removeCommand(primaryCommand);
        FW.CD.removeCommand(secondaryCommand);
        primaryCommand = new Command("Меню", Command.OK, 1);
        secondaryCommand = new Command("Решить", Command.EXIT, 1);
        FW.CD.addCommand(primaryCommand);
        FW.CD.addCommand(secondaryCommand);
        cellText = new String("Данные");
        showStatus(cellText);
        refreshGrid();
    }

    /**
     * Shows the size-choice screen and polls until its create or exit command, or the fire key,
     * arrives, changing size in place as keys come in. It returns the command so menuLoop can
     * compare it with secondaryCommand, which at that point is this screen's exit command.
     */
    public static final Command newMatrixLoop() {
        int labelY = 0;
        int labelHeight = 0;
        int keyValue = 0;
        Command action = new Command(new String(), 1, 1);
        primaryCommand = new Command("Создать", Command.OK, 1);
        secondaryCommand = new Command("Выход", Command.EXIT, 1);
        FW.CD.addCommand(primaryCommand);
        FW.CD.addCommand(secondaryCommand);
        MatrixCanvas.graphics.setColor(255, 255, 255);
        MatrixCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
        MatrixCanvas.graphics.setColor(0, 0, 255);
        MatrixCanvas.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        cellText = new String("Новая матрица");
        drawCentered(cellText, 0, 0, screenWidth, screenHeight / 2);
        MatrixCanvas.graphics.drawImage(iconImage, screenWidth / 2 - 6, 3 * screenHeight / 8, Graphics.TOP | Graphics.LEFT);
        MatrixCanvas.graphics.setColor(0, 0, 0);
        // This small plain font stays current, and menuLoop uses its height for the editor layout.
        MatrixCanvas.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        cellText = new String("Число строк матрицы");
        labelHeight = MatrixCanvas.graphics.getFont().getHeight();
        drawCentered(cellText, 0, screenHeight / 2, screenWidth, labelHeight);
        labelY = screenHeight / 2 + labelHeight + 4;
        drawSizeLabel(labelY);
        while (true) {
            action = FW.takeCommand();
            keyValue = takeKey();
            if (keyValue != 0) {
                // Digit keys set the size directly: '5' (code 53) gives 5. They are tested before
                // game actions, so digits never step the size.
                if (keyValue >= '2' & keyValue <= '9') {
                    size = keyValue - 48;
                    drawSizeLabel(labelY);
                } else {
                    int gameAction = instance.getGameAction(keyValue);
                    if (gameAction == UP | gameAction == RIGHT) {
                        size++;
                        drawSizeLabel(labelY);
                    } else if (gameAction == DOWN | gameAction == LEFT) {
                        size--;
                        drawSizeLabel(labelY);
                    } else if (gameAction == FIRE) {
                        // Fire counts as pressing create.
                        action = primaryCommand;
                    }
                }
            }
            if (action == primaryCommand | action == secondaryCommand) {
                break;
            }
        }
        // Only create clears the grid and resets the cursor; exit keeps the old grid.
        if (action == primaryCommand) {
            clearGrid();
            cursorCol = 1;
            cursorRow = 1;
        }
        return action;
    }

    /**
     * Builds the main list; a nonzero canReturn (mainLoop passes -1) adds the save entry and
     * labels the second command as cancel instead of exit.
     */
    public static final void showMainMenu(int canReturn) throws IOException, InterruptedException {
        String exitLabel = new String();
        FW.L = new List("Метод Гаусса", List.IMPLICIT);
        FW.show(FW.L);
        FW.L.setCommandListener(FW.fw);
        int index = FW.L.append("Новая матрица", iconImage);
        // Each entry's list position is recorded so menuLoop can match getSelectedIndex; without
        // save, the later entries sit one place earlier.
        menuIndices[1 - 1] = index;
        // When save is skipped, its slot keeps its earlier value. In the startup menu run from
        // runMain, that is 0 from the array allocation, the first entry's index, which menuLoop
        // tests first, so save can't be chosen.
        if (canReturn != 0) {
            index = FW.L.append("Сохранить", Image.createImage("/Save.png"));
            menuIndices[2 - 1] = index;
        }
        index = FW.L.append("Загрузить", Image.createImage("/Open.png"));
        menuIndices[3 - 1] = index;
        index = FW.L.append("О программе", Image.createImage("/Info.png"));
        menuIndices[4 - 1] = index;
        index = FW.L.append("Выход", Image.createImage("/Smile.png"));
        menuIndices[5 - 1] = index;
        if (canReturn != 0) {
            exitLabel = new String("Отмена");
        } else {
            exitLabel = new String("Выход");
        }
        // Both commands are added without removing any; callers remove the previous pair first.
        primaryCommand = new Command("Выбор", Command.EXIT, 1);
        secondaryCommand = new Command(exitLabel, Command.OK, 1);
        FW.CD.addCommand(primaryCommand);
        FW.CD.addCommand(secondaryCommand);
    }

    public static final void removeMenuCommands() {
        FW.CD.removeCommand(primaryCommand);
        FW.CD.removeCommand(secondaryCommand);
    }

    /**
     * Shows an alert and blocks, polling every 100 ms, until any command arrives; which command it
     * was is not used.
     */
    public static final void showAlert(String title, String message, int withSound) throws InterruptedException {
        Command action = new Command(new String(), 1, 1);
        FW.A = new Alert(title, message, iconImage, AlertType.INFO);
        FW.show(FW.A);
        FW.A.setCommandListener(FW.fw);
        if (withSound != 0) {
            // The sound plays only when withSound is nonzero.
            FW.A.getType().playSound(Display.getDisplay(FW.fw));
        }
        FW.CD.addCommand(new Command("ОК", Command.EXIT, 1));
        FW.CD.addCommand(new Command("Меню", Command.OK, 1));
        do {
            Thread.sleep(100);
            action = FW.takeCommand();
        } while (action == null);
    }

    /**
     * Runs the main menu until an entry leads back to editing, then recomputes the layout for the
     * current size and shows the editor. The loop ends only when selected equals secondaryCommand:
     * branches that return to the editor set it so, and the new-matrix exit path sets
     * primaryCommand to stay in the menu.
     */
    public static final void menuLoop(int canReturn) throws IOException, InterruptedException {
        Command selected = new Command(new String(), 1, 1);
        boolean handledSelection = false;
        showMainMenu(canReturn);
        do {
            selected = FW.takeCommand();
            if (selected == primaryCommand) {
                if (FW.L.getSelectedIndex() == menuIndices[1 - 1]) {
                    removeMenuCommands();
                    FW.show(instance);
                    selected = newMatrixLoop();
                    // secondaryCommand is now newMatrixLoop's exit command, so the menu is rebuilt
                    // and selected is set to the new primary to keep the loop going.
                    if (selected == secondaryCommand) {
                        removeMenuCommands();
                        showMainMenu(canReturn);
                        selected = primaryCommand;
                    } else {
                        // Create was chosen, so the menu is left with the cleared grid.
                        selected = secondaryCommand;
                    }
                } else if (FW.L.getSelectedIndex() == menuIndices[2 - 1]) {
                    removeMenuCommands();
                    saveGrid();
                    // Passing -1 as the sound flag makes the alert play its sound.
                    showAlert("Сохранение данных", "Матрица успешо сохранена", -1);
                    selected = secondaryCommand;
                } else if (FW.L.getSelectedIndex() == menuIndices[3 - 1]) {
                    removeMenuCommands();
                    // loadGrid may change size; the layout after the loop is computed from the
                    // loaded size.
                    loadGrid();
                    selected = secondaryCommand;
                    cursorCol = 1;
                    cursorRow = 1;
                } else if (FW.L.getSelectedIndex() == menuIndices[4 - 1]) {
                    removeMenuCommands();
                    showAlert("О программе", "Эта программа предназначена для решения СЛУ методом Гаусса. Используйте кнопки джойстика для перемещения между ячейками таблицы и цифровые кнопки – для ввода данных. Кнопка [ok] – обнуляет число в ячейке. Кнопка [*] устанавливает или изменяет позицию запятой, кнопка [#] меняет знак -/+.", 0);
                    // The about alert replaced the list on screen, so the menu is rebuilt.
                    showMainMenu(canReturn);
                } else if (FW.L.getSelectedIndex() == menuIndices[5 - 1]) {
                    FW.fw.destroyApp(true);
                    Thread.currentThread().join();
                    Thread.sleep(1000);
                }
            } else if (selected == secondaryCommand & canReturn == 0) {
                FW.fw.destroyApp(true);
                Thread.currentThread().join();
                Thread.sleep(1000);
            }
            handledSelection = selected == secondaryCommand;
        } while (!handledSelection);
        FW.show(instance);
        MatrixCanvas.graphics.setColor(255, 255, 255);
        MatrixCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
        MatrixCanvas.graphics.setColor(0, 0, 0);
        cellText = new String("[ * ] -,   [ok] - 0  [ # ] - знак");
        // statusTop briefly holds the font height, used for the hint line and the layout below.
        statusTop = MatrixCanvas.graphics.getFont().getHeight();
        topMargin = statusTop + 4;
        int footerY = screenHeight - topMargin;
        drawCentered(cellText, 0, footerY, screenWidth, statusTop);
        int availableHeight = footerY - 2;
        // For a 240x320 screen, a 16 px font and size 3: topMargin 20, footerY 300,
        // availableHeight 298, cellWidth 60, and cellHeight (298-20-16)/3 = 87, capped to 60.
        cellWidth = screenWidth / (size + 1);
        cellHeight = availableHeight - topMargin - statusTop;
        cellHeight /= size;
        if (cellHeight > cellWidth) {
            cellHeight = cellWidth;
        }
        setEditCommands();
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Maps editing keys onto cellText: '*' to the comma, '#' to the minus sign and digits to
     * themselves. It returns -1 when it used the key and 0 otherwise, so handleKey treats only
     * other keys as navigation.
     */
    public static final int handleInput(int key) {
        int consumed = 0;
        int result = 0;
        if (key == '*') {
            result = 44;
        } else if (key == '#') {
            result = 45;
        } else if (key >= 48 & key <= 57) {
            result = key;
        } else {
            result = 32;
        }
        if (result != 32) {
            consumed = -1;
            // A cell reading "0" or empty is replaced rather than extended: '7' gives "7", '*'
            // gives "0," and '#' gives "-".
            if (cellText.compareTo(String.valueOf('0')) == 0 | cellText.compareTo("") == 0) {
                if (result == 44) {
                    cellText = new String("0,");
                } else {
                    cellText = new String(String.valueOf((char) result));
                }
            } else if (result == 45) {
                // '#' toggles a leading minus: "12" becomes "-12" and back again.
                if (SafeParser.charCodeAt(cellText, 0) == 45) {
                    cellText = new String(cellText.substring(1, cellText.length()));
                } else {
                    cellText = new String(String.valueOf('-') + cellText);
                }
            } else if (result == 44) {
                // Move the decimal comma to the end of the text
                int comma = cellText.indexOf(String.valueOf((char) result));
                if (comma != -1) {
                    cellText = new String(cellText.substring(0, comma) + cellText.substring(comma + 1, cellText.length()));
                }
                // For example, "12,5" becomes "125,"; repeated '*' presses keep the comma last.
                cellText = new String(cellText + (char) result);
            } else {
                cellText = new String(cellText + (char) result);
            }
            // Only the text changes here; grid is updated by commitEdit when the cursor moves or a
            // command is taken.
            editing = -1;
            renderCell(cursorCol, cursorRow, MODE_SELECTED);
            drawSelectionInfo();
            instance.repaint();
            instance.serviceRepaints();
        }
        return consumed;
    }

    /**
     * Performs one step of Gauss-Jordan elimination in place on grid, whose first index is the
     * column and second the equation. Steps 1..size make the pivot 1 and clear the column below
     * it, and step size+1 does back substitution. It returns -1 on success and 0 when the pivot
     * stays zero. For [2 4 | 6], [1 3 | 5]: step 1 gives [1 2 | 3], [0 1 | 2], step 2 changes
     * nothing, and step 3 gives x1 = 3 - 2*2 = -1 and x2 = 2.
     */
    public static final int eliminate(int step) {
        int result = 0;
        int col = 0;
        int row = 0;
        int temp = 0;
        if (step == size + 1) {
            // Back substitution into the right-hand side column
            for (col = size - 1; col >= 1; col--) {
                for (row = col + 1; row <= size; row++) {
                    // col is the equation and row a later unknown: the right-hand side loses the
                    // coefficient times that unknown's solved value, then the coefficient is
                    // zeroed.
                    temp = grid[size + 1 - 1][col - 1] - FixedMath.multiply(grid[row - 1][col - 1], grid[size + 1 - 1][row - 1]);
                    grid[size + 1 - 1][col - 1] = temp;
                    temp = FixedMath.toFixed(0);
                    grid[row - 1][col - 1] = temp;
                }
            }
            result = -1;
        } else {
            // A zero pivot starts a downward search for an equation with a nonzero entry in this
            // column; whole equations, right-hand side included, are swapped.
            if (grid[step - 1][step - 1] == FixedMath.toFixed(0) & step < size) {
                row = step + 1;
                // The search stops at the last equation, whose entry is then checked below.
                while ((row < size) & (grid[step - 1][row - 1] == FixedMath.toFixed(0))) {
                    row++;
                }
                if (grid[step - 1][row - 1] != FixedMath.toFixed(0)) {
                    for (col = 1; col <= size + 1; col++) {
                        temp = grid[col - 1][step - 1];
                        grid[col - 1][step - 1] = grid[col - 1][row - 1];
                        grid[col - 1][row - 1] = temp;
                    }
                }
            }
            temp = grid[step - 1][step - 1];
            if (temp != FixedMath.toFixed(0)) {
                // Division is skipped when the pivot is already 1; columns before step are already
                // zero in this equation.
                if (temp != FixedMath.toFixed(1)) {
                    for (col = step; col <= size + 1; col++) {
                        grid[col - 1][step - 1] = FixedMath.divide(grid[col - 1][step - 1], temp);
                    }
                }
                if (step < size) {
                    // Here col walks the equations below the pivot and row the columns: each
                    // equation loses its entry times the pivot equation, leaving zero in column
                    // step.
                    for (col = step + 1; col <= size; col++) {
                        temp = grid[step - 1][col - 1];
                        for (row = step; row <= size + 1; row++) {
                            grid[row - 1][col - 1] = grid[row - 1][col - 1] - FixedMath.multiply(grid[row - 1][step - 1], temp);
                        }
                    }
                }
                result = -1;
            } else {
                // The pivot is still zero after the search, which solveAll reports as no solution.
                result = 0;
            }
        }
        return result;
    }

    public static final void handleKey() {
        int code = 0;
        int action = 0;
        code = takeKey();
        // && skips handleInput when no key is waiting; digits, '*' and '#' are consumed there, so
        // only other keys reach the game-action checks.
        if (code != 0 && handleInput(code) != -1) {
            action = instance.getGameAction(code);
            if (action == UP) {
                moveCursor(cursorCol, cursorRow - 1);
            } else if (action == DOWN) {
                moveCursor(cursorCol, cursorRow + 1);
            } else if (action == LEFT) {
                moveCursor(cursorCol - 1, cursorRow);
            } else if (action == RIGHT) {
                moveCursor(cursorCol + 1, cursorRow);
            } else if (action == FIRE) {
                // Fire zeroes grid directly and leaves editing as it is; a pending commit later
                // parses "0" to the same zero.
                grid[cursorCol - 1][cursorRow - 1] = FixedMath.toFixed(0);
                cellText = new String(String.valueOf('0'));
                renderCell(cursorCol, cursorRow, MODE_SELECTED);
                drawSelectionInfo();
                instance.repaint();
                instance.serviceRepaints();
            } else if (code == KEY_BACKSPACE & cellText.compareTo("") != 0) {
                // Deleting down to "" leaves text that parseValue reads as zero on commit and that
                // handleInput replaces on the next key.
                cellText = new String(cellText.substring(0, cellText.length() - 1));
                editing = -1;
                renderCell(cursorCol, cursorRow, MODE_SELECTED);
                drawSelectionInfo();
                instance.repaint();
                instance.serviceRepaints();
            }
        }
    }

    /**
     * Solves step by step on grid, redrawing after each step, then restores the system from a
     * backup so the editor shows the original values again.
     */
    public static final void solveAll() {
        int snapshot = 0;
        int step = 0;
        // Same shape and index order as grid; only the size by size+1 region in use is copied.
        int[][] backup = new int[GRID_ROWS][MAX_GRID_SIZE];
        Command action = new Command(new String(), 1, 1);
        removeMenuCommands();
        primaryCommand = new Command("Далее", Command.EXIT, 1);
        secondaryCommand = new Command("Отмена", Command.OK, 1);
        FW.CD.addCommand(primaryCommand);
        FW.CD.addCommand(secondaryCommand);
        for (snapshot = 1; snapshot <= size; snapshot++) {
            for (step = 1; step <= size + 1; step++) {
                backup[step - 1][snapshot - 1] = grid[step - 1][snapshot - 1];
            }
        }
        step = 1;
        // Starting as primaryCommand makes the first step run without waiting for a press.
        action = primaryCommand;
        do {
            if (action == primaryCommand) {
                // Once step size+1 has run, the next press ends the loop.
                if (step > size + 1) {
                    action = secondaryCommand;
                } else if (eliminate(step) != 0) {
                    // The status shows step k of size+1.
                    showStatus("Решение: " + step + " из " + (size + 1));
                    refreshGrid();
                    instance.repaint();
                    instance.serviceRepaints();
                    step++;
                } else {
                    MatrixCanvas.graphics.setColor(255, 255, 255);
                    MatrixCanvas.graphics.fillRect(0, topMargin, screenWidth, statusTop);
                    MatrixCanvas.graphics.setColor(0, 0, 255);
                    MatrixCanvas.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    cellText = new String("Нет решения!");
                    drawCentered(cellText, 0, 0, screenWidth, statusTop);
                    // Restores the small font so cell text keeps its size.
                    MatrixCanvas.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    // Past the last step: the grid can now be edited while the message stays
                    step = size + 3;
                    instance.repaint();
                    instance.serviceRepaints();
                }
            } else if (step == size + 3) {
                handleKey();
            } else {
                takeKey();
            }
            // Once action is secondaryCommand, no further command is polled and the loop ends.
            if (action != secondaryCommand) {
                action = FW.takeCommand();
            }
        } while (action != secondaryCommand);
        // The restore runs whatever the outcome, so the solver's changes and any edits made after
        // a failure are replaced by the backup.
        for (snapshot = 1; snapshot <= size; snapshot++) {
            for (step = 1; step <= size + 1; step++) {
                grid[step - 1][snapshot - 1] = backup[step - 1][snapshot - 1];
            }
        }
        setEditCommands();
        instance.repaint();
        instance.serviceRepaints();
    }

    public static final void mainLoop() throws IOException, InterruptedException {
        Command action = new Command(new String(), 1, 1);
        boolean exitRequested = false;
        do {
            action = FW.takeCommand();
            if (action == primaryCommand) {
                // Typed text is stored before the menu opens, so save writes it and the grid holds
                // it.
                commitEdit();
                removeMenuCommands();
                menuLoop(-1);
            } else if (action == secondaryCommand) {
                // Typed text is stored before solving, so the solver and its backup include it.
                commitEdit();
                solveAll();
            } else {
                handleKey();
            }
            // Reset on every pass, so this loop has no exit of its own; quitting goes through the
            // menu's exit branch.
            exitRequested = false;
        } while (!exitRequested);
    }

    /**
     * Needs offscreen already set; the default size is 3 and the grid is zeroed before the startup
     * menu.
     */
    public static final void initScreen() throws IOException {
        screenWidth = offscreen.getWidth();
        screenHeight = offscreen.getHeight();
        iconImage = Image.createImage("/icon.png");
        size = 3;
        clearGrid();
    }

    public static final void runMain() throws IOException, InterruptedException {
        random = new Random();
        buffer = new int[25];
        keyCode = 0;
        heldKey = 0;
        screenWidth = 0;
        screenHeight = 0;
        cellWidth = 0;
        cellHeight = 0;
        size = 0;
        topMargin = 0;
        statusTop = 0;
        cursorCol = 0;
        cursorRow = 0;
        // Placeholders, replaced when showMainMenu installs the first real pair.
        primaryCommand = new Command(new String(), 1, 1);
        secondaryCommand = new Command(new String(), 1, 1);
        menuIndices = new int[5];
        cellText = new String();
        editing = 0;
        iconImage = Image.createImage(1, 1);
        // 10 by 9: the first index takes up to size+1 columns, the second up to nine equations.
        grid = new int[GRID_ROWS][MAX_GRID_SIZE];
        initScreen();
        // 0 selects the startup menu, where the second command exits instead of returning to the
        // editor.
        menuLoop(0);
        mainLoop();
        FW.fw.destroyApp(true);
    }
}
