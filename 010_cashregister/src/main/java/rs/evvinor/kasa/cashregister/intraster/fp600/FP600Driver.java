/*
 * Drives an FP600 fiscal printer over a serial port by turning each operation into one or more
 * command strings built by FP600Control, queuing them on a CashRegisterFSM and running them as one
 * batch with ExecuteCommand. Every command method ends in getResults, which stores the reply text,
 * errors and infos in shared fields, passes the infos to the listener and turns any error into an
 * exception. The parameter constructor or initDriver must run first to build the control and FSM,
 * and runDriver must follow to open the local database that links each article's sifra to a
 * printer PLU number. Fiscal bills go through PrintBill(BillInterface), which validates the bill
 * and syncs its articles with the printer before it opens, fills, pays and closes the receipt.
 * runWithTheBill and runWithTheControl wrap these calls and return CODE, MESSAGE and INFO entries
 * in a map.
 */
package rs.evvinor.kasa.cashregister.intraster.fp600;

import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import rs.evvinor.kasa.cashregister.CashRegisterProtocol;
import rs.evvinor.kasa.cashregister.intraster.fp600.gui.PzSetupPanelFP600;
import rs.evvinor.kasa.commporthandler.Fp550Port;
import rs.evvinor.kasa.databaseEngine.DatabaseEngine;
import rs.evvinor.kasa.databaseEngine.exception.FiscalBaseException;
import rs.evvinor.kasa.fsm.CashRegisterFSM;
import rs.evvinor.kasa.messages.Messages;
import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;
import rs.evvinor.msg.device.interfaces.FsmListener;
import rs.evvinor.msg.device.interfaces.cashRegister.ArticleInterface;
import rs.evvinor.msg.device.interfaces.cashRegister.BillInterface;
import rs.evvinor.msg.device.interfaces.cashRegister.CashRegister;

public class FP600Driver implements CashRegister {

    public static final String DRIVER_VERSION = "2.2 - 1.0SR FP600";
    /**
     * Semicolon-separated list of firmware versions. testDriver accepts the device if the version
     * reported by getFirmwareVer contains any one of them, and shows the list joined with " ili "
     * in its error message.
     */
    public static final String REQUIRED_FIRMWARE = "1.0;1.10SR";
    /**
     * Report type codes. As chars, 0x30 to 0x36 are the digits '0' to '6'.
     */
    public static final char CLOSURE_TAX_AMOUNTS = 0x30;
    public static final char CLOSURE_NETO_TAX_AMOUNTS = 0x31;
    public static final char CLOSURE_SUM_TAX_AMOUNTS = 0x32;
    
    public static final char CLOSURE_TAX_RATES = 0x33;
    public static final char CLOSURE_PEROD_TAX_RATES = 0x34;
    public static final char CLOSURE_PERIOD_NETO_TAX_RATES = 0x35;
    public static final char CLOSURE_PERIOD_SUM_TAX_AMOUNT = 0x36;
    /**
     * Payment mode codes passed to BillTotal. As chars, 0x50, 0x43 and 0x44 are 'P', 'C' and 'D'.
     * PrintBill and testDriver send them in the order card, cash, check.
     */
    public static final char PAY_METHOD_CASH = 0x50;
    public static final char PAY_METHOD_CHECK = 0x43;
    public static final char PAY_METHOD_CARD = 0x44;
    /**
     * runDriver resolves the database name and both subfolders against databasePath. The
     * separators are written as Windows-style backslashes.
     */
    public static final String BASE_NAME = "fp600db";
    public static final String WORKING_SUBFOLDER = "\\device\\fp600";
    public static final String LOG_SUBFOLDER = "\\device\\fp600\\log";
    /**
     * Builds the raw command bytes for every operation. The same instance is handed to the FSM,
     * and a new one is made by each init path.
     */
    private FP600Control control;
    /**
     * Command queue and executor. AddToCommandList appends a command string, and ExecuteCommand
     * runs the queued commands and returns their replies as one Messages object.
     */
    private CashRegisterFSM cashRegisterFSM;
    /**
     * Receives the infos of every command batch from getResults. initDriver sets it to null, so it
     * stays empty until addInfoListener is called.
     */
    private FsmListener cashRegisterReportListener;
    /**
     * Pending bill built step by step by NewBill and AddArticle. The six-argument PrintBill
     * consumes it and resets it to null.
     */
    private CashRegisterBill bill;
    /**
     * Reply text, errors and infos of the latest batch, overwritten by each getResults call.
     * runWithTheBill and runWithTheControl read infos afterwards to build the INFO entry.
     */
    private Vector<String> result;
    private Vector<String> errors;
    private Vector<String> infos;
    /**
     * Static flag and semaphore that CheckTask sets and releases when its timer fires.
     */
    private static boolean notReturningAnswer = false;
    private static Semaphore testSemaphore;
    /**
     * Port settings kept by initDriver. The parameter constructor does not store its map here, so
     * getParams returns null after that path.
     */
    private HashMap<String, String> params;
    /**
     * Root folder for the local database and the log. It must be set with setDatabasePath before
     * runDriver.
     */
    String databasePath = null;
    /**
     * Next number for the temporary sifra values made by correctDoubleShifra. runDriver starts it
     * one above the stored maximum, and each renamed duplicate increments it.
     */
    private Integer tempCounter = 0;
    private DatabaseEngine databaseEngine;
    private String deviceId;

    /**
     * Builds the control and FSM directly from the caller's map, which must hold BAUD as a
     * parseable integer and PORT. The other serial settings are fixed at no parity, 8 data bits
     * and 1 stop bit. A missing or non-numeric BAUD throws NumberFormatException from
     * Integer.parseInt. The listener is kept for getResults.
     */
    public FP600Driver(HashMap<String, String> params, FsmListener fsmListener) throws Exception {
        control = new FP600Control();

        HashMap<String, Object> params2 = new HashMap<>();
        params2.put("BAUD", Integer.parseInt(params.get("BAUD")));
        params2.put("PARITY", 0);
        params2.put("DATA_BITS", 8);
        params2.put("STOP_BITS", 1);
        params2.put("PORT_NAME", (String) params.get("PORT"));
        cashRegisterFSM = new CashRegisterFSM(control, new Fp550Port(params2), params);
        cashRegisterReportListener = fsmListener;
    }

