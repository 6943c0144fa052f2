/*
 * Drives a fiscal printer through a COM component via JACOB by writing input properties on the
 * shared `printer` object and then invoking a method whose int result is zero on success. Every
 * operation that checks a result code shows a Swing error dialog with that code and returns false
 * when it is nonzero, so callers only ever see a boolean. A sale normally runs `openDay`, then
 * `openCheck`, then `insertLine` or `setDiscount`, then `closeCheck`, with `closeDay` switching
 * mode and printing a report at the end. `getSumm` copies the printer's sum into `currentSumm` for
 * later reads.
 */
package kassa;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import javax.swing.JOptionPane;

public class Fprn {
    public final  int    SELL = 1;
    public final  int    RETURN = 2;
    public final  int    ANULATE = 3;
    private ActiveXComponent printer;
    /**
     * Holds the last sum read by `getSumm`; it stays 0 until a `getSumm` call succeeds.
     */
    private double     currentSumm = 0;
    

    public Fprn() {
        try {
            // If creating the component fails, the error is shown and the constructor throws, so no
            // Fprn is left without its printer.
            printer = new ActiveXComponent("AddIn.FPrnM45");
            // The device is enabled once here, before any other property is set or method is
            // invoked.
            printer.setProperty("DeviceEnabled", new Variant(true));
        } catch(Exception ex){
            JOptionPane.showMessageDialog(null, "Не найдена компонента \"FprnM45\"", "Ошибка", JOptionPane.ERROR_MESSAGE);
            throw new IllegalStateException("Не найдена компонента \"FprnM45\"", ex);
        }
    }
    
    public void showProperties(){
        printer.invoke("ShowProperties");
    }
    
    /**
     * Enters registration mode first; if that fails, its dialog has already been shown and no
     * session is opened.
     */
    public boolean openDay(boolean test){
        if(!setRegistrationMode()) return false; 
        printer.setProperty("TestMode", new Variant(test));
        int prnAnswer = printer.invoke("OpenSession").getInt();
        if(prnAnswer==0) return true;
        JOptionPane.showMessageDialog(null, String.format("Ошибка открытия сессии. \n Код ошибки %s", prnAnswer), "Ошибка открытия", JOptionPane.ERROR_MESSAGE);
        return false;
    }
    
