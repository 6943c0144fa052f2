package kassa;

/**
 * A day at the cash register with fixed input: run against the stand-in in stubs/ (see README.md).
 */
public class Example {
    public static void main(String[] args) {
        Fprn fprn = new Fprn();
        // Opening a day that is already open is refused and shown in a dialog, so check first.
        if(!fprn.isSessionOpened()) fprn.openDay(false);
        fprn.cashIncome(1000, false);

        fprn.openCheck(fprn.SELL, 1, false);
        fprn.insertLine("Хлеб", 2, 45.50, 0, false);
        fprn.insertLine("Молоко", 3, 89.90, 10, false);
        fprn.setDiscount(5, false);
        fprn.closeCheck(false);
        fprn.getSumm();
        System.out.printf("В кассе: %.2f%n", fprn.getCurrentSumm());

        fprn.openCheck(fprn.RETURN, 1, false);
        fprn.insertLine("Молоко", -1, 89.90, 0, false);
        fprn.closeCheck(false);

        fprn.openCashBox();
        fprn.printReportWithoutClosing();
        // Cash here is 1227.14 (1000 + 317.04 − 89.90), so paying out 500 is not refused.
        fprn.cashOutcome(500, false);
        fprn.closeDay();
    }
}
