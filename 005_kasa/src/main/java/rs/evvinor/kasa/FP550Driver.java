package rs.evvinor.kasa;

import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang.StringUtils;

import rs.evvinor.kasa.cashregister.CashRegisterProtocol;
import rs.evvinor.kasa.cashregister.FP550Control;
import rs.evvinor.kasa.cashregister.FP550Protocol;
import rs.evvinor.kasa.commporthandler.Fp550Port;
import rs.evvinor.kasa.databaseEngine.DatabaseEngine;
import rs.evvinor.kasa.databaseEngine.exception.FiscalBaseException;
import rs.evvinor.kasa.fsm.CashRegisterFSM;
import rs.evvinor.kasa.gui.frames.PzSetupPanel;
import rs.evvinor.kasa.messages.Messages;
import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;
import rs.evvinor.msg.device.interfaces.FsmListener;
import rs.evvinor.msg.device.interfaces.cashRegister.ArticleInterface;
import rs.evvinor.msg.device.interfaces.cashRegister.BillInterface;
import rs.evvinor.msg.device.interfaces.cashRegister.CashRegister;

/**
 * Evvinor driver for FP550
 */
public class FP550Driver implements CashRegister
{
    public static final String DRIVER_VERSION = "2.2 - 1.5SR";
    public static final String REQUIRED_FIRMWARE = "1.5;2.0";

    public static final char CLOSURE_TAX_AMOUNTS = '0';
    public static final char CLOSURE_NETO_TAX_AMOUNTS = '1';
    public static final char CLOSURE_SUM_TAX_AMOUNTS = '2';
    public static final char CLOSURE_TAX_RATES = '3';
    public static final char CLOSURE_PEROD_TAX_RATES = '4';
    public static final char CLOSURE_PERIOD_NETO_TAX_RATES = '5';
    public static final char CLOSURE_PERIOD_SUM_TAX_AMOUNT = '6';

    public static final char PAY_METHOD_CASH = 'P';
    public static final char PAY_METHOD_CHECK = 'C';
    public static final char PAY_METHOD_CARD = 'D';

    public final static String BASE_NAME = "fp550db";
    public final static String WORKING_SUBFOLDER = "\\device\\fp550";
    public final static String LOG_SUBFOLDER = WORKING_SUBFOLDER + "\\log";

    /**
     * kontrola za fiskalni uredjaj
     */
    private FP550Control control;

    /**
     * Main state machine koja se brine o komunikaciji sa pod objektima i
     * obradjuje komande dolazece sa strane i izvestava gornje objekte o stanju
     * u sistemu
     */
    private CashRegisterFSM cashRegisterFSM;

    /**
     * Listener koji prima informacije od stampaca
     */
    private FsmListener cashRegisterReportListener;

    /**
     * Trenutni bill (racun) koji je trenutno otvoren za stampanje racuna
     * parcijalno
     */
    private CashRegisterBill bill;

    /*
     * Rezultati i greske koje se vrate nazad
     */
    private Vector<String> result;
    private Vector<String> errors;
    private Vector<String> infos;

    /**
     * Promenljiva koja se inicijalizuje u pozitivnu vrednost ukoliko driver nije
     * dobio odgovor od uredjaja posle startovanja sopstvenog testera
     */
    private static boolean notReturningAnswer = false;

    /**
     * Za testiranje uredjaja koristi se semafor koji nakon proteka nekog vremena
     * postavlja {@link FP550Driver#notReturningAnswer
     * notReturningAnswer} na true
     */
    private static Semaphore testSemaphore;

    /**
     * Parametri 1. PORT - port uredjaja (npr. /dev/ttyS0 ) 2.
     * BAUD - brzina (npr 9600 ili 19200)
     */
    private HashMap<String, String> params;

    /**
     * Putanja do baze gde se cuvaju kodovi i plu-evi
     */
    String databasePath = null;
    private Integer tempCounter = 0;

    private DatabaseEngine databaseEngine;

    private String deviceId;

    /**
     * Konstrctor driver-a 
     * @param params (hash tabela) - parametri potrebni da bi se
     * inicijalizovao deriver i objekat cash registrar fsm
     * @param fsmListener listener koji se poziva kada se dobije notificaija o stanju printera
     * (npr. {@link FP550Protocol}.INFO_PAPER_ENDED i sl) 
     * @throws Exception Baca izuzetak ukoliko ne uspe inicijalizacija stampaca.
     */
    public FP550Driver(HashMap<String, String> params, FsmListener fsmListener) throws Exception
    {
        this.control = new FP550Control();

        HashMap<String, Object> portParams = new HashMap<String, Object>();
        portParams.put("BAUD", Integer.parseInt(params.get("BAUD")));
        portParams.put("PARITY", 0);// portconstans.PARITY_NONE
        portParams.put("DATA_BITS", 8);// localCommPortConstants.DATABITS_8
        portParams.put("STOP_BITS", 1);// localCommPortConstants.STOPBITS_1
        portParams.put("PORT_NAME", params.get("PORT"));

        this.cashRegisterFSM = new CashRegisterFSM(this.control, new Fp550Port(portParams), params);
        this.cashRegisterReportListener = fsmListener;
    }

    /**
     * Konstruktor
     */
    public FP550Driver()
    {

    }
    
    /**
     * Pomocna klasa za semafor za testiranje uredjaja
     */
    static class CheckTask extends TimerTask
    {
        public void run()
        {
            notReturningAnswer = true;
            testSemaphore.release();
        }
    }


    public HashMap<String, String> getParams()
    {
        return this.params;
    }

    /**
     * Inicijalizacija drajvera sa objektima vezanim za njegovu komunikaciju sa
     * stampacem
     * 
     * @param params
     *            stringova u hash mapi koji predstavljaju neophodne parametre
     * @return true ako je inicijalizacija uspesna;false ako je neuspesna
     */
    public boolean initDriver(HashMap<String, String> params)
    {
        this.control = new FP550Control();

        if (params == null || params.get("PORT") == null
            || params.get("BAUD") == null)
        {
            this.params = PzSetupPanel.getParams();
        }
        else
        {
            this.params = params;
        }
        if (this.params != null)
        {
            HashMap<String, Object> portParams = new HashMap<String, Object>();
            portParams.put("BAUD", Integer.parseInt(this.params
                .get("BAUD")));
            portParams.put("PARITY", 0);// portconstans.PARITY_NONE
            portParams.put("DATA_BITS", 8);// localCommPortConstants.DATABITS_8
            portParams.put("STOP_BITS", 1);// localCommPortConstants.STOPBITS_1
            portParams.put("PORT_NAME", this.params.get("PORT"));

            this.cashRegisterFSM = new CashRegisterFSM(this.control, new Fp550Port(portParams), this.params);
            this.cashRegisterReportListener = null;

            return true;
        }
        return false;
    }

    /**
     * Postavljanje listenera koji se poziva kada drajver dobije vest od stampaca (error ili info)
     * @param fsmListener listener koji se poziva kada se dobije notificaija o stanju printera
     * (npr. {@link FP550Protocol}.INFO_PAPER_ENDED i sl)
     */
    public void addInfoListener(ActionListener fsmListener)
    {
        this.cashRegisterReportListener = (FsmListener) fsmListener;
    }

    /**
     * Provera stanja stampaca: zatvara otvoren fiskalni ili nefiskalni racun i
     * proverava verziju firmware-a
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku notifikaciju.
     */

