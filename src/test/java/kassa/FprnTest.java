/*
 * JUnit 4 tests that call Fprn and check its return values, the cash it reads back, and the
 * dialogs it shows. A daemon thread, started once for the class, records each dialog and then
 * disposes of it, so a call that shows one still returns. A test consumes the dialogs it expects
 * through assertShown, and the @After check fails if any are left over. JUnit builds a new
 * FprnTest, and so a new Fprn, for every test.
 */
package kassa;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.jacob.activeX.ActiveXComponent.*;
import static org.junit.Assert.*;

/** Drives kassa.Fprn against the stand-in driver in stubs/; needs a display (xvfb-run) for its dialogs. */
public class FprnTest {
    /** Title and message of each dialog Fprn showed, not yet checked by a test. */
    private static final List<String> dialogs = new CopyOnWriteArrayList<>();
    private final Fprn fprn = new Fprn();

    /** Closes every dialog Fprn shows, after recording it, so that the call returns. */
    @BeforeClass
    public static void closeDialogs() {
        // Polls every open window, because nothing else would dismiss the dialogs and Fprn's calls
        // would wait for them.
        Thread closer = new Thread(() -> {
            while(true) {
                for(Window window : Window.getWindows()) {
                    if(window instanceof JDialog && window.isShowing()) {
                        JDialog dialog = (JDialog) window;
                        // Stored as "title: message". assertShown matches this form, and
                        // missingDriverIsShownAndNoFprnIsMade compares it exactly.
                        dialogs.add(dialog.getTitle() + ": " + ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
                        dialog.dispose();
                    }
                }
                // Checks again every 20 ms; an interrupt ends the loop.
                try { Thread.sleep(20); } catch(InterruptedException e) { return; }
            }
        });
        // A daemon thread, so this endless loop does not keep the JVM alive after the tests.
        closer.setDaemon(true);
        closer.start();
    }

    @After
    public void noOtherDialog() {
        // Copies the list before clearing it, so the failure message shows what was left. The
        // clear stops one test's leftovers from failing the next test.
        List<String> left = List.copyOf(dialogs);
        dialogs.clear();
        assertEquals(List.of(), left);
    }

    private static void assertShown(String message, int code) {
        // Takes the oldest unchecked dialog; with none, the assertion fails with the text "no
        // dialog".
        String shown = dialogs.isEmpty() ? "no dialog" : dialogs.remove(0);
        // The dialog must end with the stub's code, e.g. BAD_QUANTITY gives "Код ошибки -5".
        assertTrue(shown, shown.contains(message) && shown.endsWith("Код ошибки " + code));
    }

    private double cash() {
        // getSumm must succeed before getCurrentSumm is read.
        assertTrue(fprn.getSumm());
        return fprn.getCurrentSumm();
    }

    private void openDay() {
        assertTrue(fprn.openDay(false));
    }

    @Test
    public void showsPropertiesOfTheEnabledDevice() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            fprn.showProperties();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("DeviceEnabled=true"));
    }

    @Test
    public void missingDriverIsShownAndNoFprnIsMade() {
        // This is the stub's static flag. The finally block restores it, so later tests still find
        // the driver.
        installed = false;
        try {
            new Fprn().openDay(false);
            fail("Fprn made without its driver");
        } catch(IllegalStateException expected) {
        } finally {
            installed = true;
        }
        assertEquals("Ошибка: Не найдена компонента \"FprnM45\"", dialogs.remove(0));
    }

    @Test
    public void opensTheDay() {
        openDay();
        assertTrue(fprn.isSessionOpened());
    }

    @Test
    public void saleCheckAddsItsTotalToTheCash() {
        openDay();
        double before = cash();
        assertTrue(fprn.openCheck(fprn.SELL, 2, false));
        assertTrue(fprn.insertLine("Хлеб", 2, 45.50, 0, false));
        assertTrue(fprn.insertLine("Молоко", 3, 89.90, 10, false));
        assertTrue(fprn.setDiscount(5, false));
        assertTrue(fprn.closeCheck(false));
        assertEquals(before + 317.04, cash(), 0.001); // (91.00 + 242.73) less 5%
    }

    /** An annulment check (ANULATE) takes the same path. */
    @Test
    public void returnCheckTakesItsTotalFromTheCash() {
        openDay();
        assertTrue(fprn.cashIncome(1000, false));
        assertTrue(fprn.openCheck(fprn.RETURN, 1, false));
        // The check must total -179.80 (2 × 89.90), so the cash falls from 1000 to 820.20.
        assertTrue(fprn.insertLine("Молоко", -2, 89.90, 0, false));
        assertTrue(fprn.closeCheck(false));
        assertEquals(1000 - 179.80, cash(), 0.001);
    }

    @Test
    public void cancelledCheckLeavesTheCash() {
        openDay();
        assertTrue(fprn.openCheck(fprn.SELL, 1, false));
        assertTrue(fprn.insertLine("Хлеб", 1, 45.50, 0, false));
        assertTrue(fprn.cancelCheck());
        assertEquals(0, cash(), 0.001);
    }

    @Test
    public void cashIncomeAndOutcomeMoveTheCash() {
        // No openDay here: the stub moves cash even while the day is closed.
        assertTrue(fprn.cashIncome(1000, false));
        assertTrue(fprn.cashOutcome(300.50, false));
        assertEquals(699.50, cash(), 0.001);
    }

    @Test
    public void xReportKeepsTheDayOpen() {
        openDay();
        assertTrue(fprn.printReportWithoutClosing());
        assertTrue(fprn.isSessionOpened());
    }

    @Test
    public void zReportClosesTheDay() {
        openDay();
        assertTrue(fprn.closeDay());
        assertFalse(fprn.isSessionOpened());
    }

    @Test
    public void opensTheCashBox() {
        assertTrue(fprn.openCashBox());
    }

    @Test
    public void openCheckRecoversFromWrongModeAndAnOpenCheck() {
        openDay();
        // After an X report the day stays open, so the following openCheck must work past the
        // driver's mode error.
        assertTrue(fprn.printReportWithoutClosing());
        assertTrue(fprn.openCheck(fprn.SELL, 1, false));
        assertTrue(fprn.insertLine("Хлеб", 1, 45.50, 0, false));
        // This second openCheck meets a check that is still open. Only 89.90 may reach the cash,
        // so the Хлеб line must be dropped, not closed.
        assertTrue(fprn.openCheck(fprn.SELL, 1, false));
        assertTrue(fprn.insertLine("Молоко", 1, 89.90, 0, false));
        assertTrue(fprn.closeCheck(false));
        assertEquals(89.90, cash(), 0.001);
    }

    @Test
    public void refusedLineCancelsTheCheck() {
        openDay();
        assertTrue(fprn.openCheck(fprn.SELL, 1, false));
        // A zero quantity gives BAD_QUANTITY. The closeCheck that follows then gets NO_CHECK,
        // which shows the check was cancelled.
        assertFalse(fprn.insertLine("Хлеб", 0, 45.50, 0, false));
        assertShown("Ошибка регистрации строки", BAD_QUANTITY);
        assertFalse(fprn.closeCheck(false));
        assertShown("Ошибка закрытия чека", NO_CHECK);
    }

    @Test
    public void driverRefusalsAreShownAndReturnFalse() {
        assertFalse(fprn.openCheck(fprn.SELL, 1, false));
        assertShown("Ошибка открытия чека", DAY_CLOSED);
        openDay();
        assertFalse(fprn.openDay(false));
        assertShown("Ошибка открытия сессии", DAY_OPENED);
        // The cash is 0 at this point, so paying out 1 fails with NO_CASH.
        assertFalse(fprn.cashOutcome(1, false));
        assertShown("Ошибка при внесении денег", NO_CASH);
        assertTrue(fprn.closeDay());
        // A second Z report finds the day already closed.
        assertFalse(fprn.closeDay());
        assertShown("Ошибка отчета", DAY_CLOSED);
    }
}