    public boolean closeDay(){
        // Mode 3 must be set before the report; a nonzero `SetMode` code returns early, so the
        // report is skipped.
        printer.setProperty("Mode", new Variant(3));
        int prnAnswer = printer.invoke("SetMode").getInt();
        if(prnAnswer!=0) {
            JOptionPane.showMessageDialog(null, String.format("Ошибка режима. \n Код ошибки %s", prnAnswer), "Ошибка режима", JOptionPane.ERROR_MESSAGE);
            return false;
            
        }
        printer.setProperty("ReportType", new Variant(1));
        prnAnswer = printer.invoke("Report").getInt();
        if(prnAnswer!=0){
            JOptionPane.showMessageDialog(null, String.format("Ошибка отчета. \n Код ошибки %s", prnAnswer), "Ошибка отчета", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    
    /**
     * Shared by `openDay` and by `openCheck`'s recovery path, which both rely on its dialog for
     * error reporting.
     */
    public boolean setRegistrationMode(){
        printer.setProperty("Mode", new Variant(1));
        int prnAnswer = printer.invoke("SetMode").getInt();
        if(prnAnswer!=0) {
            JOptionPane.showMessageDialog(null, String.format("Ошибка режима. \n Код ошибки %s", prnAnswer), "Ошибка режима", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    
    /**
     * Called directly and also from `openCheck`, `insertLine` and `setDiscount` when they fail.
     */
    public boolean cancelCheck(){
        int prnAnswer = printer.invoke("CancelCheck").getInt();
        if(prnAnswer==0) return true;
        JOptionPane.showMessageDialog(null, String.format("Ошибка отмены чека. \n Код ошибки %s", prnAnswer), "Ошибка отмены", JOptionPane.ERROR_MESSAGE);
        return false;
    }
    
    /**
     * `typeCheck` is written to `CheckType` and `test` to `TestMode` before opening, so both apply
     * to the check being opened.
     */
    public boolean openCheck(int typeCheck, int sklad, boolean test) {
        printer.setProperty("TestMode", new Variant(test));
        printer.setProperty("CheckType", new Variant(typeCheck));
        
        int prnAnswer = printer.invoke("OpenCheck").getInt();
        // Two recoveries are tried in order, so `OpenCheck` may run up to three times. For
        // example, if the first call returns -16, registration mode is set and the call is
        // retried; if that retry returns -3802, the check is cancelled and the call is retried
        // once more.
        if(prnAnswer==-16) {
            if(!setRegistrationMode()) return false;
            prnAnswer = printer.invoke("OpenCheck").getInt();
        }
        if(prnAnswer==-3802){
            if(!cancelCheck()) return false;
            prnAnswer = printer.invoke("OpenCheck").getInt();
        }
        // Any code still nonzero after the retries, including one from a retry, ends here.
        if(prnAnswer!=0){
            JOptionPane.showMessageDialog(null, String.format("Ошибка открытия чека. \n Код ошибки %s", prnAnswer), "Ошибка открытия", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // `Department` is set only after the check is opened successfully.
        printer.setProperty("Department", new Variant(sklad));
        return true;
    }
    
    public boolean insertLine(String name, int count, double price, int disc, boolean test){
        printer.setProperty("TestMode", new Variant(test));
        printer.setProperty("Name", new Variant(name));
        printer.setProperty("Price", new Variant(price));
        // The discount type is always 1; `disc` is passed through unchanged as the discount value.
        printer.setProperty("DiscountType", new Variant(1));
        printer.setProperty("DiscountValue", new Variant(disc));
        
        int prnAnswer = 0;
        // The sign of `count` chooses the operation. For example, `count` 3 registers 3 units,
        // while -2 sends `Return` with a quantity of 2. A `count` of 0 also goes to `Return`, with
        // a quantity of 0.
        if(count>0){
            printer.setProperty("Quantity", new Variant(count));
            prnAnswer = printer.invoke("Registration").getInt();
        } else {
            printer.setProperty("Quantity", new Variant(count*-1));
            prnAnswer = printer.invoke("Return").getInt();
        }
        if(prnAnswer == 0) return true;
        JOptionPane.showMessageDialog(null, String.format("Ошибка регистрации строки. Чек анулирован. \n Код ошибки %s", prnAnswer), "Ошибка регистрации", JOptionPane.ERROR_MESSAGE);
        // The result of `cancelCheck` is ignored here, so a failed cancel shows a second dialog,
        // but this method still returns false.
        cancelCheck();
        return false;
    }
    
    public boolean setDiscount(int disc, boolean test) {
        printer.setProperty("TestMode", new Variant(test));
        // `Destination` 0 and `Percents` set the input for `PercentsDiscount`; `disc` is taken as
        // a percentage.
        printer.setProperty("Destination", new Variant(0));
        printer.setProperty("Percents", new Variant(disc));
        int prnAnswer = printer.invoke("PercentsDiscount").getInt();
        if(prnAnswer == 0) return true;
        JOptionPane.showMessageDialog(null, String.format("Ошибка регистрации скидки. Чек анулирован. \n Код ошибки %s", prnAnswer), "Ошибка регистрации", JOptionPane.ERROR_MESSAGE);
        // As in `insertLine`, a failed discount cancels the whole check, so the caller must open a
        // new one.
        cancelCheck();
        return false;
    }
    
    public boolean closeCheck(boolean test) {
        printer.setProperty("TestMode", new Variant(test));
        // `TypeClose` is always 0 here.
        printer.setProperty("TypeClose", new Variant(0));
        int prnAnswer = printer.invoke("CloseCheck").getInt();
        if(prnAnswer == 0) return true;
        JOptionPane.showMessageDialog(null, String.format("Ошибка закрытия чека. \n Код ошибки %s", prnAnswer), "Ошибка закрытия", JOptionPane.ERROR_MESSAGE);
        return false;
    }
    
    /**
     * The boolean reports only whether the request succeeded; the sum itself is read through
     * `getCurrentSumm`.
     */
    public boolean getSumm() {
        int prnAnswer = printer.invoke("GetSumm").getInt();
        if(prnAnswer == 0) {
            this.setCurrentSumm(printer.getProperty("Summ").getDouble());
            return true;
        }
        JOptionPane.showMessageDialog(null, String.format("Ошибка запроса суммы. \n Код ошибки %s", prnAnswer), "Ошибка закрытия", JOptionPane.ERROR_MESSAGE);
        return false;
    }

    public void setCurrentSumm(double currentSumm) {
        this.currentSumm = currentSumm;
    }

    public double getCurrentSumm() {
        return currentSumm;
    }
    
    public boolean isSessionOpened(){
        // Selects register 18 before `GetRegister`; the answer is then read from the
        // `SessionOpened` property.
        printer.setProperty("RegisterNumber", new Variant(18));
        int prnAnswer = printer.invoke("GetRegister").getInt();
        // False is returned both on an error and when no session is open; only the dialog tells
        // the two cases apart.
        if(prnAnswer != 0) {
            JOptionPane.showMessageDialog(null, String.format("Ошибка определения открытой сессии. \n Код ошибки %s", prnAnswer), "Ошибка закрытия", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return printer.getProperty("SessionOpened").getBoolean();
    }
    
    public boolean cashIncome(double summ, boolean test) {
        printer.setProperty("TestMode", new Variant(test));
        // The same `Summ` property that `getSumm` reads back is used here as the input amount.
        printer.setProperty("Summ", new Variant(summ));
        int prnAnswer = printer.invoke("CashIncome").getInt();
        if(prnAnswer == 0) return true;
        JOptionPane.showMessageDialog(null, String.format("Ошибка при внесении денег. \n Код ошибки %s", prnAnswer), "Ошибка закрытия", JOptionPane.ERROR_MESSAGE);
        return false;
    }
    
    public boolean cashOutcome(double summ, boolean test) {
        printer.setProperty("TestMode", new Variant(test));
        // The amount goes through `Summ` exactly as in `cashIncome`; only the invoked method
        // differs.
        printer.setProperty("Summ", new Variant(summ));
        int prnAnswer = printer.invoke("CashOutcome").getInt();
        if(prnAnswer == 0) return true;
        JOptionPane.showMessageDialog(null, String.format("Ошибка при внесении денег. \n Код ошибки %s", prnAnswer), "Ошибка закрытия", JOptionPane.ERROR_MESSAGE);
        return false;
    }
    
    public boolean printReportWithoutClosing() {
        // This follows the same steps as `closeDay`, but with mode 2 and report type 2 instead of
        // 3 and 1.
        printer.setProperty("Mode", new Variant(2));
        int prnAnswer = printer.invoke("SetMode").getInt();
        if(prnAnswer!=0) {
            JOptionPane.showMessageDialog(null, String.format("Ошибка режима. \n Код ошибки %s", prnAnswer), "Ошибка режима", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        printer.setProperty("ReportType", new Variant(2));
        prnAnswer = printer.invoke("Report").getInt();
        if(prnAnswer!=0){
            JOptionPane.showMessageDialog(null, String.format("Ошибка отчета. \n Код ошибки %s", prnAnswer), "Ошибка отчета", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    
    public boolean openCashBox() {
        // No properties are set beforehand; only the result code of `OpenDrawer` is checked.
        int prnAnswer = printer.invoke("OpenDrawer").getInt();
        if(prnAnswer != 0) {
            JOptionPane.showMessageDialog(null, String.format("Ошибка открытия ящика. \n Код ошибки %s", prnAnswer), "Ошибка ящика", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

}
