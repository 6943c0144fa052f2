/*
 * Commands read their arguments from properties set before invoke, and some leave results in
 * properties (GetSumm writes Summ). A name never set is read as null, so run then throws
 * NullPointerException.
 */
package com.jacob.activeX;

import com.jacob.com.Variant;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for JACOB's ActiveXComponent together with the "AddIn.FPrnM45" driver and its fiscal
 * printer, used only by the tests and the example (on Windows the real JACOB and driver are used).
 * It keeps the day, the open check, the cash and the takings of one device per instance, answers 0
 * or an error code for each command, and prints what the printer would print to standard output.
 */
public class ActiveXComponent {
    public static final int OK = 0;
    public static final int UNKNOWN_COMMAND = -1;
    public static final int DAY_OPENED = -2;
    public static final int DAY_CLOSED = -3;
    public static final int NO_CHECK = -4;
    public static final int BAD_QUANTITY = -5;
    public static final int NO_CASH = -6;
    public static final int BAD_REGISTER = -7;
    public static final int WRONG_MODE = -16;
    public static final int CHECK_OPENED = -3802;

    /** Whether the driver is installed on this machine; a test clears it to play one without it. */
    public static boolean installed = true;

    private static final String[] CHECK_TYPES = {"", "ПРОДАЖА", "ВОЗВРАТ", "АННУЛИРОВАНИЕ"};

    private final Map<String, Variant> properties = new LinkedHashMap<>();
    private int mode = 0;
    private boolean dayOpened = false;
    private boolean checkOpened = false;
    private double checkTotal = 0;
    private double cash = 0;
    private double takings = 0;

    public ActiveXComponent(String progId) {
        // JACOB throws ComFailException for a ProgID it cannot create; this stub throws a plain
        // RuntimeException and also consults the installed flag, which JACOB lacks.
        if(!installed || !"AddIn.FPrnM45".equals(progId)) throw new RuntimeException("Component not installed: " + progId);
    }

    /**
     * Kept only in this map, whereas JACOB passes the property to the COM object.
     */
    public void setProperty(String name, Variant value) {
        properties.put(name, value);
    }

    public Variant getProperty(String name) {
        return properties.get(name);
    }

    public Variant invoke(String command) {
        return new Variant(run(command));
    }

    private int run(String command) {
        switch(command) {
            case "ShowProperties":
                properties.forEach((name, value) -> System.out.println(name + "=" + value));
                return OK;
            case "SetMode":
                mode = getProperty("Mode").getInt();
                return OK;
            case "OpenSession":
                if(dayOpened) return DAY_OPENED;
                dayOpened = true;
                System.out.println("СМЕНА ОТКРЫТА");
                return OK;
            case "OpenCheck":
                if(mode != 1) return WRONG_MODE;
                if(checkOpened) return CHECK_OPENED;
                if(!dayOpened) return DAY_CLOSED;
                checkOpened = true;
                checkTotal = 0;
                System.out.println("ЧЕК: " + CHECK_TYPES[getProperty("CheckType").getInt()]);
                return OK;
            case "Registration":
            case "Return":
                if(!checkOpened) return NO_CHECK;
                int quantity = getProperty("Quantity").getInt();
                if(quantity == 0) return BAD_QUANTITY;
                double price = getProperty("Price").getDouble();
                int discount = getProperty("DiscountValue").getInt();
                double amount = kopecks(price * quantity * (100 - discount) / 100);
                checkTotal = kopecks(command.equals("Registration") ? checkTotal + amount : checkTotal - amount);
                System.out.printf("%s %d x %.2f скидка %d%% = %.2f%n", getProperty("Name"), quantity, price, discount, amount);
                return OK;
            case "PercentsDiscount":
                if(!checkOpened) return NO_CHECK;
                int percents = getProperty("Percents").getInt();
                checkTotal = kopecks(checkTotal * (100 - percents) / 100);
                System.out.printf("СКИДКА %d%%, ИТОГ %.2f%n", percents, checkTotal);
                return OK;
            case "CloseCheck":
                if(!checkOpened) return NO_CHECK;
                cash = kopecks(cash + checkTotal);
                takings = kopecks(takings + checkTotal);
                checkOpened = false;
                System.out.printf("ИТОГ %.2f%n", checkTotal);
                return OK;
            case "CancelCheck":
                if(!checkOpened) return NO_CHECK;
                checkOpened = false;
                System.out.println("ЧЕК ОТМЕНЕН");
                return OK;
            case "GetSumm":
                setProperty("Summ", new Variant(cash));
                return OK;
            case "GetRegister":
                if(getProperty("RegisterNumber").getInt() != 18) return BAD_REGISTER;
                setProperty("SessionOpened", new Variant(dayOpened));
                return OK;
            case "CashIncome":
                double income = getProperty("Summ").getDouble();
                cash = kopecks(cash + income);
                System.out.printf("ВНЕСЕНИЕ %.2f%n", income);
                return OK;
            case "CashOutcome":
                double outcome = getProperty("Summ").getDouble();
                if(outcome > cash) return NO_CASH;
                cash = kopecks(cash - outcome);
                System.out.printf("ВЫПЛАТА %.2f%n", outcome);
                return OK;
            case "Report":
                boolean zReport = getProperty("ReportType").getInt() == 1;
                if(zReport && !dayOpened) return DAY_CLOSED;
                System.out.printf("%s-ОТЧЕТ: выручка %.2f, в кассе %.2f%n", zReport ? "Z" : "X", takings, cash);
                if(zReport) {
                    dayOpened = false;
                    takings = 0;
                    System.out.println("СМЕНА ЗАКРЫТА");
                }
                return OK;
            case "OpenDrawer":
                System.out.println("ЯЩИК ОТКРЫТ");
                return OK;
            default:
                return UNKNOWN_COMMAND;
        }
    }

    private static double kopecks(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