    public String testDriver() throws Exception
    {
        Vector<String> results = this.InfoFiscalTransactionStatus();
        // The first reply field is split on commas: field 0 is "1" when a document is still open,
        // field 2 carries the amount as ten digits with the last two being decimals.
        String[] returnedParameters = results.get(0).split(",");
        // Example: "0000123450" becomes "00001234.50", so amount is 1234.50; a field shorter than
        // ten characters throws StringIndexOutOfBoundsException.
        String amountStr =
            returnedParameters[2].substring(0, 8) + "." + returnedParameters[2].substring(8, 10);
        BigDecimal amount = new BigDecimal(amountStr);
        if (returnedParameters[0].equals("1"))// Nesto je ostalo otvoreno
        {
            // checkForInfo reads this.infos, which getResults just refreshed from the status
            // command, so this test must follow InfoFiscalTransactionStatus with no other command
            // in between.
            if (this.checkForInfo(FP550Protocol.INFO_FISCAL_BILL_OPEN))// Ukoliko
            // je
            // fiskalni
            // otvoren
            // zatvori
            // ga
            {
                // Each payment method is tried with the full amount; a failure of one is swallowed
                // so the others and BillClose still run and the open bill gets closed.
                try
                {
                    this.BillTotal(PAY_METHOD_CARD, amount);
                    this.BillTotal(PAY_METHOD_CASH, amount);
                    this.BillTotal(PAY_METHOD_CHECK, amount);
                }
                catch (Exception e)
                {
                }
                this.BillClose();
            }

            if (checkForInfo(FP550Protocol.INFO_TEXT_BILL_OPEN))// Ukoliko je
            // nefiskalni
            // otvoren
            // zatvori
            // ga
            {

                this.CloseText();
            }
        }
        // getFirmwareVer returns null when the diagnose command fails, and contains() on null then
        // throws NullPointerException.
        String frver = this.getFirmwareVer();
        String[] rfrver = REQUIRED_FIRMWARE.split(";");
        boolean passed = false;
        // The check passes when the reported version contains any entry of REQUIRED_FIRMWARE, so
        // "1.5" also matches a version such as "11.5".
        for (int i = 0; i < rfrver.length; i++)
        {
            if (frver.contains(rfrver[i]))
            {
                passed = true;
                break;
            }
        }
        if (!passed)
        {
            throw new Exception("Potrebna verzija firmware-a fiskalnog uradjaja je:"
                + REQUIRED_FIRMWARE.replace(";", " ili ") + " dok je trenutna: " + frver);
        }
        return results.get(0);
    }

    /**
     * Zatvaranje nefiskalnog teksta.
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ako dodje do greske tokom izvrsavanja komande salje korisniku
     *             notifikaciju o njoj.
     */
    public Vector<String> CloseText() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlCloseText()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    public void setDatabasePath(String path)
    {
        this.databasePath = path;
    }

    /**
     * Pokretanje drajvera: kreira bazu, proverava uredjaj i njegovu
     * sinhronizaciju sa bazom
     * 
     * @throws Exception
     */
    public void runDriver() throws Exception
    {
        // The database engine must exist before createDatabase, CheckDriverIntegrity and
        // ArticleEraseAll use it, and the FSM must be started before any command is executed.
        this.databaseEngine =
            new DatabaseEngine(this.databasePath, WORKING_SUBFOLDER, BASE_NAME);
        this.cashRegisterFSM.setLogResource(
            this.databasePath + LOG_SUBFOLDER, (byte) 17);
        this.cashRegisterFSM.start();
        Vector<String> info = null;
        try
        {
            info = this.InfoDiagnose();
        }
        catch (Exception e1)
        {
            this.deviceId = "Uredjaj nije konektovan";
            e1.printStackTrace();
        }
        // Field 4 of the diagnose reply, minus its first two characters, becomes the device id; on
        // a failed diagnose the id keeps the "not connected" text.
        if (info != null)
        {
            String[] info1 = info.get(0).split(",");
            this.deviceId = info1[4].substring(2);
        }
        this.databaseEngine.createDatabase();
        // The first testDriver closes any open document and checks firmware before the integrity
        // check; a firmware mismatch throws here and stops startup.
        this.testDriver();
        try
        {

            // On a mismatch between the database and the printer the day is closed, all articles
            // are erased in both places and a notice is printed; any exception from these steps
            // propagates out of runDriver.
            this.CheckDriverIntegrity();
        }
        catch (Exception e)
        {
            Vector<String> text = new Vector<String>();
            text.add("Detektovana desinhronizacija");
            text.add("Resinhronizacija obavljena");

            Vector<String> temp = this.CloseTheDay();
            temp = this.ArticleEraseAll();
            this.PrintText(text);
            e.printStackTrace();
        }
        // Run again so the resynchronisation path also ends with a status and firmware check.
        this.testDriver();
    }

    /**
     * Zaustavljanje drajvera
     */
    public void stopDriver()
    {
        this.cashRegisterFSM.stop();
    }

    /**
     * Uzimanje trenutno koriscenog protokola od strane drajvera
     * 
     * @return {@link CashRegisterProtocol}
     */
    public CashRegisterProtocol GetProtocol()
    {
        return this.control.GetProtocol();
    }
    
    //
    // FISKALNI PROTOKOL
    //

    /**
     * Promena cene proizvoda
     * 
     * @param itemCode
     *            (int) plu artikla
     * @param newPrice
     *            (BigDecimal) cena
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> ArticleChangePrice(int itemCode, BigDecimal newPrice) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlItemSetNewPrice(
            itemCode, newPrice)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Pomocna metoda za izdvajanje rezultata, podizanje liste poruka o greskama
     * ili informacijama
     * 
     * @param msg
     *            (Messages) u njoj se nalaze greske, informacije, samej rezultati
     * @return (Vector<String>) vraca rezultat komande
     * @throws Exception
     *             prosledjuje se
     */
    private Vector<String> getResults(Messages msg) throws Exception
    {
        // result, errors and infos are shared fields overwritten by every command, so
        // checkForInfo, getInfos and the INFO entry in the run methods always reflect the last
        // executed command.
        this.result = msg.ReturnMessageText();
        this.errors = msg.ReturnErrors();
        this.infos = msg.ReturnInfos();
        // The listener is informed before errors are checked, so it also receives infos from a
        // failing command.
        if (this.cashRegisterReportListener != null)
        {
            this.cashRegisterReportListener.onInfo(this.infos);
        }
        // Every error line is joined with newlines into one exception message; an empty or null
        // error list counts as success.
        if (this.errors != null && this.errors.size() != 0)
        {
            String message = "";
            for (int i = 0; i < this.errors.size(); i++)
            {
                message += this.errors.get(i) + "\n";
            }
            throw new Exception(message);
        }
        return this.result;
    }