    /**
     * Leaves every field unset, so initDriver must run before any command.
     */
    public FP600Driver() {
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    /**
     * Uses the given map only if it has both PORT and BAUD, and otherwise falls back to
     * PzSetupPanelFP600.getParams(). It returns false only when that fallback is null too. Any
     * listener set earlier is dropped, so addInfoListener has to come after this call.
     */
    public boolean initDriver(HashMap<String, String> params) {
        control = new FP600Control();

        if (params != null && params.get("PORT") != null && params.get("BAUD") != null) {
            this.params = params;
        } else {
            //use default parameters
            this.params = PzSetupPanelFP600.getParams();
        }

        if (this.params != null) {

            HashMap<String, Object> params2 = new HashMap<String, Object>();
            params2.put("BAUD", Integer.parseInt(this.params.get("BAUD")));
            params2.put("PARITY", 0);
            params2.put("DATA_BITS", 8);
            params2.put("STOP_BITS", 1);
            params2.put("PORT_NAME", (String) this.params.get("PORT"));
            cashRegisterFSM = new CashRegisterFSM(control, new Fp550Port(params2), this.params);
            cashRegisterReportListener = null;

            return true;
        }

        return false;
    }

    /**
     * The cast requires the ActionListener to also implement FsmListener, otherwise it throws
     * ClassCastException.
     */
    public void addInfoListener(ActionListener fsmListener) {
        cashRegisterReportListener = (FsmListener) fsmListener;
    }

    /**
     * Reads the fiscal transaction status. If a receipt is open, it pays and closes it, then
     * checks the firmware version against REQUIRED_FIRMWARE. It returns the raw status line, and
     * runDriver calls it twice.
     */
    public String testDriver() throws Exception {
        Vector<String> results = InfoFiscalTransactionStatus();

        String[] returnedParameters = results.get(0).split(",");

        // The third status field holds the amount as ten digits with no separator: the first eight
        // are the whole part and the last two the decimals. For example, "0000012550" becomes
        // "00000125.50", which is 125.50. A field shorter than ten characters throws
        // StringIndexOutOfBoundsException.
        String amountStr = new StringBuilder(String.valueOf(returnedParameters[2].substring(0, 8))).append(".").append(returnedParameters[2].substring(8, 10)).toString();

        BigDecimal amount = new BigDecimal(amountStr);

        if (returnedParameters[0].equals("1")) { //transaakcija je otvorena pa je treba zatvoriti              

            // The same amount is offered as card, cash and check payment. Any exception skips the
            // remaining payments without being reported, and BillClose runs either way.
            try {
                BillTotal(PAY_METHOD_CARD, amount);
                BillTotal(PAY_METHOD_CASH, amount);
                BillTotal(PAY_METHOD_CHECK, amount);
            } catch (Exception e) {
            }
            BillClose();
        }
        String frver = getFirmwareVer();
        String[] rfrver = REQUIRED_FIRMWARE.split(";");
        boolean passed = false;
        // The check passes if the reported version contains any listed entry as a substring. For
        // example, a reported "1.10SR" matches the second entry.
        for (int i = 0; i < rfrver.length; i++) {
            if (frver.contains(rfrver[i])) {
                passed = true;
                break;
            }
        }

        if (!passed) {
            throw new Exception(new StringBuilder("Potrebna verzija firmware-a fiskalnog uradjaja je:").append(REQUIRED_FIRMWARE.replace(";", " ili ")).append(" dok je trenutna: ").append(frver).toString());
        }

        return results.get(0);
    }

    /**
     * Timer task that marks the device as not answering and releases testSemaphore, so a thread
     * blocked on that semaphore wakes when the timer fires.
     */
    static class CheckTask extends TimerTask {

        @Override
        public void run() {
            notReturningAnswer = true;
            testSemaphore.release();
        }
    }

    /**
     * Sends only the close-text command, for a text document opened separately. PrintText sends
     * its own open and close around the lines.
     */
    public Vector<String> CloseText() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlCloseText()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public void setDatabasePath(String path) {
        this.databasePath = path;
    }

    /**
     * Startup sequence. It opens the local database, starts the FSM with logging, reads the device
     * id from the diagnose reply, creates the database and seeds tempCounter. It then checks the
     * device with testDriver, compares article counts and prints a warning on mismatch, and runs
     * testDriver again. setDatabasePath and one of the init paths must come first.
     */
    public void runDriver() throws Exception {

        databaseEngine = new DatabaseEngine(this.databasePath, WORKING_SUBFOLDER, BASE_NAME);

        cashRegisterFSM.setLogResource(new StringBuilder(String.valueOf(this.databasePath)).append(LOG_SUBFOLDER).toString(), (byte) 0x11);
        cashRegisterFSM.start();

        Vector<String> info = null;

        // A failed diagnose does not stop startup. deviceId gets a fixed text and the database
        // steps still run.
        try {
            info = InfoDiagnose();

        } catch (Exception e1) {
            deviceId = "Uredjaj nije konektovan";
            e1.printStackTrace();
        }

        if (info != null) {
            String[] info1 = info.get(0).split(",");

            // deviceId is the fifth comma-separated diagnose field without its first two
            // characters. getDeviceInfo labels that field IBFM.
            deviceId = info1[4].substring(2);
        }

        // createDatabase runs before getMaxTemp and before every later sifra/PLU lookup.
        databaseEngine.createDatabase();

        // tempCounter starts one above the highest stored temporary number. For example, a stored
        // maximum of 41 makes the next temporary sifra "temp0042".
        tempCounter = databaseEngine.getMaxTemp();

        tempCounter++;

        this.testDriver();

        // isDayClosed only prints a notice. Any exception from it or from CheckDriverIntegrity is
        // turned into a printed four-line warning on the device instead of stopping startup.
        try {
            if (this.isDayClosed()) {
                System.out.println("Fiskalni dan je zatvoren");
            } else {
                System.out.println("Fiskalni dan nije zatvoren");
            }
            this.CheckDriverIntegrity();

        } catch (Exception e) {
            Vector<String> text = new Vector<String>();
            text.add("Detektovana desinhronizacija!");
            text.add("Pozeljno je uraditi brisanje");
            text.add("artikala iz baze stampaca na");
            text.add("kraju dana.");

            this.PrintText(text);
            e.printStackTrace();
        }

        this.testDriver();
    }

    public void stopDriver() {
        cashRegisterFSM.stop();
    }

    public CashRegisterProtocol GetProtocol() {
        return control.GetProtocol();
    }

    public Vector<String> ArticleChangePrice(int itemCode, BigDecimal newPrice) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlItemSetNewPrice(itemCode, newPrice)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * Shared reply handler for every command method. It stores text, errors and infos in the
     * fields, passes the infos to the listener even when the batch failed, and throws a single
     * Exception whose message joins all errors, each followed by a newline. A null or empty error
     * list returns the text vector as is.
     */
    private Vector<String> getResults(Messages msg) throws Exception {
        result = msg.ReturnMessageText();
        errors = msg.ReturnErrors();
        infos = msg.ReturnInfos();

        if (cashRegisterReportListener != null) {
            cashRegisterReportListener.onInfo(infos);
        }

        if (errors != null && errors.size() != 0) {
            String message = "";
            for (int i = 0; i < errors.size(); i++) {
                message = new StringBuilder(String.valueOf(message)).append(errors.get(i)).append("\n").toString();
            }
            throw new Exception(message);
        }
        return result;
    }

    /**
     * The consistency rule is that the printer reports exactly one more programmed article than
     * the local table has rows, or both counts are zero. For example, 10 rows and 11 articles
     * pass, while 10 and 10 throw.
     */
    public void CheckDriverIntegrity() throws Exception {
        Integer numofRows = databaseEngine.getNumberOfRows();
        Integer noofart = GetNumberOfProgrammedArticles();

        System.out.println(new StringBuilder("Broj redova u bazi: ").append(numofRows).append("\nBroj artikala u stampacu: ").append(noofart).toString());
        if (numofRows + 1 == noofart || (numofRows == 0 && noofart == 0)) {
            return;
        } else {
            throw new Exception("Driver je detektovao desinhronizaciju medju podacima u stampacu i podacima u fiskalnoj bazi na ovom racunaru. Morate isprazniti sve artikle iz stampaca i baze.");
        }
    }

    public Vector<String> ArticleDefine(int itemcode, char itemTaxGroup, BigDecimal price, String itemName, String unit) throws Exception {
        // This is the only command decoded with an explicit charset, cp1252. The other methods use
        // new String(byte[]) with the platform default.
        String command = new String(control.ControlItemSet(itemcode, itemTaxGroup, price, itemName, unit), "cp1252");
        
        cashRegisterFSM.AddToCommandList(command);
        
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> ArticleErase(int articleCode) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlItemDelete(articleCode)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * checkForArticles parses the first reply line as the PLU number for a new article.
     */
    public Vector<String> ArticleGetFirstUnusedNumber() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlItemGetFirstUnused()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * Deletes articles one at a time: it asks the printer for its first programmed article, erases
     * that PLU on the printer and deletes its row in the local database. With 0 or 1 programmed
     * articles it skips the printer, only drops the database and returns a single "P". Otherwise
     * it returns one string made of every erased article's reply line, each followed by a comma.
     */
    public Vector<String> ArticleEraseAll() throws Exception {
        Vector<String> result = new Vector<String>();
        String results = "";

        Integer noofart = GetNumberOfProgrammedArticles();

        if (noofart == 1 || noofart == 0) {
            result.add("P");
            dropDatabase();
            return result;
        }

        // The first article is handled before the loop, with the same fetch, erase and delete-row
        // steps.
        cashRegisterFSM.AddToCommandList(new String(control.ControlItemGetFirst()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        String first = (String) getResults(msg).get(0);
        String[] temp = first.split(",");
        if (temp[0].equals("P")) {
            results = new StringBuilder(String.valueOf(results)).append(first).append(",").toString();
            ArticleErase(Integer.parseInt(temp[1]));
            databaseEngine.deletePluRecord(temp[1]);
        }

        Vector<String> res = null;
        Integer pos = 0;
        try {
            // the loop ends when the printer reports an error
            while (true) {
                cashRegisterFSM.AddToCommandList(new String(control.ControlItemGetFirst()));
                msg = cashRegisterFSM.ExecuteCommand();
                String other = (String) getResults(msg).get(0);
                temp = other.split(",");
                if (temp[0].equals("P")) {
                    results = new StringBuilder(String.valueOf(results)).append(other).append(",").toString();
                    res = ArticleErase(Integer.parseInt(temp[1]));
                    databaseEngine.deletePluRecord(temp[1]);
                }
                // pos counts loop passes and is only printed when the loop ends.
                pos++;
            }
        } catch (Exception e) {
            e.printStackTrace();

            System.out.println(new StringBuilder("Pozicija na kojoj je izbacio:").append(pos).toString());
            databaseEngine.dropDatabase();
            System.out.println(res);
            System.out.println("Done");
            result.add(results);
            return result;
        }
    }

    public Vector<String> ArticleImportList() throws Exception {
        return null;
    }

    /**
     * 
     * @return N - if the article is not programmed
     *          P - if the article is programmed
     *
     */
    public Vector<String> ArticleNumber(int artNumber) throws Exception {
        // checkForArticles reads fields 0 and 3 of the first reply line, the status letter and the
        // printer's price.
        cashRegisterFSM.AddToCommandList(new String(control.ControlItemGet(artNumber)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * Queries every PLU from 1 to 65022 with one command each and collects the first reply line of
     * each. The first command that returns an error ends the method with that exception.
     */
    public Vector<String> GetArticlesFromFP() throws Exception {
        String art = null;
        Vector<String> result = new Vector<String>();
        for (int i = 1; i < 65023; i++) {
            art = (String) ArticleNumber(i).get(0);
            result.add(art);
        }

        return result;
    }

    public Vector<String> Beep() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlBeep()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * sign is passed as given; PrintBill always uses '+'. This method differs from the next one
     * only in the control command it builds.
     */
    public Vector<String> BillAddArticleAndShowOnDisplay(char sign, int itemCode, BigDecimal quan) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlRegisterSellingsWithDisplay(sign, itemCode, quan)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> BillAddArticleWithoutShowingOnDisplay(char sign, int itemCode, BigDecimal quan) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlRegisterSellingsWithoutDisplay(sign, itemCode, quan)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> BillOpen(String operaterCode, String operatorPassword, String cashRegisterNumber) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlOpenBill(operaterCode, operatorPassword, cashRegisterNumber)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> BillShowCurrentSum() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlCheckSum()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * Registers one payment in the given mode. PrintBill and testDriver call it three times in a
     * row: card, cash, check.
     */
    public Vector<String> BillTotal(char paymentMode, BigDecimal amount) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlPayRegister(paymentMode, amount)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> BillClose() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlCloseBill()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> CloseTheDay() throws Exception {
        // The argument '0' here and '1' in the next method is the only difference between the two.
        // runWithTheControl sends CODE_CLOSE_THE_DAY here and CODE_DAILY_INFO to the next method.
        cashRegisterFSM.AddToCommandList(new String(control.ControlCloseTheDay('0')));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> CloseTheWithoutWritingToFiscalMemory() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlCloseTheDay('1')));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> PaperCut() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlPaperCut()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> DisplayErase() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlDisplayErase()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> DisplayFullControl() {
        return null;
    }

    public Vector<String> DisplayShowDateAndTime() throws Exception {
        // Erase and date/time run in one batch, so an error from either one makes getResults throw
        // for both.
        cashRegisterFSM.AddToCommandList(new String(control.ControlDisplayErase()));
        cashRegisterFSM.AddToCommandList(new String(control.ControlDisplayDateAndTime()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * Erases the display and writes the upper and lower line in one batch. runWithTheControl
     * replaces a missing UP or DOWN with an empty string before calling this.
     */
    public Vector<String> DisplayShowText(String text1, String text2) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlDisplayErase()));
        cashRegisterFSM.AddToCommandList(new String(control.ControlDisplayMessageUpper(text1)));
        cashRegisterFSM.AddToCommandList(new String(control.ControlDisplayMessageLower(text2)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> DrawerOpen() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlOpenCashDrawer()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * Footer rows are the chars '6' to '9' (0x36 to 0x39) and header rows are '0' to '5'. Both use
     * ControlSetHeaderFooter, so the row character alone decides what is written. PrintBill writes
     * the bill id to row '7'.
     */
    public Vector<String> FooterSet(char footerRowNr, String footer) throws Exception {

        if (footerRowNr < 0x36 || footerRowNr > 0x39) {
            throw new Exception("Broj reda za futer treba da bude izmedju '6' i '9'");
        }

        cashRegisterFSM.AddToCommandList(new String(control.ControlSetHeaderFooter(footerRowNr, footer)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> HeaderSet(char headerRowNr, String header) throws Exception {

        // Rows outside '0' to '5' are rejected before anything is queued.
        if (headerRowNr < 0x30 || headerRowNr > 0x35) {
            throw new Exception("Broj reda za futer treba da bude izmedju '0' i '5'");
        }

        cashRegisterFSM.AddToCommandList(new String(control.ControlSetHeaderFooter(headerRowNr, header)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * The four row reads run as one batch and come back as that batch's combined reply text.
     */
    public Vector<String> FooterGet() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetHeaderFooter('6')));
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetHeaderFooter('7')));
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetHeaderFooter('8')));
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetHeaderFooter('9')));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * Same pattern as FooterGet for the six header rows '0' to '5'.
     */
    public Vector<String> HeaderGet() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetHeaderFooter('0')));
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetHeaderFooter('1')));
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetHeaderFooter('2')));
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetHeaderFooter('3')));
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetHeaderFooter('4')));
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetHeaderFooter('5')));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoAmountP() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetAmountInfoP()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoCurrentBill() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetCurrentBillInfo()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoDailyInfo(int closure, char type) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetDailyInfo(closure, type)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoDailyPeriod(int closure1, char type, int closure2) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetDailyPeriodInfo(closure1, type, closure2)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoDateTime() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetDateTime()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoDayTraffic() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetDayTrafficInfo()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * isDayClosed queues this same command directly and reads field 4 of the reply.
     */
    public Vector<String> InfoDayTrafficOnP() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetDayTrafficInfoOnP()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * runDriver, getDeviceInfo, getFirmwareVer and getFabricatingNr split the first reply line on
     * commas. Field 0 holds version, date and time separated by spaces, and field 5 is what
     * getDeviceInfo labels the factory number.
     */
    public Vector<String> InfoDiagnose() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetDiagnose()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoFiscalMemoryDump(int startAddress, int count) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetFiscalMemoryDump(startAddress, count)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoFiscalMemorySpaceLeft() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetFiscalMemorySpaceLeft()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * testDriver reads this reply: field 0 equal to "1" means an open receipt, and field 2 is the
     * ten-digit amount.
     */
    public Vector<String> InfoFiscalTransactionStatus() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetFiscalTransactionStatus()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoLastBill() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetLastBillInfo()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoNumberOnLastPrintedDocument() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetNumberOnLastPrintedDocument()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoOnSellingsFromOperatngMemory(int reg) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetInfoOnSellingsFromOperatngMemory(reg)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoOperaterInfo(int operaterId) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetOperaterInfo(operaterId)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoPIB() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetPIB()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoStatusDeviceRegister() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetStatusDeviceRegister()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> InfoStatusDeviceRegisterWait() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetStatusDeviceRegisterWait()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * Gets the tax rates programmed in the fiscal printer.
     */
    public Vector<String> InfoTaxRates() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetTaxRates()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> LogoAdd(String logoPath) throws Exception {
        return null;
    }

    public Vector<String> LogoFillBlank() throws Exception {
        return null;
    }

    /**
     * Allows or disallows the logo to be printed
     *
     */
    public Vector<String> LogoPrintingAllowed(boolean allow) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlAllowLogoToBePrinted(allow)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> PrintDiagnose() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlPrintDiagnose()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * Opens a text document, queues one print command per line, closes it, and runs everything as
     * a single batch. An empty vector still sends the open and close commands.
     */
    public Vector<String> PrintText(Vector<String> text) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlOpenText()));
        for (int i = 0; i < text.size(); i++) {
            cashRegisterFSM.AddToCommandList(new String(control.ControlPrintText(text.get(i))));
        }
        cashRegisterFSM.AddToCommandList(new String(control.ControlCloseText()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> RaiseOrInputMoney(BigDecimal amount) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlMoneyRaise(amount)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> ReportArticle(int option) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlInfoOnItem(option)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> ReportOperater() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlInfoOnOperater()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * Both dates are passed to the control unchanged. No format check is done here.
     */
    public Vector<String> ReportPeriodical(String startDate, String endDate) throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlInfoPeriodical(startDate, endDate)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public byte[][] InitialSequence() throws Exception {
        return null;
    }

    public Vector<String> PaperRollMain() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlRollDownPaper(5, 1))); 
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    public Vector<String> PaperRollSecond() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlRollDownPaper(5, 2)));  
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * GetNumberOfProgrammedArticles reads field 2 of the first reply line.
     */
    public Vector<String> GetTechInfo() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlItemGetTechnicalInfo()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     * Parses the third comma-separated field of the technical info as the article count. A
     * non-numeric field throws NumberFormatException, and a reply with fewer than three fields
     * throws ArrayIndexOutOfBoundsException.
     */
    public Integer GetNumberOfProgrammedArticles() throws Exception {

        Vector<String> results = this.GetTechInfo();
        String rs1 = results.get(0);
        Integer nuofarticles = Integer.parseInt(rs1.split(",")[2]);

        return nuofarticles;

    }

    public Vector<String> TestFiscalmemory() throws Exception {
        cashRegisterFSM.AddToCommandList(new String(control.ControlFiscalMemoryTest(false)));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        return getResults(msg);
    }

    /**
     *
     * @return true - in case that the day is closed
     *
     */
    public boolean isDayClosed() throws Exception {
        // Reads field 4 of the day-traffic reply as fiscalBillsInDay. Zero or less counts as
        // closed: "0" returns true and "3" returns false.
        cashRegisterFSM.AddToCommandList(new String(control.ControlGetDayTrafficInfoOnP()));
        Messages msg = cashRegisterFSM.ExecuteCommand();
        Vector<String> results2 = getResults(msg);

        String rs1 = results2.get(0);

        Integer fiscalBillsInDay = Integer.parseInt(rs1.split(",")[4]);

        if (fiscalBillsInDay > 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Entry point for bill data. A pre-bill goes to PrintPreBill with the title "PREDRACUN", and
     * any other bill to PrintBill(BillInterface). Exceptions are caught and reported as CODE
     * "ERROR" with the exception message.
     */
    public HashMap<String, String> runWithTheBill(DeviceDataInterface data) {

        Vector<String> returnData = null;
        HashMap<String, String> result = new HashMap<String, String>();
        CashRegisterBill bill = (CashRegisterBill) data.getData();

        try {

            if (bill.isPreBill()) {
                returnData = PrintPreBill(bill, "PREDRACUN", null);
            } else {
                returnData = PrintBill(bill);
            }

        } catch (Exception e) {
            result.put("MESSAGE", e.getMessage());
            result.put("CODE", "ERROR");
        }

        // On success, MESSAGE is overwritten inside the loop, so only the last reply line remains.
        // An empty reply leaves MESSAGE unset.
        if (result.get("CODE") == null) {
            result.put("CODE", "SUCCESS");
            for (int i = 0; i < returnData.size(); i++) {
                result.put("MESSAGE", returnData.elementAt(i));
            }
        }

        // INFO joins the infos of the last executed batch, each followed by ';'. For example,
        // infos "a" and "b" give "a;b;".
        String info = "";

        if (infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                info = info + infos.elementAt(i) + ";";
            }
        }

        result.put("INFO", info);

        return result;
    }

    /**
     * Dispatches on the control code string to one driver method per code. It builds the same
     * CODE, MESSAGE and INFO map as runWithTheBill, and an unknown code returns ERROR without
     * contacting the device.
     */
    public HashMap<String, String> runWithTheControl(DeviceDataInterface data) {

        Vector<String> returnData = null;
        HashMap<String, String> result = new HashMap<String, String>();
        CashRegisterControl cntrl = (CashRegisterControl) data.getData();
        String msgCntrl = cntrl.getControlCode();
        HashMap<String, String> params = cntrl.getParameters();

        if (msgCntrl.equals("CODE_CLOSE_THE_DAY")) {
            try {
                returnData = CloseTheDay();
            } catch (Exception e) {
                result.put("MESSAGE", e.getMessage());
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null) {
                result.put("CODE", "SUCCESS");
                for (int i = 0; i < returnData.size(); i++) {
                    result.put("MESSAGE", returnData.elementAt(i));
                }
            }
        } else if (msgCntrl.equals("CODE_DAILY_INFO")) {

            try {
                returnData = CloseTheWithoutWritingToFiscalMemory();
            } catch (Exception e) {
                result.put("MESSAGE", e.getMessage());
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null) {
                result.put("CODE", "SUCCESS");
                for (int i = 0; i < returnData.size(); i++) {
                    result.put("MESSAGE", returnData.elementAt(i));
                }
            }
        } else if (msgCntrl.equals("CODE_DELETE_ALL_ART")) {
            try {
                returnData = ArticleEraseAll();
            } catch (Exception e) {
                // The extra hint is appended directly to the device error text, with no separator
                // between them.
                result.put("MESSAGE", new StringBuilder(String.valueOf(e.getMessage())).append("Niste zatvorili dan ili su artikli vec obrisani.").toString());
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null) {
                result.put("CODE", "SUCCESS");
                for (int i = 0; i < returnData.size(); i++) {
                    result.put("MESSAGE", returnData.elementAt(i));
                }
            }

        } else if (msgCntrl.equals("CODE_TEST")) {
            // The "Zahtevao:" line and the USER value are added only when the control carries
            // parameters.
            Vector<String> testText = new Vector<String>();
            testText.add("Ovo je test printera");
            if (params != null) {
                testText.add("Zahtevao:");
                testText.add(params.get("USER"));
            }
            try {
                returnData = PrintText(testText);

            } catch (Exception e) {
                result.put("MESSAGE", e.getMessage());
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null) {
                result.put("CODE", "SUCCESS");
                for (int i = 0; i < returnData.size(); i++) {
                    result.put("MESSAGE", returnData.elementAt(i));
                }
            }
        } else if (msgCntrl.equals("CODE_PERIODICAL")) {
            String startDate;
            String endDate;
            // At least two parameters are required, but the keys are not checked. DATE1 and DATE2
            // are passed on even if one of them is absent.
            if (params != null && params.size() >= 2) {

                startDate = params.get("DATE1");
                endDate = params.get("DATE2");

                try {
                    returnData = ReportPeriodical(startDate, endDate);
                } catch (Exception e) {
                    result.put("MESSAGE", e.getMessage());
                    result.put("CODE", "ERROR");
                }
                if (result.get("CODE") == null) {
                    result.put("CODE", "SUCCESS");
                    for (int i = 0; i < returnData.size(); i++) {
                        result.put("MESSAGE", returnData.elementAt(i));
                    }
                }
            } else {
                result.put("CODE", "ERROR");
                result.put("MESSAGE", "Morate proslediti parametre, tj datum od kada i datum do kada zelite izvestaj.");
            }
        } else if (msgCntrl.equals("CODE_TO_DISPLAY")) {
            String paramUp;
            String paramDown;
            // One parameter is enough here, and a missing UP or DOWN becomes an empty line.
            if (params != null && params.size() >= 1) {
                paramUp = params.get("UP");
                paramDown = params.get("DOWN");

                if (paramUp == null) {
                    paramUp = "";
                }
                if (paramDown == null) {
                    paramDown = "";
                }

                try {
                    returnData = DisplayShowText(paramUp, paramDown);
                } catch (Exception e) {
                    result.put("MESSAGE", e.getMessage());
                    result.put("CODE", "ERROR");
                }
                if (result.get("CODE") == null) {
                    result.put("CODE", "SUCCESS");
                    for (int i = 0; i < returnData.size(); i++) {
                        result.put("MESSAGE", returnData.elementAt(i));
                    }
                }
            } else {
                result.put("CODE", "ERROR");
                result.put("MESSAGE", "Morate proslediti parametar/e, tj Tekst za gornji i donji red dipleja.");
            }
        } else if (msgCntrl.equals("CODE_DIAGNOSE")) {
            try {
                returnData = PrintDiagnose();
            } catch (Exception e) {
                result.put("MESSAGE", e.getMessage());
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null) {
                result.put("CODE", "SUCCESS");
                for (int i = 0; i < returnData.size(); i++) {
                    result.put("MESSAGE", returnData.elementAt(i));
                }
            }

        } else if (msgCntrl.equals("CODE_INFO")) {
            String ret = null;
            try {
                // getDeviceInfo catches diagnose failures itself and returns null instead of
                // throwing.
                ret = getDeviceInfo();
            } catch (Exception e) {
                result.put("MESSAGE", e.getMessage());
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null) {
                result.put("CODE", "SUCCESS");
                result.put("MESSAGE", ret);
            }

        } else if (msgCntrl.equals("CODE_INFO_ART")) {
            // On success MESSAGE is "rows;articles", for example "10;11". These are the same two
            // counts that CheckDriverIntegrity compares.
            Integer numofRows = null;
            Integer noofart = null;
            try {
                
                numofRows = databaseEngine.getNumberOfRows();
                noofart = GetNumberOfProgrammedArticles();

            } catch (Exception e) {
                result.put("MESSAGE", e.getMessage());
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null) {
                result.put("CODE", "SUCCESS");
                result.put("MESSAGE", new StringBuilder(String.valueOf(numofRows.toString())).append(";").append(noofart.toString()).toString());
            }

        } else {
            result.put("CODE", "ERROR");
            result.put("MESSAGE", "Komanda poslata uredjaju nije podrzana od strane drajvera uredjaja");
        }

        String info = "";

        if (infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                info = info + infos.elementAt(i) + ";";
            }
        }

        result.put("INFO", info);

        return result;
    }

    /**
     * Starts a fresh pending bill for AddArticle. The articles of any earlier unprinted bill are
     * dropped. It returns null.
     */
    public Vector<String> NewBill() throws Exception {
        bill = new CashRegisterBill();
        return null;

    }

    /**
     * Appends the article and revalidates the whole pending bill. If that fails, it removes the
     * new article and rethrows, so the bill only holds articles that passed. On success the
     * display shows the name and "+quantity*price=line total", for example "+2*1.50=3.00".
     */
    public Vector<String> AddArticle(Integer plu, String name, BigDecimal price, BigDecimal quantity, String sifra, char taxRate, String unit) throws Exception {
        //Creates the new article and adds it to the bill
        if (bill == null) {
            throw new Exception("Nije otvoren racun");
        }

        Article article = new Article();

        article.setPLU(plu);
        article.setName(name);
        article.setPrice(price);
        article.setQuantity(quantity);
        article.setSifra(sifra);
        article.setTaxRate(taxRate);
        article.setUnit(unit);

        bill.addArticle(article);

        try {
            checkArticlesOfTheBill();
        } catch (Exception e) {
            // The last element is the article appended just above.
            bill.getArticles().remove(bill.getArticles().size() - 1);
            throw e;
        }

        DisplayErase();
        String textGornji = article.getName();
        String textDonji = new StringBuilder("+").append(String.valueOf(article.getQuantity())).append("*").append(String.valueOf(article.getPrice())).append("=").append(String.valueOf(article.getQuantity().multiply(article.getPrice()))).toString();
        DisplayShowText(textGornji, textDonji);
        return null;
    }

    /**
     * Same flow as the field-based overload. Here the article must be an Article instance for the
     * cast, and the display line has spaces around the signs.
     */
    public Vector<String> AddArticle(ArticleInterface article) throws Exception {
        if (bill == null) {
            throw new Exception("Nije otvoren racun");
        }
        if (article == null) {
            throw new Exception("Artikal je null");
        }
        bill.addArticle((Article) article);

        try {
            checkArticlesOfTheBill();
        } catch (Exception e) {
            bill.getArticles().remove(bill.getArticles().size() - 1);
            throw e;
        }

        DisplayErase();
        String textGornji = article.getName();
        String textDonji = new StringBuilder("+ ").append(String.valueOf(article.getQuantity())).append(" * ").append(String.valueOf(article.getPrice())).append(" = ").append(String.valueOf(article.getQuantity().multiply(article.getPrice()))).toString();
        DisplayShowText(textGornji, textDonji);
        return null;
    }

    /**
     * Copies the register, operator and payment data into the pending bill, prints it, then
     * empties it and sets it to null, so the next sale needs NewBill. If printing throws, the bill
     * keeps its articles and settings.
     */
    public Vector<String> PrintBill(String cashRegisterCode, String operaterCode, String operaterPassword, BigDecimal payedAmountCard, BigDecimal payedAmountCash, BigDecimal payedAmountCheck) throws Exception {
        if (bill == null) {
            throw new Exception("Nije otvoren racun");
        }
        if (bill.getArticles().size() == 0) {
            throw new Exception("Nema artikala na racunu");
        }

        bill.setCashRegisterCode(cashRegisterCode);
        bill.setOperaterCode(operaterCode);
        bill.setOperaterPassword(operaterPassword);
        bill.setPaidAmountCard(payedAmountCard);
        bill.setPaidAmountCash(payedAmountCash);
        bill.setPaidAmountCheck(payedAmountCheck);

        Vector<String> temp = PrintBill(bill);

        bill.getArticles().clear();

        bill = null;
        return temp;
    }

    /**
     * The steps must run in this order. Duplicate sifras are renamed first so each gets its own
     * PLU. The validity check sets null payments to zero before sumCheck adds them.
     * checkForArticles programs and reprices articles on the printer. Only then is the receipt
     * opened, each item registered by PLU, paid card, cash, check, and closed.
     */
    public Vector<String> PrintBill(BillInterface bill) throws Exception {

        if (bill == null) {
            throw new Exception("Racun je null");
        }

        correctDoubleShifra(bill);

        checkForABillValidity(bill);

        checkForArticles(bill);

        sumCheck(bill);

        addPluWhereNeeded(bill);

        checkForArticleNames(bill);

        // Footer row '7' is written for every bill, with an empty string when the bill has no id
        // string.
        if (bill.getBillIdString() != null) {
            FooterSet('7', bill.getBillIdString());
        } else {
            FooterSet('7', "");
        }

        DisplayErase();
        BillOpen(bill.getOperaterCode(), bill.getOperaterPassword(), bill.getCashRegisterCode());

        for (int i = 0; i < bill.getArticles().size(); i++) {
            BillAddArticleWithoutShowingOnDisplay('+', bill.getArticles().get(i).getPLU(), bill.getArticles().get(i).getQuantity());
        }

        Vector<String> temp;

        // A failed payment skips the remaining ones without reporting the exception. BillClose
        // still runs, and its reply is the method's result.
        try {
            temp = BillTotal(PAY_METHOD_CARD, bill.getPaidAmountCard());
            temp = BillTotal(PAY_METHOD_CASH, bill.getPaidAmountCash());
            temp = BillTotal(PAY_METHOD_CHECK, bill.getPaidAmountCheck());

        } catch (Exception e) {
        }
        temp = BillClose();
        return temp;
    }

    /**
     * Every article whose sifra occurs more than once gets a new sifra, "temp" plus tempCounter
     * padded to four digits; for example, counter 7 gives "temp0007". The count is taken again at
     * each position, so with three equal sifras the first two are renamed and the third keeps the
     * original.
     */
    public void correctDoubleShifra(BillInterface bill){
        
        for (int i = 0; i <bill.getArticles().size() ;i++) {
            String sifra = bill.getArticles().get(i).getSifra();         

            if(sifra!=null){
                if(howManySifras(bill, sifra)>1){
                    bill.getArticles().get(i).setSifra("temp" + String.format("%04d", tempCounter));
                    tempCounter++;
                }
            }
        }
        
    }

    /**
     * Counts articles whose sifra equals the given one. A null sifra on an article never matches,
     * because equals(null) is false.
     */
    private Integer howManySifras(BillInterface bill, String sifra) {
        Integer brojDuplikata = 0;
            for (int i = 0; i <bill.getArticles().size() ;i++) {
                String s = bill.getArticles().get(i).getSifra();
                if(sifra.equals(s)){
                    brojDuplikata++;
                }
            }
        return brojDuplikata;
    }

    /**
     * Sets the PLU stored in the local database for every article that has a sifra.
     * 
     * @param bill
     * @throws FiscalBaseException 
     */
    private void addPluWhereNeeded(BillInterface bill) throws FiscalBaseException {
        for (int i = 0; i <bill.getArticles().size() ;i++) {
            String sifra = bill.getArticles().get(i).getSifra();         

            if(sifra!=null){
                String plu =null;
                plu = getPlu(sifra);
                // An article whose sifra has no stored PLU keeps the PLU it already had.
                if(plu != null )
                    bill.getArticles().get(i).setPLU(Integer.parseInt(plu));
            }
        }
    }

    private void checkForArticleNames(BillInterface bill) throws Exception {
        databaseEngine.checkNames(bill);
    }

    /**
     * Validation also requires a non-zero payment, so the pending bill is checked as a copy with a
     * placeholder amount; the real amounts are set when the bill is printed.
     */
    private void checkArticlesOfTheBill() throws Exception {
        CashRegisterBill checkBill = new CashRegisterBill();
        // The copy holds the same Article objects, but the payment fields set during the check
        // belong to the copy only. The pending bill's payments are untouched.
        checkBill.getArticles().addAll(bill.getArticles());
        checkBill.setPaidAmountCash(BigDecimal.ONE);
        checkForABillValidity(checkBill);
    }

    /**
     * Checks each article in order and throws at the first failure, naming its 1-based position.
     * The payment checks sit inside the loop, so null payments are set to zero on the bill only
     * when it has at least one article.
     */
    private void checkForABillValidity(BillInterface bill) throws Exception {

        for (int i = 0; i < bill.getArticles().size(); i++) {
            if (bill.getArticles().get(i).getPrice().doubleValue() <= 0d) {
                throw new Exception(new StringBuilder("Cena ne moze biti manja ili jednaka 0, artikal na poziciji ").append(i + 1).toString());
            }
            // A blank or missing name is accepted when a PLU is already set.
            if ((bill.getArticles().get(i).getName() == null || bill.getArticles().get(i).getName().trim().equals("")) && bill.getArticles().get(i).getPLU() == null) {
                throw new Exception(new StringBuilder("Artikal mora imati ime, artikal na poziciji ").append(i + 1).toString());
            }
            if (bill.getArticles().get(i).getQuantity().doubleValue() <= 0d) {
                throw new Exception(new StringBuilder("Kvantitet mora biti veci od 0, artikal na poziciji ").append(i + 1).toString());
            }

            if (bill.getArticles().get(i).getQuantity().doubleValue() > 99999d) {
                throw new Exception(new StringBuilder("Kvantitet ne sme biti veci od 99999, artikal na poziciji ").append(i + 1).toString());
            }

            if (bill.getPaidAmountCard() == null) {
                bill.setPaidAmountCard(BigDecimal.ZERO);
            }
            if (bill.getPaidAmountCash() == null) {
                bill.setPaidAmountCash(BigDecimal.ZERO);
            }
            if (bill.getPaidAmountCheck() == null) {
                bill.setPaidAmountCheck(BigDecimal.ZERO);
            }

            // BigDecimal.equals also compares scale, so only a zero with scale 0 matches. A value
            // such as 0.00 is not treated as zero by this test.
            if (bill.getPaidAmountCard().equals(BigDecimal.ZERO) && bill.getPaidAmountCash().equals(BigDecimal.ZERO) && bill.getPaidAmountCheck().equals(BigDecimal.ZERO)) {
                throw new Exception("Sva tri iznosa (kes, cek i kartica) su 0 ili nisu prosledjeni ");
            }

            BigDecimal quantity = bill.getArticles().get(i).getQuantity();
                BigDecimal bdQuantity = new BigDecimal(String.valueOf(bill.getArticles().get(i).getQuantity()));

                int decimalPlaces = FP600Control.getNumberOfDecimalPlaces(bdQuantity);

                // Allowed quantities by decimal places: none up to 99999, one up to 999.9, two up
                // to 99.99, three up to 9.999, and more than three places always fails. For
                // example, with three places 12.555 is rejected and 5.125 passes.
                if (decimalPlaces > 3 || (quantity.doubleValue() > 99999.0 && decimalPlaces == 0) || (quantity.doubleValue() > 999.9 && decimalPlaces == 1) || (quantity.doubleValue() > 99.99 && decimalPlaces == 2) || (quantity.doubleValue() > 9.999 && decimalPlaces == 3)) {
                    throw new Exception(new StringBuilder("Kolicina se ne uklapa ni u jedan sablon ponudjen od proizvodjaca fiskalnog uredjaja, artikal na poziciji ").append(i + 1).append(".\n Sabloni: #####, ###.#, ##.##, #.###").toString());
                } 

            // Only these nine tax group letters are accepted, with 'd' the only lowercase one.
            if (bill.getArticles().get(i).getTaxRate() != 'A'
                    && bill.getArticles().get(i).getTaxRate() != 'D'
                    && bill.getArticles().get(i).getTaxRate() != 'd'
                    && bill.getArticles().get(i).getTaxRate() != 'E'
                    && bill.getArticles().get(i).getTaxRate() != 'G'
                    && bill.getArticles().get(i).getTaxRate() != 'I'
                    && bill.getArticles().get(i).getTaxRate() != 'J'
                    && bill.getArticles().get(i).getTaxRate() != 'K'
                    && bill.getArticles().get(i).getTaxRate() != 'Z') {
                throw new Exception(new StringBuilder("Poreska grupa nije prepoznata, artikal na poziciji ").append(i + 1).toString());
            }
        }
    }

    /**
     * Throws only when the rounded total exceeds the sum of the three payments, so overpayment is
     * accepted. For example, lines of 2.02 and 3.00 give 5.02: payments summing to 5.01 fail, and
     * 5.02 or more pass.
     */
    private void sumCheck(BillInterface bill) throws Exception {
            BigDecimal sum = BigDecimal.ZERO;
            for (int i = 0; i < bill.getArticles().size(); i++) {
                // Prices are rounded to 2 decimals and quantities to 3, half up, before
                // multiplying. Each line is then rounded to 2 decimals, as the printer sums it.
                // For example, 1.005 × 2 becomes 1.01 × 2.000 = 2.02.
                BigDecimal price = bill.getArticles().get(i).getPrice().setScale(2, BigDecimal.ROUND_HALF_UP);
                BigDecimal quantity = bill.getArticles().get(i).getQuantity().setScale(3, BigDecimal.ROUND_HALF_UP);
                sum = sum.add(quantity.multiply(price).setScale(2, BigDecimal.ROUND_HALF_UP));
            }

            sum = sum.setScale(2, BigDecimal.ROUND_HALF_UP);

            if (sum.compareTo(bill.getPaidAmountCard().add(bill.getPaidAmountCash()).add(bill.getPaidAmountCheck())) == 1) {
                throw new Exception("Uplaceni iznos je manji od iznosa na racunu");
            }
    }

    /**
     * For each article it first takes the PLU stored for its sifra. If there is none, it asks the
     * printer for the first unused number, stores that number against the sifra and programs the
     * article there. It then reads the PLU back: "N" defines the article, and "P" updates the
     * printer price when it differs from the bill price. Each article therefore costs at least one
     * query command.
     */
    private void checkForArticles(BillInterface bill) throws Exception {

        Vector<String> temp;
        int newNumber;
        for (int i = 0; i < bill.getArticles().size(); i++) {
            if (bill.getArticles().get(i).getSifra() != null) {
                String plu = null;
                plu = getPlu(bill.getArticles().get(i).getSifra());
                if (plu != null) {
                    bill.getArticles().get(i).setPLU(Integer.parseInt(plu));
                }
            }

            if (bill.getArticles().get(i).getPLU() == null) {

                temp = ArticleGetFirstUnusedNumber();

                newNumber = Integer.parseInt(temp.get(0));

                bill.getArticles().get(i).setPLU(newNumber);
                setPlu(bill.getArticles().get(i).getSifra(), String.valueOf(newNumber), bill.getArticles().get(i).getName());

                ArticleDefine(newNumber, bill.getArticles().get(i).getTaxRate(), bill.getArticles().get(i).getPrice(), bill.getArticles().get(i).getName(), bill.getArticles().get(i).getUnit());

            }

            temp = ArticleNumber(bill.getArticles().get(i).getPLU());

            if (temp == null) {
                throw new Exception("Greska, primljena poruka oznacena kao null!");
            }

            String[] temps = temp.get(0).split(",");

            if (temps[0].equals("N")) {
                ArticleDefine(bill.getArticles().get(i).getPLU(), bill.getArticles().get(i).getTaxRate(), bill.getArticles().get(i).getPrice(), bill.getArticles().get(i).getName(), bill.getArticles().get(i).getUnit());
            } else if (temps[0].equals("P")) {
                // compareTo ignores scale, so a printer price of 1.5 and a bill price of 1.50 are
                // equal and no price change is sent.
                BigDecimal price = new BigDecimal(temps[3]);
                if (price.compareTo(bill.getArticles().get(i).getPrice()) != 0) {
                    ArticleChangePrice(bill.getArticles().get(i).getPLU(), bill.getArticles().get(i).getPrice());
                }
            }
        }

    }

    /**
     * Prints pre-bill. This is not fiscal.
     * 
     * @param bill
     * @param name
     * @param additionalInfo 
     * @return
     * @throws Exception 
     * 
     */
    public Vector<String> PrintPreBill(BillInterface bill, String name, String additionalInfo) throws Exception {

        if (bill == null) {
            throw new Exception("Racun je null");
        }
        if (bill.getArticles().size() == 0) {
            throw new Exception("Nema artikala na racunu");
        }

        BigDecimal total = new BigDecimal(0);
        Vector<String> temp = new Vector<String>();

        temp.add("Ovo nije fiskalni racun!");
        temp.add(" ");

        // The header text uses the literal marker "#crlf" as its line separator. Without a header,
        // the name argument, such as "PREDRACUN" from runWithTheBill, becomes the title.
        if (bill.getBillHeaderText() != null && !"".equals(bill.getBillHeaderText())) {
            String[] header = bill.getBillHeaderText().split("#crlf");
            for (int i = 0; i < header.length; i++) {
                temp.add(header[i].toString());
            }
        } else {
            if (name != null) {
                temp.add(name);
            }
        }

        temp.add(" ");

        temp.add("------------------------------");

        for (int i = 0; i < bill.getArticles().size(); i++) {
            temp.add(bill.getArticles().get(i).getName());

            // Each item line is two right-aligned 15-character columns, " quantityx price" and the
            // line total, filling a 30-character row. String.format pads but does not cut, so
            // longer values make the row wider.
            temp.add(String.format("%15s%15s", " " + String.valueOf(bill.getArticles().get(i).getQuantity()) + "x " + String.valueOf(bill.getArticles().get(i).getPrice()), String.valueOf(bill.getArticles().get(i).getQuantity().multiply(bill.getArticles().get(i).getPrice()))));
            // This total is not rounded, unlike sumCheck. For example, 2 × 1.005 adds 2.010.
            total = total.add(bill.getArticles().get(i).getQuantity().multiply(bill.getArticles().get(i).getPrice()));
        }

        temp.add("------------------------------");

        temp.add(String.format("%30s", "Total:" + String.valueOf(total)));
        temp.add(" ");

        if (bill.getBillAdditionalText() != null && !"".equals(bill.getBillAdditionalText())) {
            String[] footer = bill.getBillAdditionalText().split("#crlf");
            for (int i = 0; i < footer.length; i++) {
                temp.add(footer[i].toString());
            }
        }

        if (additionalInfo != null) {
            // splits the text into lines of 30 characters
            String[] temps = additionalInfo.split("(?<=\\G.{30})");
            for (int i = 0; i < temps.length; i++) {
                temp.add(temps[i]);
            }
        }

        temp.add("Ovo nije fiskalni racun!   ");

        // The pre-bill is printed as a non-fiscal text document through PrintText, so open, lines
        // and close go out as one batch.
        return PrintText(temp);
    }

    /**
     * These helpers pass sifra and PLU lookups straight to the DatabaseEngine opened in runDriver,
     * so they need runDriver to have run first.
     */
    private void setPlu(String sifra, String plu, String naziv) throws FiscalBaseException {
        databaseEngine.setPlu(sifra, plu, naziv);
    }

    private String getSifra(String plu) throws FiscalBaseException {
        return databaseEngine.getSifra(plu);
    }

    private String getPlu(String sifra) throws FiscalBaseException{
        return databaseEngine.getPlu(sifra);
    }

    private void dropDatabase() throws FiscalBaseException {
        databaseEngine.dropDatabase();
    }

    /**
     * Formats the diagnose reply. Field 0, split on spaces, gives firmware version, date and time,
     * and fields 1 to 5 follow as labelled. It returns null when the diagnose command fails, and a
     * reply with fewer fields throws ArrayIndexOutOfBoundsException.
     */
    public String getDeviceInfo() {
        Vector<String> info;
        try {
            info = this.InfoDiagnose();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

        String[] infos = info.get(0).split(",");

        String[] temps = infos[0].split(" ");

        return "Verzija firmware-a:" + temps[0] + " \nDatum Firmware-a:" + temps[1] + " \nVreme Firmware-a:" + temps[2] + " \nKontrolni iznos eprom-a:" + infos[1]
                + " \nSwitches: " + infos[2] + " \nZemlja:" + infos[3] + " \nIBFM:" + infos[4] + " \nFabricki broj fiskalnog stampaca:" + infos[5];
    }

    /**
     * Returns the first space-separated token of diagnose field 0, or null if the diagnose command
     * fails.
     */
    public String getFirmwareVer() {
        Vector<String> info;
        try {
            info = this.InfoDiagnose();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
        String[] infos = info.get(0).split(",");

        String[] temps = infos[0].split(" ");
        return temps[0];
    }

    public static void main(String[] args) throws Exception {
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Returns diagnose field 5, the value getDeviceInfo labels the factory number, or null if the
     * command fails.
     */
    public String getFabricatingNr() {
        Vector<String> info;
        try {
            info = this.InfoDiagnose();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        String[] infos = info.get(0).split(",");

        return infos[5];
    }

    /**
     * Infos from the most recent command batch, the same vector getResults stored.
     */
    public Vector<String> getInfos() {
        return infos;
    }

}