    /**
     * Pomocna metoda za proveru da li se nalazimo u nekom specificnom INFO slanju sa strane stampaca
     * 
     * @param info
     *            (String)
     * @return (boolean)
     */
    private boolean checkForInfo(String info)
    {
        // Throws NullPointerException when no command has run yet, because infos is only set by
        // getResults.
        Iterator iterator = this.infos.iterator();
        while (iterator.hasNext())
        {
            String inf = (String) iterator.next();
            if (inf.contains(info))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Provera konzistentnosti, tj da li je stampac sinhronizovan sa bazom
     * 
     * @throws Exception
     *             Baca ga ukoliko dodje do greske
     */
    public void CheckDriverIntegrity() throws Exception
    {
        Integer numofRows = this.databaseEngine.getNumberOfRows();
        Integer noofart = this.GetNumberOfProgrammedArticles();
        System.out.println("Broj redova u bazi: " + numofRows + "\nBroj artikala u stampacu: "
            + noofart);
        // The printer is expected to hold one more article than the database has rows; an empty
        // database with an empty printer is also accepted. Example: 5 rows require 6 printer
        // articles.
        if (numofRows + 1 != noofart && !(numofRows == 0 && noofart == 0))
        {
            throw new Exception(
                "Driver je detektovao desinhronizaciju medju podacima u stampacu i podacima u fiskalnoj bazi na ovom racunaru. Morate isprazniti sve artikle iz stampaca i baze.");
        }
    }

    //
    // ARTICLE SECTION
    //

    /**
     * Programiranje artakla po odredjenom PLU broju
     * 
     * @param itemcode
     *            (int) plu broj po kome u stampacu zelimo da naucimo artikal koji se definise
     * @param itemTaxGroup
     *            (char) poreska grupa
     * @param price
     *            (BigDecimal) cena proizvoda
     * @param itemName
     *            (String) naziv proizvoda
     * @param unit
     *            (String) jedinica mere (npr: komada, km, l, m...)
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> ArticleDefine(int itemcode, char itemTaxGroup, BigDecimal price,
                                        String itemName, String unit) throws Exception
    {
        String command =
            new String(this.control.ControlItemSet(itemcode, itemTaxGroup, price, itemName, unit),
                "cp1252");
        this.cashRegisterFSM.AddToCommandList(command);
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Brisanje artikla iz stampaca
     * 
     * @param articleCode
     *            (int) plu broj artikla
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> ArticleErase(int articleCode) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlItemDelete(articleCode)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Vraca plu koji se prvo nalazi slobodan, tj nije pridruzen nijednom artiklu
     * koji je programiran u stampacu
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> ArticleGetFirstUnusedNumber() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlItemGetFirstUnused()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Brisanje svih programiranih artikala u stampacu
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> ArticleEraseAll() throws Exception
    {
        Vector<String> result = new Vector<String>();
        String results = "";
        Integer noofart = this.GetNumberOfProgrammedArticles();
        // With at most one programmed article only the local database is dropped and "P" is
        // returned without any printer command.
        if (noofart == 1 || noofart == 0)
        {
            result.add("P");
            this.dropDatabase();
            return result;
        }
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlItemGetFirst()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        String first = this.getResults(msg).get(0);
        String[] temp = first.split(",");
        // A reply starting with "P" carries the PLU in field 1; that article is erased in the
        // printer and its record removed from the database.
        if (temp[0].equals("P"))
        {
            results += first + ",";
            this.ArticleErase(Integer.parseInt(temp[1]));
            this.databaseEngine.deletePluRecord(temp[1]);
        }

        Vector<String> res = null;
        Integer pos = 0;
        try
        {
            // petlja se prekida tek izuzetkom iz komunikacije sa stampacem
            while (true)
            {
                this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlItemGetFirst()));
                msg = this.cashRegisterFSM.ExecuteCommand();
                // The results are read from the value ExecuteCommand just returned, and results
                // appends other.
                String other = this.getResults(msg).get(0);

                temp = other.split(",");
                if (temp[0].equals("P"))
                {
                    results += other + ",";
                    res = this.ArticleErase(Integer.parseInt(temp[1]));
                    this.databaseEngine.deletePluRecord(temp[1]);
                }
                pos++;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        System.out.println("Pozicija na kojoj je izbacio:" + pos);
        // The database is dropped whatever the loop erased; res stays null when no erase ran in
        // the loop (one article, erased above).
        this.databaseEngine.dropDatabase();
        System.out.println(res);
        System.out.println("Done");
        result.add(results);
        return result;
    }

    /**
     * Nije implementirano
     * 
     * @return null
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> ArticleImportList() throws Exception
    {
        return null;
    }

    /**
     * Ucitava artikal od odredjenog plua
     * 
     * @param artNumber
     *            (int) plu broj artikla
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> ArticleNumber(int artNumber) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlItemGet(artNumber)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Dobavlja sve artikle koji se nalaze u uredjaju
     * 
     * @return (Vector<String>) koji sadrzi detalje artikala programiranih u
     *         uredjaju
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> GetArticlesFromFP() throws Exception
    {
        String art = null;
        Vector<String> result = new Vector<String>();
        // Queries every PLU from 1 to 65022 one command at a time and stops at the first failing
        // reply, since getResults throws.
        for (int i = 1; i < 65023; i++)
        {
            art = this.ArticleNumber(i).get(0);
            result.add(art);
        }

        return result;
    }

    /**
     * Pistanje bipa preko stampaca
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> Beep() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlBeep()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    //
    // BILL SECTION
    //

    /**
     * Dodavanje artikla u otvoren fiskalni racun
     * 
     * @param sign
     *            (char) oznaka predstavlja '-'/'+'
     * @param itemCode
     *            (int) plu artikla
     * @param quan
     *            (BigDecimal) kolicina artikla
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> BillAddArticleAndShowOnDisplay(char sign, int itemCode, BigDecimal quan)
        throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlRegisterSellingsWithDisplay(
            sign, itemCode, quan)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Dodavanje artikla u otvoren fiskalni racun bez ispisivanja na displej
     * 
     * @param sign
     *            (char) oznaka predstavlja '-'/'+'
     * @param itemCode
     *            (int) plu artikla
     * @param quan
     *            (BigDecimal) kolicina artikla
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> BillAddArticleWithoutShowingOnDisplay(char sign, int itemCode,
                                                                BigDecimal quan) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlRegisterSellingsWithoutDisplay(
            sign, itemCode, quan)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Otvaranje Fiskalnog racuna sa kom komandom korisnik otvara fiskalni racun
     * 
     * @param operaterCode
     *            (String) sifra operatera
     * @param operatorPassword
     *            (String) lozinka operatera
     * @param cashRegisterNumber
     *            (String) broj stampaca
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> BillOpen(String operaterCode, String operatorPassword,
                                   String cashRegisterNumber) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlOpenBill(operaterCode,
            operatorPassword, cashRegisterNumber)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Uzimanje Medjusume na fiskalnom racunu
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> BillShowCurrentSum() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlCheckSum()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Placanje na fiskalnom racunu zadatim nacinom placanja
     * 
     * @param paymentMode
     *            (char) nacin placanja
     * @param amount
     *            (BigDecimal) iznos
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> BillTotal(char paymentMode, BigDecimal amount) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlPayRegister(
            paymentMode, amount)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Zatvaranje fiskalnog racuna
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> BillClose() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlCloseBill()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    //
    // CASH REGISTER SECTION
    //

    /**
     * Zatvaranje dana
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> CloseTheDay() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlCloseTheDay('0')));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Zatvara dan bez pisanja podataka u fiskalnu memoriju
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> CloseTheWithoutWritingToFiscalMemory() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlCloseTheDay('1')));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Isecanje papira
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> PaperCut() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlPaperCut()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    //
    // DISPLAY SECTION
    //

    /**
     * Brise podstale koji su ispisani na displeju
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> DisplayErase() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlDisplayErase()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Nije implementirano
     */
    public Vector<String> DisplayFullControl()
    {

        return null;
    }

    /**
     * Ispis datuma i vremena na displeju
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> DisplayShowDateAndTime() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlDisplayErase()));
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlDisplayDateAndTime()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Ispis podstala na donji i gornji deo displelja
     * 
     * @param text1
     *            (String) tekst za gornji deo displeja
     * @param text2
     *            (String) tekst za donji deo displeja
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> DisplayShowText(String text1, String text2) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlDisplayErase()));
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlDisplayMessageUpper(text1)));
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlDisplayMessageLower(text2)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Otvaranje fioke za novac
     * 
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> DrawerOpen() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlOpenCashDrawer()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Postavljanje reda futera
     * 
     * @param footerRowNr
     *            (char) broj reda, od '6' do '9'
     * @param footer
     *            (String) podstalo koje se stampa kao futer
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> FooterSet(char footerRowNr, String footer) throws Exception
    {
        // Footer rows are the characters '6' to '9'; header rows '0' to '5' share the same printer
        // command, so this range keeps the two apart.
        if (footerRowNr < '6' || footerRowNr > '9')
        {
            throw new Exception("Broj reda za futer treba da bude izmedju \'6\' i \'9\'");
        }
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlSetHeaderFooter(
            footerRowNr, footer)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Postavljanje reda hedera
     * 
     * @param headerRowNr
     *            (char) broj reda, od '0' do '5'
     * @param header
     *            (String) podstalo koje se stampa kao heder
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> HeaderSet(char headerRowNr, String header) throws Exception
    {
        if (headerRowNr < '0' || headerRowNr > '5')
        {
            throw new Exception("Broj reda za futer treba da bude izmedju \'0\' i \'5\'");
        }
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlSetHeaderFooter(
            headerRowNr, header)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Ucitavanje trenutno dostupnog futera
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> FooterGet() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetHeaderFooter('6')));
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetHeaderFooter('7')));
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetHeaderFooter('8')));
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetHeaderFooter('9')));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Ucitavanje trenutno dostupnog hedera
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> HeaderGet() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetHeaderFooter('0')));
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetHeaderFooter('1')));
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetHeaderFooter('2')));
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetHeaderFooter('3')));
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetHeaderFooter('4')));
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetHeaderFooter('5')));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
        
    }

    //
    // INFO SECTION
    //

    /**
     * Vraca informacije o iznosima 'P'
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoAmountP() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetAmountInfoP()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Uzima trenutno stanje otvorenog fiskalnog racuna
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoCurrentBill() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetCurrentBillInfo()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Uzima dnevne informacije za zadato zatvaranje
     * 
     * @param closure
     *            (int) zatvaranje dana
     * @param type
     *            (char) tip informacije
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoDailyInfo(int closure, char type) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetDailyInfo(closure,
            type)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Uzima informacije za period izmedju dva zatvaranja
     * 
     * @param closure1
     * @param type
     *            (char)
     * @param closure2
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoDailyPeriod(int closure1, char type, int closure2) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetDailyPeriodInfo(
            closure1, type, closure2)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Uzima trenutno vreme/datum iz stampaca
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoDateTime() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetDateTime()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Saznaje informacije na dnevnom stanju prometa
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoDayTraffic() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetDayTrafficInfo()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Informacije o dnevnom prometu na 'P'
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoDayTrafficOnP() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetDayTrafficInfoOnP()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Dijagnostika programa i FM kao i statistika stampaca
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoDiagnose() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetDiagnose()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }
    
    /**
     * Dobijanie informacija iz fiskalne memorije
     * 
     * @param startAddress
     *            (int)
     * @param count
     *            (int)
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoFiscalMemoryDump(int startAddress, int count) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetFiscalMemoryDump(
            startAddress, count)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Uzima preostali prostor u fiskalnoj memoriji
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoFiscalMemorySpaceLeft() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetFiscalMemorySpaceLeft()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Uzima informacije o statusu trenutne transakcije
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoFiscalTransactionStatus() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetFiscalTransactionStatus()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Vraca informacije o poslednjem fiskalnom racunu
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoLastBill() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetLastBillInfo()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Vraca informacije o broju poslednje odstampanog dokumenta, tj fiskalnog
     * racuna
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoNumberOnLastPrintedDocument() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetNumberOnLastPrintedDocument()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Vraca informacije o prodaji iz operativne memorije
     * 
     * @param reg
     *            (int) registar
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoOnSellingsFromOperatngMemory(int reg) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetInfoOnSellingsFromOperatngMemory(reg)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Uzimanje informacija o operateru na stampacu
     * 
     * @param operaterId
     *            (int) identifikacioni broj operatera
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoOperaterInfo(int operaterId) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetOperaterInfo(operaterId)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Uzimanje PIB-a iz stampaca
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoPIB() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetPIB()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Statisticki status uredjaja
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoStatusDeviceRegister() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetStatusDeviceRegister()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Status uredjaja (isto kao i prethodni samo sto ceka na odgovor sa strane
     * stampaca)
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoStatusDeviceRegisterWait() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetStatusDeviceRegisterWait()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }
    
    /**
     * Informacije o poreskim tarifama
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> InfoTaxRates() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlGetTaxRates()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }


    //
    // LOGO SECTION
    //

    /**
     * Nije implementirano
     * 
     * @param logoPath
     *            (String) putanja do logo slike
     * @return null
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */

    public Vector<String> LogoAdd(String logoPath) throws Exception
    {
        return null;
    }

    /**
     * Nije implementirano
     * 
     * @return null
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> LogoFillBlank() throws Exception
    {
        return null;
    }

    /**
     * Metoda kojom definisemo da li stampac sme da stampa logo na fiskalnom racunu
     * 
     * @param allow
     *            (boolean)
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> LogoPrintingAllowed(boolean allow) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlAllowLogoToBePrinted(allow)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    //
    // SPECIAL COMMANDS
    //

    /**
     * Stampanje dijagnostike programa i fiskalne memorije
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> PrintDiagnose() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlPrintDiagnose()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Nefiskalno stampanje tekstualnih poruka
     * 
     * @param text
     *            (Vector<String>) poruka koja se stampa tako sto se svaki novi red
     *            smesta u novi unutrasnji element
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> PrintText(Vector<String> text) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlOpenText()));
        for (int i = 0; i < text.size(); i++)
        {
            this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlPrintText(text.get(i))));
        }
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlCloseText()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Nefiskalno stampanje tekstualnih poruka
     * 
     * @param text
     *            (String) poruka u jednom stringu u kojoj se novi red naznacuje
     *            sekvencom #crlf, a redovi duzi od 29 znakova se prelamaju
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> PrintTextS(String text) throws Exception
    {
        // Control characters are removed before splitting, so only the #crlf marker produces an
        // explicit line break.
        text = text.replaceAll("\n", "");
        text = text.replaceAll("\b", "");
        text = text.replaceAll("\t", "");
        text = text.replaceAll("\r", "");
        text = text.replaceAll("\f", "");

        // Splits into chunks of 29 characters (\G anchors each chunk at the end of the previous
        // one) and also at each #crlf marker, which is dropped.
        String[] tempText = text.split("(?<=\\G.{29})|(#crlf)");
        for (int i = 0; i < tempText.length - 1; i++)
        {
            // A hyphen is added when a word was cut across two chunks, which can make a line 30
            // characters long; the last chunk is never changed.
            if (!StringUtils.endsWith(tempText[i], " ") && !StringUtils.startsWith(tempText[i + 1], " "))
            {
                tempText[i] = tempText[i] + "-";
            }
            // A leading space left by the cut is removed so the line starts flush.
            if (StringUtils.startsWith(tempText[i], " "))
            {
                tempText[i] = StringUtils.substring(tempText[i], 1, tempText[i].length());
            }
        }
        
        return (this.PrintText(new Vector<String>(Arrays.asList(tempText))));
    }
    
    /**
     * Dizanje ili ubacivanje novca u kasu PRIMER: amount=+250/ako je amount=-250 vrsi se izlaz iz kase
     * @param amount (BigDecimal) 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> RaiseOrInputMoney(BigDecimal amount) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlMoneyRaise(amount)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    //
    // REPORT SECTION
    //


    public Vector<String> ReportArticle(int option) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlInfoOnItem(option)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }
    
    /**
     * Stampanje izvestaja o operaterima
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> ReportOperater() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlInfoOnOperater()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }
    
    /**
     * Stampanje periodicnog izvestaja
     * 
     * @param startDate
     *            (String) pocetni datum
     * @param endDate
     *            (String) krajnji datum
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> ReportPeriodical(String startDate, String endDate) throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlInfoPeriodical(startDate,
            endDate)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }
    
    //
    // PAPER ROLL SECTION
    //

    /**
     * Nije implementirano
     * 
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public byte[][] InitialSequence() throws Exception
    {
        return null;
    }

    /**
     * Rollovanje glavnog papira
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> PaperRollMain() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlRollDownPaper(5, 1)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Rollovanje sekundarnog papira
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> PaperRollSecond() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlRollDownPaper(5, 2)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Vraca tehnicke informacije o artiklima u stampacu, medju njima i broj definisanih artikala
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> GetTechInfo() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlItemGetTechnicalInfo()));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);
    }

    /**
     * Pomocna funkcija koja uzima broj naucenih artikala u stampacu
     * @return (Integer) broj artikala
     * @throws Exception Baca izuzetak ukoliko dodje do greske tokom rada
     */
    public Integer GetNumberOfProgrammedArticles() throws Exception
    {
        Vector<String> results = this.GetTechInfo();
        String rs1 = results.get(0);
        Integer nuofarticles = Integer.parseInt(rs1.split(",")[2]);
        return nuofarticles;
    }
    
    //
    // FISKALNA MEMORIJA SECTION
    //

    /**
     * Fiskalna provera memorije
     * 
     * @return String kao poruka informacija ili potvrde od strane stampaca o delu
     *         komande koja se zove
     * @throws Exception
     *             Ukoliko se desi greska tokom komunikacje salje korisniku
     *             notifikaciju.
     */
    public Vector<String> TestFiscalmemory() throws Exception
    {
        this.cashRegisterFSM.AddToCommandList(new String(this.control.ControlFiscalMemoryTest(false)));
        Messages msg = this.cashRegisterFSM.ExecuteCommand();
        return this.getResults(msg);

    }

    /**
     * Placanje racuna i stampanje istog
     * 
     * @param data
     *            DeviceDataInterface nosi informaciju (bill) koju treba stampati i
     *            zatvoriti
     * @return <code>java.util.HashMap</code>
     */
    public HashMap<String, String> runWithTheBill(DeviceDataInterface data)
    {
        Vector<String> returnData = null;
        Vector<String> returnData1 = null;
        HashMap<String, String> result = new HashMap<String, String>();
        // data must carry a CashRegisterBill; any other type throws ClassCastException here,
        // outside the try.
        CashRegisterBill bill = (CashRegisterBill) data.getData();

        try
        {
            if (bill.isPreBill())
            {
                returnData = this.PrintPreBill(bill, "PREDRACUN", null);
            }
            else
            {
                returnData = this.PrintBill(bill);
                if (bill.getBillAdditionalText() != null &&
                    bill.getBillAdditionalText().length() != 0)
                {
                    // The additional text is printed as a separate non-fiscal document after the
                    // fiscal bill is closed.
                    returnData1 = PrintTextS(bill.getBillAdditionalText());
                    if (returnData == null)
                    {
                        returnData = returnData1;
                    }
                    else
                    {
                        returnData.addAll(returnData1);
                    }
                }
            }
        }
        catch (Exception e)
        {
            result.put("MESSAGE", e.getMessage());
            result.put("CODE", "ERROR");
        }
        // On success MESSAGE ends up holding only the last reply line, because each put overwrites
        // the previous one.
        if (result.get("CODE") == null)
        {
            result.put("CODE", "SUCCESS");
            for (int i = 0; i < returnData.size(); i++)
            {
                result.put("MESSAGE", returnData.elementAt(i));
            }
        }
        String info = "";
        // INFO lists the infos of the last command joined with ';', including on error.
        if (this.infos != null)
        {
            for (int i = 0; i < this.infos.size(); i++)
            {
                info += this.infos.elementAt(i) + ";";

            }
        }
        result.put("INFO", info);
        return result;
    }

    /**
     * Izvrsava kontrolnu komandu prosledjenu drajveru
     * 
     * @param data
     *            DeviceDataInterface koji nosi informaciju koju operaciju treba
     *            raditi
     * @return <code>java.util.HashMap</code>
     */
    public HashMap<String, String> runWithTheControl(DeviceDataInterface data)
    {
        Vector<String> returnData = null;
        HashMap<String, String> result = new HashMap<String, String>();

        CashRegisterControl cntrl = (CashRegisterControl) data.getData();
        String msgCntrl = cntrl.getControlCode();
        HashMap<String, String> params = cntrl.getParameters();

        // The control code selects the operation; unknown codes fall through to the final ERROR
        // branch.
        if (msgCntrl.equals("CODE_CLOSE_THE_DAY"))
        {
            try
            {
                returnData = this.CloseTheDay();
            }
            catch (Exception e)
            {
                result.put("MESSAGE", e.getMessage());
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null)
            {
                result.put("CODE", "SUCCESS");
                for (int i = 0; i < returnData.size(); i++)
                {
                    result.put("MESSAGE", returnData.elementAt(i));
                }
            }
        }
        else if (msgCntrl.equals("CODE_DAILY_INFO"))
        {
            try
            {
                // CODE_DAILY_INFO closes the day without writing to fiscal memory, which yields
                // the daily report.
                returnData = this.CloseTheWithoutWritingToFiscalMemory();
            }
            catch (Exception e)
            {
                result.put("MESSAGE", e.getMessage());
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null)
            {
                result.put("CODE", "SUCCESS");
                for (int i = 0; i < returnData.size(); i++)
                {
                    result.put("MESSAGE", returnData.elementAt(i));
                }
            }
        }
        else if (msgCntrl.equals("CODE_DELETE_ALL_ART"))
        {
            try
            {
                returnData = this.ArticleEraseAll();
            }
            catch (Exception e)
            {
                result.put("MESSAGE", e.getMessage() +
                    "Niste zatvorili dan ili su artikli vec obrisani.");
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null)
            {
                result.put("CODE", "SUCCESS");

                for (int i = 0; i < returnData.size(); i++)
                {
                    result.put("MESSAGE", returnData.elementAt(i));
                }
            }
        }
        else if (msgCntrl.equals("CODE_TEST"))
        {
            Vector<String> testText = new Vector<String>();
            testText.add("Ovo je test printera");
            if (params != null)
            {
                testText.add("Zahtevao:");
                testText.add(params.get("USER"));
            }
            try
            {
                returnData = this.PrintText(testText);
            }
            catch (Exception e)
            {
                result.put("MESSAGE", e.getMessage());
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null)
            {
                result.put("CODE", "SUCCESS");

                for (int i = 0; i < returnData.size(); i++)
                {
                    result.put("MESSAGE", returnData.elementAt(i));
                }
            }
        }
        else if (msgCntrl.equals("CODE_PERIODICAL"))
        {
            // Only the map size is checked; DATE1 and DATE2 may still be null and are passed on as
            // they are.
            if (params == null || params.size() < 2)
            {
                result.put("CODE", "ERROR");
                result.put(
                    "MESSAGE",
                    "Morate proslediti parametre, tj datum od kada i datum do kada zelite izvestaj.");
            }
            else
            {
                String startDate = params.get("DATE1");
                String endDate = params.get("DATE2");
                try
                {
                    returnData = this.ReportPeriodical(startDate, endDate);
                }
                catch (Exception e)
                {
                    result.put("MESSAGE", e.getMessage());
                    result.put("CODE", "ERROR");
                }
                if (result.get("CODE") == null)
                {
                    result.put("CODE", "SUCCESS");

                    for (int i = 0; i < returnData.size(); i++)
                    {
                        result.put("MESSAGE", returnData.elementAt(i));
                    }
                }
            }
        }
        else if (msgCntrl.equals("CODE_TO_DISPLAY"))
        {
            if (params == null || params.size() < 1)
            {
                result.put("CODE", "ERROR");
                result.put(
                    "MESSAGE",
                    "Morate proslediti parametar/e, tj Tekst za gornji i donji red dipleja.");
            }
            else
            {
                String paramUp = params.get("UP");
                String paramDown = params.get("DOWN");
                if (paramUp == null)
                {
                    paramUp = "";
                }
                if (paramDown == null)
                {
                    paramDown = "";
                }
                try
                {
                    returnData = this.DisplayShowText(paramUp, paramDown);
                }
                catch (Exception e)
                {
                    result.put("MESSAGE", e.getMessage());
                    result.put("CODE", "ERROR");
                }
                if (result.get("CODE") == null)
                {
                    result.put("CODE", "SUCCESS");

                    for (int i = 0; i < returnData.size(); i++)
                    {
                        result.put("MESSAGE", returnData.elementAt(i));
                    }
                }
            }
        }
        else if (msgCntrl.equals("CODE_DIAGNOSE"))
        {
            try
            {
                returnData = this.PrintDiagnose();
            }
            catch (Exception e)
            {
                result.put("MESSAGE", e.getMessage());
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null)
            {
                result.put("CODE", "SUCCESS");

                for (int i = 0; i < returnData.size(); i++)
                {
                    result.put("MESSAGE", returnData.elementAt(i));
                }
            }
        }
        else if (msgCntrl.equals("CODE_INFO"))
        {
            String ret = null;
            try
            {
                ret = this.getDeviceInfo();
            }
            catch (Exception e)
            {
                result.put("MESSAGE", e.getMessage());
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null)
            {
                result.put("CODE", "SUCCESS");

                result.put("MESSAGE", ret);
            }
        }
        else if (msgCntrl.equals("CODE_INFO_ART"))
        {
            String ret = null;
            Integer numofRows = null;
            Integer noofart = null;
            try
            {
                // On success MESSAGE is "rows;articles", for example "5;6" for a synchronised
                // state.
                numofRows = this.databaseEngine.getNumberOfRows();
                noofart = this.GetNumberOfProgrammedArticles();
            }
            catch (Exception e)
            {
                result.put("MESSAGE", e.getMessage());
                result.put("CODE", "ERROR");
            }
            if (result.get("CODE") == null)
            {
                result.put("CODE", "SUCCESS");
                result.put("MESSAGE", numofRows.toString() + ";" +
                    noofart.toString());
            }
        }
        else if (msgCntrl.equals("CODE_PRINT_TEXT"))
        {
            if (params == null || params.size() < 1)
            {
                result.put("CODE", "ERROR");
                result.put("MESSAGE",
                    "Morate proslediti parametar, tj tekst koji se stampa.");
            }
            else
            {
                // A TEXT value of null makes PrintTextS throw NullPointerException, which is
                // reported as ERROR.
                String text = params.get("TEXT");

                try
                {
                    returnData = this.PrintTextS(text);
                }
                catch (Exception e)
                {
                    result.put("MESSAGE", e.getMessage());
                    result.put("CODE", "ERROR");
                }
                if (result.get("CODE") == null)
                {
                    result.put("CODE", "SUCCESS");

                    for (int i = 0; i < returnData.size(); i++)
                    {
                        result.put("MESSAGE", returnData.elementAt(i));
                    }
                }
            }

        }
        else
        {
            result.put("CODE", "ERROR");
            result.put("MESSAGE",
                "Komanda poslata uredjaju nije podrzana od strane drajvera uredjaja");
        }
        String info = "";
        if (this.infos != null)
        {
            for (int i = 0; i < this.infos.size(); i++)
            {
                info += this.infos.elementAt(i) + ";";

            }
        }
        result.put("INFO", info);
        return result;
    }

    /**
     * Pravi novi interni bill u koji se zatim dodaju artikli
     * @return null
     * @exception Exception Baca ga ukoliko dodje do greske tokom komunikacije
     */
    public Vector<String> NewBill() throws Exception
    {
        // Replaces any bill under construction; its articles are lost.
        this.bill = new CashRegisterBill();
        return (null);
    }

    /**
     * Dodavanje artikla na bill
     * @param plu plu artikla koji se stampa (ili zeli da edituje na stampacu)
     * @param name naziv artikla
     * @param price cena 
     * @param quantity kolicina
     * @param sifra sifra artikla 
     * @param taxRate poreska stopa
     * @param unit jedinica mere
     * @return null
     * @throws Exception
     */

    public Vector<String> AddArticle(Integer plu, String name, BigDecimal price, BigDecimal quantity, String sifra, char taxRate, String unit) throws Exception
    {
        if (this.bill == null)
        {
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
        this.bill.addArticle(article);

        // The whole bill is revalidated, and on failure the article just added is removed again so
        // the bill stays valid.
        try
        {
            this.checkArticlesOfTheBill();
        }
        catch (Exception e)
        {
            this.bill.getArticles().remove(this.bill.getArticles().size() - 1);
            throw e;
        }
        this.DisplayErase();
        String textGornji = article.getName();
        // Example: quantity 2 and price 1.50 show "+2*1.50=3.00" on the lower display line.
        String textDonji =
            "+" + String.valueOf(article.getQuantity()) + "*" +
                String.valueOf(article.getPrice()) + "=" +
                String.valueOf((article.getQuantity().multiply(article.getPrice())));
        
        this.DisplayShowText(textGornji, textDonji);
        return null;
    }

    
    /**
     * Dodaje clan u bill
     * @param article (navija se na ArticleInterface)
     * @return null
     * @throws Exception
     */
    public Vector<String> AddArticle(ArticleInterface article) throws Exception
    {
        if (this.bill == null)
        {
            throw new Exception("Nije otvoren racun");
        }
        if (article == null)
        {
            throw new Exception("Artikal je null");
        }
        this.bill.addArticle((Article) article);

        
        try
        {
            this.checkArticlesOfTheBill();
        }
        catch (Exception e)
        {
            this.bill.getArticles().remove(this.bill.getArticles().size() - 1);
            throw e;
        }
        this.DisplayErase();
        String textGornji = article.getName();
        String textDonji =
            "+ " + String.valueOf(article.getQuantity()) + " * " +
                String.valueOf(article.getPrice()) + " = " +
                String.valueOf((article.getQuantity().multiply(article.getPrice())));
        this.DisplayShowText(textGornji, textDonji);
        
        return null;
    }

    /**
     * Metoda koja stampa interni racun (bill) sa prosledjenim podacima o placanju i zatim ga brise
     * @param cashRegisterCode
     * @param operaterCode
     * @param operaterPassword
     * @param payedAmountCard
     * @param payedAmountCash
     * @param payedAmountCheck
     * @return
     * @throws Exception
     */
    public Vector<String> PrintBill(String cashRegisterCode, String operaterCode, String operaterPassword, BigDecimal payedAmountCard, BigDecimal payedAmountCash, BigDecimal payedAmountCheck) throws Exception
    {
        if (this.bill == null)
        {
            throw new Exception("Nije otvoren racun");
        }
        if (this.bill.getArticles().size() == 0)
        {
            throw new Exception("Nema artikala na racunu");
        }
        this.bill.setCashRegisterCode(cashRegisterCode);
        this.bill.setOperaterCode(operaterCode);
        this.bill.setOperaterPassword(operaterPassword);
        this.bill.setPaidAmountCard(payedAmountCard);
        this.bill.setPaidAmountCash(payedAmountCash);
        this.bill.setPaidAmountCheck(payedAmountCheck);

        // The internal bill is cleared and set to null only after printing succeeded; on an
        // exception it stays open.
        Vector<String> temp = this.PrintBill(this.bill);
        this.bill.getArticles().clear();
        this.bill = null;
        return temp;
    }
    
    

    /**
     * Metoda za stampanje fiskalnog racuna koristeci interfejs <code>rs.evvinor.msg.device.interfaces.cashRegister.BillInterface</code>
     * @param bill Racun koji se stampa 
     */
    public Vector<String> PrintBill(BillInterface bill) throws Exception
    {
        if (bill == null)
        {
            throw new Exception("Racun je null");
        }
        // Order matters: duplicate codes are renamed before PLU lookup, and articles are defined
        // or repriced in the printer before the bill is opened.
        this.correctDoubleShifra(bill);
        this.checkForABillValidity(bill);
        this.checkForArticles(bill);
        this.sumCheck(bill);
        this.addPluWhereNeeded(bill);
        this.checkForArticleNames(bill);

        // Footer row 7 always gets overwritten, with the bill id or an empty line, so a previous
        // bill's id is never printed.
        if (bill.getBillIdString() != null)
        {
            this.FooterSet('7', bill.getBillIdString());
        }
        else
        {
            this.FooterSet('7', "");
        }

        this.DisplayErase();
        this.BillOpen(bill.getOperaterCode(), bill.getOperaterPassword(), bill.getCashRegisterCode());
        for (int i = 0; i < bill.getArticles().size(); i++)
        {
            this.BillAddArticleWithoutShowingOnDisplay('+', bill.getArticles().get(i).getPLU(), bill.getArticles().get(i).getQuantity());
        }
        Vector<String> temp;
        // A failing payment step is ignored so BillClose is still attempted; if payments fall
        // short, BillClose throws instead.
        try
        {
            temp = this.BillTotal(PAY_METHOD_CARD, bill.getPaidAmountCard());
            temp = this.BillTotal(PAY_METHOD_CASH, bill.getPaidAmountCash());
            temp = this.BillTotal(PAY_METHOD_CHECK, bill.getPaidAmountCheck());
        }
        catch (Exception e)
        {

        }
        temp = this.BillClose();

        return (temp);
    }

    /**
     * Artiklima cija se sifra ponavlja na racunu dodeljuje privremene jedinstvene sifre
     * @param bill
     */
    public void correctDoubleShifra(BillInterface bill)
    {
        for (int i = 0; i < bill.getArticles().size(); i++)
        {
            String sifra = bill.getArticles().get(i).getSifra();
            if (sifra != null)
            {
                // Every article whose code appears more than once gets its own "tempN" code, so
                // repeated items end up as separate PLUs. tempCounter grows across bills and is
                // never reset.
                if (this.howManySifras(bill, sifra) > 1)
                {
                    bill.getArticles().get(i).setSifra("temp" + tempCounter);
                    tempCounter++;
                }
            }

        }
    }

    private Integer howManySifras(BillInterface bill, String sifra)
    {
        Integer brojDuplikata = 0;
        for (int i = 0; i < bill.getArticles().size(); i++)
        {
            String s = bill.getArticles().get(i).getSifra();
            if (sifra.equals(s))
            {
                brojDuplikata++;
            }
        }
        return brojDuplikata;
    }

    /**
     * Pomocnog tipa da ubaci plu u racun
     * @param bill
     * @throws FiscalBaseException
     */
    private void addPluWhereNeeded(BillInterface bill) throws FiscalBaseException
    {
        for (int i = 0; i < bill.getArticles().size(); i++)
        {
            String sifra = bill.getArticles().get(i).getSifra();
            if (sifra != null)
            {
                String plu = this.getPlu(sifra);
                if (plu != null)
                {
                    bill.getArticles().get(i).setPLU(Integer.parseInt(plu));
                }
            }

        }
    }

    /**
     * Pomocnog tipa da proveri nazive proizvoda u racunu
     * @param bill
     * @throws Exception
     */
    private void checkForArticleNames(BillInterface bill) throws Exception
    {
        this.databaseEngine.checkNames(bill);

    }

    /**
     * Validation also requires a non-zero payment, so the pending bill is checked as a copy with a
     * placeholder amount; the real amounts are set when the bill is printed.
     */
    private void checkArticlesOfTheBill() throws Exception
    {
        CashRegisterBill checkBill = new CashRegisterBill();
        checkBill.getArticles().addAll(this.bill.getArticles());
        checkBill.setPaidAmountCash(BigDecimal.ONE);
        this.checkForABillValidity(checkBill);
    }

    /**
     * Pomocnog tipa da proveri validnost racuna
     * @param bill
     * @throws Exception
     */
    private void checkForABillValidity(BillInterface bill) throws Exception
    {
        for (int i = 0; i < bill.getArticles().size(); i++)
        {
            // Runs per article but also checks the payment fields, so a bill with no articles
            // passes and its payment totals are not checked here.
            if (bill.getArticles().get(i).getPrice().doubleValue() <= 0)
            {
                throw new Exception("Cena ne moze biti manja ili jednaka 0, artikal na poziciji " +
                    (i + 1));
            }
            if ((bill.getArticles().get(i).getName() == null || bill.getArticles().get(i).getName()
                .trim().equals(""))
                && bill.getArticles().get(i).getPLU() == null)
            {
                throw new Exception("Artikal mora imati ime, artikal na poziciji " + (i + 1));
            }
            if (bill.getArticles().get(i).getQuantity().doubleValue() <= 0)
            {
                throw new Exception(
                    "Kvantitet mora biti veci od 0, artikal na poziciji " + (i + 1));
            }
            if (bill.getArticles().get(i).getQuantity().doubleValue() > 99999)
            {
                throw new Exception("Kvantitet ne sme biti veci od 99999, artikal na poziciji " +
                    (i + 1));
            }
            if (bill.getPaidAmountCard() == null)
            {
                bill.setPaidAmountCard(BigDecimal.ZERO);
            }
            if (bill.getPaidAmountCash() == null)
            {
                bill.setPaidAmountCash(BigDecimal.ZERO);
            }
            if (bill.getPaidAmountCheck() == null)
            {
                bill.setPaidAmountCheck(BigDecimal.ZERO);

            }
            // equals on BigDecimal compares scale too, so 0.00 is not treated as zero by this
            // test.
            if (bill.getPaidAmountCard().equals(BigDecimal.ZERO) &&
                bill.getPaidAmountCash().equals(BigDecimal.ZERO) &&
                bill.getPaidAmountCheck().equals(BigDecimal.ZERO))
            {
                throw new Exception(
                    "Sva tri iznosa (kes, cek i kartica) su 0 ili nisu prosledjeni ");
            }
            BigDecimal quantity = bill.getArticles().get(i).getQuantity();
            BigDecimal bdQuantity =
                new BigDecimal(String.valueOf(bill.getArticles().get(i).getQuantity()));
            int decimalPlaces = FP550Control.getNumberOfDecimalPlaces(bdQuantity);
            // Allowed quantity patterns: up to 99999 with no decimals, 999.9 with one, 99.99 with
            // two, 9.999 with three. Example: 12.345 has three decimals and is over 9.999, so it
            // is rejected.
            if ((decimalPlaces > 3) || ((quantity.doubleValue() > 99999.0) && (decimalPlaces == 0)) ||
                ((quantity.doubleValue() > 999.9) && (decimalPlaces == 1)) ||
                ((quantity.doubleValue() > 99.99) && (decimalPlaces == 2)) ||
                ((quantity.doubleValue() > 9.999) && (decimalPlaces == 3)))
            {
                throw new Exception(
                    "Kolicina se ne uklapa ni u jedan sablon ponudjen od proizvodjaca " +
                        "fiskalnog uredjaja, artikal na poziciji " + (i + 1) +
                        ".\n Sabloni: #####, ###.#, ##.##, #.###");
            }
            // Only the tax groups A, D, d, E, G, I, J, K and Z are accepted.
            if ((bill.getArticles().get(i).getTaxRate() != 'A') &&
                (bill.getArticles().get(i).getTaxRate() != 'D') &&
                (bill.getArticles().get(i).getTaxRate() != 'd') &&
                (bill.getArticles().get(i).getTaxRate() != 'E') &&
                (bill.getArticles().get(i).getTaxRate() != 'G') &&
                (bill.getArticles().get(i).getTaxRate() != 'I') &&
                (bill.getArticles().get(i).getTaxRate() != 'J') &&
                (bill.getArticles().get(i).getTaxRate() != 'K') &&
                (bill.getArticles().get(i).getTaxRate() != 'Z'))
            {
                throw new Exception("Poreska grupa nije prepoznata, artikal na poziciji " + (i + 1));
            }
        }

    }

    /**
     * Pomocni tip koji proverava da li uplaceni iznos pokriva sumu racuna
     * @param bill
     * @throws Exception
     */
    private void sumCheck(BillInterface bill) throws Exception
    {
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < bill.getArticles().size(); i++)
        {
            // Prices are rounded to 2 and quantities to 3 decimals before multiplying, and each
            // line is rounded to 2, as the printer sums it. Example: 1.5 x 2.345 = 3.5175, rounded
            // to 3.52.
            BigDecimal price = bill.getArticles().get(i).getPrice().setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal quantity = bill.getArticles().get(i).getQuantity().setScale(3, BigDecimal.ROUND_HALF_UP);
            sum = sum.add(quantity.multiply(price).setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        sum = sum.setScale(2, BigDecimal.ROUND_HALF_UP);

        // Throws only when the total exceeds the sum of card, cash and check; overpayment is
        // allowed.
        if (sum.compareTo(bill.getPaidAmountCard().add(bill.getPaidAmountCash()).add(bill.getPaidAmountCheck())) == 1)
        {
            throw new Exception("Uplaceni iznos je manji od iznosa na racunu");
        }

    }

    /**
     * Pomocni tip koji na osnovu sifre uzima plu ili na osnovu plua proverava da li imam predmet na stampacu
     * @param bill
     * @throws Exception
     */
    private void checkForArticles(BillInterface bill) throws Exception
    {
        for (int i = 0; i < bill.getArticles().size(); i++)
        {
            if (bill.getArticles().get(i).getSifra() != null)
            {
                String plu = this.getPlu(bill.getArticles().get(i).getSifra());
                if (plu != null)
                {
                    bill.getArticles().get(i).setPLU(Integer.parseInt(plu));
                }
            }
            // An article without a PLU gets the printer's first free number; the code-to-PLU
            // mapping is stored in the database before the article is defined in the printer.
            if (bill.getArticles().get(i).getPLU() == null)
            {
                Vector<String> temp = this.ArticleGetFirstUnusedNumber();
                int newNumber = Integer.parseInt(temp.get(0));
                bill.getArticles().get(i).setPLU(newNumber);
                this.setPlu(bill.getArticles().get(i).getSifra(), String.valueOf(newNumber),
                    bill.getArticles().get(i).getName());
                this.ArticleDefine(newNumber, bill.getArticles().get(i).getTaxRate(),
                    bill.getArticles().get(i).getPrice(), bill.getArticles().get(i).getName(),
                    bill.getArticles().get(i).getUnit());
            }
            Vector<String> temp = this.ArticleNumber(bill.getArticles().get(i).getPLU());
            if (temp != null)
            {
                String[] temps = temp.get(0).split(",");
                // "N" means the PLU is not programmed, so it is defined now; for "P" field 3 holds
                // the stored price, which is changed when it differs.
                if (temps[0].equals("N"))
                {
                    this.ArticleDefine(bill.getArticles().get(i).getPLU(),
                        bill.getArticles().get(i).getTaxRate(), bill.getArticles().get(i).getPrice(),
                        bill.getArticles().get(i).getName(), bill.getArticles().get(i).getUnit());
                }
                else if (temps[0].equals("P"))
                {
                    BigDecimal price = new BigDecimal(temps[3]);
                    if (price.compareTo(bill.getArticles().get(i).getPrice()) != 0)
                    {
                        this.ArticleChangePrice(bill.getArticles().get(i).getPLU(), bill.getArticles().get(i).getPrice());

                    }
                }
            }
            else
            {
                throw new Exception("Greska, primljena poruka oznacena kao null!");
            }
        }

    }

    
    /**
     * Stampanje predracuna fiskalnog racuna
     * @param bill
     * @param name
     * @param additionalInfo
     * @return
     * @throws Exception
     */
    
    public Vector<String> PrintPreBill(BillInterface bill, String name, String additionalInfo) throws Exception
    {
        if (bill == null)
        {
            throw new Exception("Racun je null");
        }
        if (bill.getArticles().size() == 0)
        {
            throw new Exception("Nema artikala na racunu");
        }
        

        BigDecimal total = new BigDecimal(0);
        Vector<String> temp = new Vector<String>();
        temp.add("Ovo nije fiskalni racun!");
        temp.add(" ");
        if(name != null)
            temp.add(name);
        temp.add(" ");
        for (int i = 0; i < bill.getArticles().size(); i++)
        {
            temp.add(bill.getArticles().get(i).getName());
            // Each item line is two right-aligned 15-character columns, quantity x price and line
            // total, 30 characters in all.
            temp.add(String.format(
                "%15s%15s",
                " " +
                    String.valueOf(bill.getArticles().get(i).getQuantity()) + "x " +
                    String.valueOf(bill.getArticles().get(i).getPrice()),
                String.valueOf(bill.getArticles().get(i).getQuantity()
                    .multiply(bill.getArticles().get(i).getPrice()))));
            total =
                total.add(bill.getArticles().get(i).getQuantity()
                    .multiply(bill.getArticles().get(i).getPrice()));
        }
        
        temp.add(String.format("%30s","Total:"+String.valueOf(total)));
        temp.add(" ");
        if(additionalInfo != null)
        {
            // Additional info is cut into 30-character lines without hyphenation.
            String [] temps = additionalInfo.split("(?<=\\G.{30})");
            for(int i=0; i<temps.length;i++)
            {
                temp.add(temps[i]);
            }
            
        }
        
        temp.add("Ovo nije fiskalni racun!   ");
        
        return (this.PrintText(temp));
    }



    /**
     * Pomocnog tipa koji za prosledjenu sifru u bazi postavlja PLU i naziv
     * @param sifra
     * @param plu
     * @param naziv
     * @throws FiscalBaseException
     */
    private void setPlu(String sifra, String plu, String naziv) throws FiscalBaseException
    {
        this.databaseEngine.setPlu(sifra, plu, naziv);

    }
    
    /**
     * Pomocna metoda da nadje sifru po prosledjenoj PLU-u
     * @param plu
     * @return
     * @throws FiscalBaseException
     */
    private String getSifra(String plu) throws FiscalBaseException
    {
        return this.databaseEngine.getSifra(plu);
    }
    
    
    /**
     * Pomocna metoda za nalazenje PLU prosledjene sifre
     * @param sifra
     * @return
     * @throws FiscalBaseException
     */
    private String getPlu(String sifra) throws FiscalBaseException
    {
        return this.databaseEngine.getPlu(sifra);
    }
    
    /**
     * Brisanje cele baze i drop-ovanje baze
     * @throws FiscalBaseException
     */
    private void dropDatabase() throws FiscalBaseException
    {
        this.databaseEngine.dropDatabase();
    }

    /**
     * Uzimanje informacija o uredjaju
     * @return
     */
    public String getDeviceInfo()
    {
        Vector<String> info;
        try
        {
            info = InfoDiagnose();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        // The first comma field holds firmware version, date and time separated by spaces; fields
        // 1 to 5 follow in the order printed, and a shorter reply throws
        // ArrayIndexOutOfBoundsException.
        String[] infos = info.get(0).split(",");
        String[] temps = infos[0].split(" ");

        return "Verzija firmware-a:" + temps[0] + " " + "\nDatum Firmware-a:" + temps[1] + " " +
            "\nVreme Firmware-a:" + temps[2] + " " + "\nKontrolni iznos eprom-a:" + infos[1] + " " +
            "\nSwitches: " + infos[2] + " " + "\nZemlja:" + infos[3] + " " + "\nIBFM:" + infos[4] +
            " " + "\nFabricki broj fiskalnog stampaca:" + infos[5];

    }

    /**
     * Pomocna metoda da bi uzeli samo verziju firmware-a
     * @return
     */
    public String getFirmwareVer()
    {
        Vector<String> info;
        try
        {
            info = InfoDiagnose();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        String[] infos = info.get(0).split(",");
        String[] temps = infos[0].split(" ");

        return temps[0];

    }

    public static void main(String[] args) throws Exception
    {
        FP550Driver driver = new FP550Driver();
        driver.setDatabasePath("d:\\Documents and Settings\\korisnik\\.evvinor\\");
        driver.setPlu("asd345", "234", "Naziv1");
        System.out.println(driver.getPlu("asd345"));
        System.out.println(driver.getSifra("234"));
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public String getFabricatingNr()
    {
        Vector<String> info;
        try
        {
            info = InfoDiagnose();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        String[] infos = info.get(0).split(",");
        return infos[5];
    }

    public Vector<String> getInfos()
    {
        return infos;
    }
}
