/*
 * Drives a fiscal cash register over a serial port. Each device operation builds a command with an
 * FP550Control, queues it on a CashRegisterFSM, runs the queue with ExecuteCommand, and hands the
 * resulting Messages to getResults, which stores the replies, errors and infos in fields, forwards
 * the infos to the listener, and throws when errors came back. A DatabaseEngine maps article codes
 * (sifra) to device PLU numbers, so billing validates the articles and brings them in line with
 * the device before it opens, fills, pays and closes a bill. Calls must come in order: the
 * constructor or initDriver, then setDatabasePath, then runDriver, which starts the FSM and builds
 * the database; stopDriver stops the FSM. runWithTheBill and runWithTheControl wrap operations
 * into CODE/MESSAGE/INFO maps instead of throwing.
 */
package rs.evvinor.cashregister.galeb.gp100.gui;

import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import rs.evvinor.cashregister.galeb.gp100.port.Gp100Port;
import rs.evvinor.kasa.cashregister.CashRegisterProtocol;
import rs.evvinor.kasa.cashregister.FP550Control;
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

/**
 * Holds per-instance state that methods share: the FSM and command builder, the pending bill used
 * by NewBill, AddArticle and PrintBill, and the replies of the last executed command. One command
 * batch runs at a time through the shared FSM.
 */
public class GP100Driver implements CashRegister {
	
	
	
	public static final String DRIVER_VERSION = "1.0 GP100";
	/**
	 * A semicolon-separated list; testDriver passes when the firmware string reported by the
	 * device contains any one entry as a substring.
	 */
	public static final String REQUIRED_FIRMWARE = "4.32;2.76";
	
	/**
	 * Closure type characters passed to ControlCloseTheDay; CloseTheDay uses CLOSURE_TAX_AMOUNTS
	 * and CloseTheWithoutWritingToFiscalMemory uses CLOSURE_NETO_TAX_AMOUNTS.
	 */
	public static final char CLOSURE_TAX_AMOUNTS = '0';
	public static final char CLOSURE_NETO_TAX_AMOUNTS = '1';
	public static final char CLOSURE_SUM_TAX_AMOUNTS = '2';
	public static final char CLOSURE_TAX_RATES = '3';
	public static final char CLOSURE_PEROD_TAX_RATES = '4';
	public static final char CLOSURE_PERIOD_NETO_TAX_RATES = '5';
	public static final char CLOSURE_PERIOD_SUM_TAX_AMOUNT = '6';	
	
	/**
	 * Payment characters that BillTotal passes to ControlPayRegister; PrintBill sends one
	 * BillTotal for each non-zero amount, in the order cash, card, check.
	 */
	public static final char PAY_METHOD_CASH = 'P';
	public static final char PAY_METHOD_CHECK = 'C';
	public static final char PAY_METHOD_CARD = 'D';
	
	/**
	 * runDriver appends these to databasePath for the database and the FSM log, using backslash
	 * separators.
	 */
	public static final  String BASE_NAME = "GP100db";
	public static final String WORKING_SUBFOLDER = "\\device\\GP100";
	public static final String LOG_SUBFOLDER = "\\device\\GP100\\log";
	  
	/**
	 * Put into the parameter map under "DELAY" before each FSM is built, so it replaces any DELAY
	 * value the caller supplied.
	 */
	private static final String FSM_RECEIVE_DELAY = "200";
	private FP550Control control;
	private CashRegisterFSM cashRegisterFSM;
	private FsmListener cashRegisterReportListener;
	private CashRegisterBill bill;
	/**
	 * result, errors and infos are overwritten by every getResults call, so they always describe
	 * the most recent command; runWithTheBill, runWithTheControl and getInfos read infos from
	 * here.
	 */
	private Vector<String> result;
	private Vector<String> errors;
	private Vector<String> infos;
	
	/**
	 * Static flag and semaphore that only CheckTask touches; testSemaphore must be assigned before
	 * a CheckTask runs, or its release call fails.
	 */
	private static boolean notReturningAnswer=false;
	private static Semaphore testSemaphore;
	

	/**
	 * Assigned only by initDriver. The two-argument constructor does not store its map here, so
	 * getParams returns null after that constructor until initDriver is called.
	 */
	private HashMap<String, String> params;
	
	/**
	 * Must be set through setDatabasePath before runDriver, which builds both the DatabaseEngine
	 * and the log path from it.
	 */
	String databasePath = null;
	
	/**
	 * Suffix counter for the replacement codes that correctDoubleShifra writes. It is never reset,
	 * so "temp" codes keep growing across bills for the life of the driver.
	 */
	private Integer tempCounter=0;
	private DatabaseEngine databaseEngine;
	/**
	 * Set by runDriver, either to the diagnose reply's field 4 without its first two characters or
	 * to a not-connected message when the diagnose command fails.
	 */
	private String deviceId;

	/**
	 * Builds the FSM from the caller's map, adding DELAY to that same map. BAUD must parse as an
	 * int and PORT names the port; the line is fixed at 8 data bits, 1 stop bit and parity 0. The
	 * listener is kept for getResults.
	 */
	public GP100Driver(HashMap<String, String> params, FsmListener fsmListener) throws Exception {
		control = new FP550Control();
		// A null map is replaced by one that holds only DELAY. BAUD is then absent, and
		// Integer.parseInt(null) makes construction end in a NumberFormatException.
		if(params!=null)
			params.put("DELAY", FSM_RECEIVE_DELAY);
		else{
			params = new HashMap<String,String>();
			params.put("DELAY", FSM_RECEIVE_DELAY);
			
		}
		HashMap<String,Object> portParams = new HashMap<String,Object>();
		portParams.put("BAUD",Integer.parseInt(params.get("BAUD")));
		portParams.put("PARITY",0);
		portParams.put("DATA_BITS",8);
		portParams.put("STOP_BITS",1);
		portParams.put("PORT_NAME",params.get("PORT"));

		// Commands are only queued from here on; nothing reaches the device until runDriver starts
		// the FSM.
		cashRegisterFSM = new CashRegisterFSM(control, new Gp100Port(portParams),params);
		cashRegisterReportListener = fsmListener;
		
	}
	
	public GP100Driver(){}
	public HashMap<String,String> getParams(){
		return params;
	}

	
	
	/**
	 * Takes the given map only when it has both PORT and BAUD; otherwise the map comes from
	 * PzSetupPanelGP100.getParams. Returns false only when the chosen map is null. The listener is
	 * cleared, so addInfoListener must be called after this method for infos to be forwarded.
	 */
	public boolean initDriver(HashMap<String, String> params) {
		control = new FP550Control();
		if(params!=null && params.get("PORT")!=null && params.get("BAUD")!=null){
			this.params = params;
		}else{
			this.params = PzSetupPanelGP100.getParams();
		}
		if(this.params!=null){
			this.params.put("DELAY", FSM_RECEIVE_DELAY);
			HashMap<String,Object> portParams = new HashMap<String,Object>();
			portParams.put("BAUD",Integer.parseInt(this.params.get("BAUD")));
			portParams.put("PARITY",0);
			portParams.put("DATA_BITS",8);
			portParams.put("STOP_BITS",1);
			portParams.put("PORT_NAME",this.params.get("PORT"));
			cashRegisterFSM = new CashRegisterFSM(control, new Gp100Port(portParams),this.params);
			cashRegisterReportListener =null;
			return true;
		}
		else return false;
	}
	
	public void addInfoListener(ActionListener fsmListener){
		// The argument must implement FsmListener; any other ActionListener throws
		// ClassCastException here.
		cashRegisterReportListener = (FsmListener) fsmListener;
	}
	
	/**
	 * Closes any bill left open on the device, checks the firmware, and returns the first line of
	 * the fiscal transaction status reply. Field 0 equal to "1" marks an open bill. Field 2 holds
	 * the amount as at least 10 digits, with 8 integer digits followed by 2 decimals. For example,
	 * "0000123450" becomes "00001234.50", which is 1234.50, and that amount is paid in cash before
	 * the bill is closed.
	 */
	public String testDriver() throws Exception {
		
		Vector<String> results = InfoFiscalTransactionStatus();
		String returnedParameters[] = results.get(0).split(",");
		
		String amountStr = 
			new StringBuilder(returnedParameters[2].substring(0,8)).append(".").append(returnedParameters[2].substring(8,10)).toString();
		
		BigDecimal amount = new BigDecimal(amountStr);
		// a bill left open on the device is paid in cash and closed
		if(returnedParameters[0].equals("1")){
			BillTotal(GP100Driver.PAY_METHOD_CASH, amount);
			BillClose();
		}
		// getFirmwareVer returns the first space-separated token of diagnose field 0. The test
		// loop stops at the first REQUIRED_FIRMWARE entry contained in it, and the exception
		// message lists all entries joined with " ili ".
		String frver = getFirmwareVer();
		boolean passed=false;
		String[] rfrver = REQUIRED_FIRMWARE.split(";");
		for(int i=0;i<rfrver.length;i++){
			if(frver.contains(rfrver[i])){
				passed=true;break;
			}
		}
		if(!passed)
			throw new Exception("Potrebna verzija firmware-a fiskalnog uradjaja je:"+REQUIRED_FIRMWARE.replace(";", " ili ")+" dok je trenutna: "+frver);

		return results.get(0);
	}
	
	/**
	 * When run by a timer, sets the static notReturningAnswer flag and releases testSemaphore, so
	 * a thread blocked on acquire wakes up and can read the flag.
	 */
	static  class CheckTask extends TimerTask { 
		public void run() { 			
			notReturningAnswer = true;
			testSemaphore.release();			
		} 

	}
	
	/**
	 * Sends only the close-text command, without the open and print commands that PrintText wraps
	 * around it.
	 */
	public Vector<String> CloseText() throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlCloseText()));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}	
	
	public void setDatabasePath(String path){
		this.databasePath=path;
	}
	
	/**
	 * Order matters: the engine and log resource are set before the FSM starts, and every later
	 * step sends commands, so start must come first. A failing diagnose is tolerated and only
	 * changes deviceId; a failing testDriver propagates out of runDriver. An integrity failure
	 * instead prints a warning receipt and runDriver carries on.
	 */
	public void runDriver() throws Exception  {
		databaseEngine = new DatabaseEngine(databasePath,WORKING_SUBFOLDER,BASE_NAME);
		cashRegisterFSM.setLogResource(databasePath+LOG_SUBFOLDER,(byte)0x11);
		cashRegisterFSM.start();
		Vector<String> info = null;
		try{
			info = InfoDiagnose();
		}catch(Exception e){
			deviceId = "Uredjaj nije konektovan";
			e.printStackTrace();
		}
		if(info!=null){
		String info1[]=info.get(0).split(",");
		// Example: if field 4 is "XY12345", deviceId becomes "12345".
		deviceId = info1[4].substring(2);
		}
		
		// Created before CheckDriverIntegrity, which counts the database rows.
		databaseEngine.createDatabase();
			
			testDriver();
			// An integrity mismatch is not fatal at startup; the printed text advises deleting the
			// articles from the printer database at the end of the day, which ArticleEraseAll
			// does.
			try{
			CheckDriverIntegrity();
			}catch(Exception e){
				Vector<String>text=new Vector<String>();
				text.add("Detektovana desinhronizacija!");
				text.add("Pozeljno je uraditi brisanje");
				text.add("artikala iz baze stampaca na");
				text.add("kraju dana.");
				
				PrintText(text);
				e.printStackTrace();
			}
			// The open-bill and firmware check is run again after the integrity step and its
			// warning print.
			testDriver();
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
	 * Stores the three parts of the reply, passes infos to the listener, then turns any errors
	 * into one exception whose message has each error followed by a newline. Infos are forwarded
	 * before the error check, so the listener sees them even when the call throws. On success,
	 * returns the reply lines.
	 */
	private Vector<String> getResults(Messages msg) throws Exception {
		result = msg.ReturnMessageText();
		errors = msg.ReturnErrors();
		infos = msg.ReturnInfos();
		
		if (cashRegisterReportListener != null) {
		cashRegisterReportListener.onInfo(infos);
		}
		
		if (errors !=null && errors.size() != 0) {
			String message = "";
			for (int i = 0; i < errors.size(); i++) {
				message += errors.get(i) + "\n";
			}
			throw new Exception(message);
		} 
		
		return result;
	}
	
	
	/**
	 * The device is expected to hold exactly one more article than the database has rows; zero on
	 * both sides is also accepted. Example: 5 rows with 6 articles passes, 5 with 5 throws, 0 with
	 * 0 passes, and 0 with 1 passes because 0+1 equals 1.
	 */
	public void CheckDriverIntegrity() throws Exception{
		Integer numofRows = databaseEngine.getNumberOfRows();
		Integer noofart = GetNumberOfProgrammedArticles();
		System.out.println("Broj redova u bazi: "+numofRows+"\nBroj artikala u stampacu: "+noofart);
		if(numofRows+1!=noofart && (numofRows!=0 || noofart!=0))
			throw new Exception("Driver je detektovao desinhronizaciju medju podacima u stampacu i podacima u fiskalnoj bazi na ovom racunaru. Morate isprazniti sve artikle iz stampaca i baze.");			
	}
	
	
	public Vector<String> ArticleDefine(int itemcode, char itemTaxGroup, BigDecimal price, String itemName, String unit) throws Exception {
		// Unlike the other commands, which use the platform default charset, the command bytes are
		// decoded as cp1252 here, so non-ASCII characters in article names keep their byte values.
		String command = new String(control.ControlItemSet(itemcode, itemTaxGroup, price, itemName, unit),"cp1252");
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
	 * checkForArticles parses the first reply line as an integer and uses it as the PLU for a new
	 * article.
	 */
	public Vector<String> ArticleGetFirstUnusedNumber() throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlItemGetFirstUnused()));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);	
	}


	/**
	 * Deletes every article from the device and clears the local mapping. With 0 or 1 device
	 * articles (the counts CheckDriverIntegrity treats as an empty database), only the database is
	 * dropped and "P" is returned. Otherwise it repeatedly fetches the first article and, when the
	 * reply starts with "P", erases that PLU (field 1) on the device and in the database. All
	 * fetched reply lines are joined with commas into the single returned string.
	 */
	public Vector<String> ArticleEraseAll() throws Exception {
		Vector<String> result = new Vector<String>();
		String results="";
		Integer noofart = GetNumberOfProgrammedArticles();
		if(noofart==1 ||  noofart == 0 ){
			result.add("P");
			dropDatabase();
			return result;
		}
		cashRegisterFSM.AddToCommandList(new String(control.ControlItemGetFirst()));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		String first = getResults(msg).get(0);
		String[] temp = first.split(",");
		
		if(temp[0].equals("P")){
			results+=first+",";
			ArticleErase(Integer.parseInt(temp[1]));
			databaseEngine.deletePluRecord(temp[1]);
		}
		System.out.println("Broj artikala u bazi: "+noofart);
		Integer pos = 0;
		Vector<String> res = null;
		try{
			// Runs noofart more rounds after the first erase; once the device is empty, replies
			// that do not start with "P" are skipped.
			for(;pos<noofart;pos++){
				cashRegisterFSM.AddToCommandList(new String(control.ControlItemGetFirst()));
				Messages msg1 = cashRegisterFSM.ExecuteCommand();
				String other = getResults(msg1).get(0);
				temp = other.split(",");
				if(temp[0].equals("P")){
					results+=other+",";
					res = ArticleErase(Integer.parseInt(temp[1]));
					databaseEngine.deletePluRecord(temp[1]);
				}	
			}
		}catch(Exception e){
			// Any failure in the loop stops the erasing, drops the database, and prints the last
			// erase reply; the method then returns normally with whatever was collected.
			e.printStackTrace();
			System.out.println("Pozicija na kojoj je izbacio:"+pos);
			databaseEngine.dropDatabase();
			System.out.println(res);
			System.out.println("Done"); 
		}
			// Dropped on every path out of the loop, so the database is empty whether or not the
			// device erase finished.
			databaseEngine.dropDatabase();			
			result.add(results);
		return result;

	}


	/**
	 * Always null without contacting the device, so callers must handle a null result.
	 */
	public Vector<String> ArticleImportList() throws Exception {
		// NOT SUPPORTED
		return null;
	}


	/**
	 * As read by checkForArticles, the first reply line starts with "N" when the PLU is not
	 * defined or with "P" when it is, and field 3 then holds the price.
	 */
	public Vector<String> ArticleNumber(int artNumber) throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlItemGet(artNumber)));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}

	/**
	 * Sends one ArticleNumber command for each number from 1 upward and collects the first reply
	 * line of each. The first failing command propagates and discards everything collected so far.
	 */
	public Vector<String> GetArticlesFromFP() throws Exception {
		String art = null;
		Vector<String> result = new Vector<String>();
		for (int i=1;i<65023;i++){
			
			art = ArticleNumber(i).get(0);
			result.add(art);
			}
		return result;
	}

	public Vector<String>  Beep() throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlBeep()));
		Messages msg = cashRegisterFSM.ExecuteCommand();
	
		return getResults(msg);
	}


	/**
	 * sign is passed straight to the command builder; PrintBill always passes '+'.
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
	 * May be called several times on one open bill; PrintBill does this to split a payment across
	 * cash, card and check.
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

	/**
	 * CloseTheDay sends closure type '0'; the method below sends type '1' through the same
	 * command.
	 */
	public Vector<String> CloseTheDay() throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlCloseTheDay(CLOSURE_TAX_AMOUNTS)));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}

	public Vector<String> CloseTheWithoutWritingToFiscalMemory() throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlCloseTheDay(CLOSURE_NETO_TAX_AMOUNTS)));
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
		// NOT SUPPORTED
		return null;
	}
	
	
	

	/**
	 * The erase and the date/time command are queued and executed as one ExecuteCommand batch.
	 */
	public Vector<String> DisplayShowDateAndTime() throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlDisplayErase()));
		cashRegisterFSM.AddToCommandList(new String(control.ControlDisplayDateAndTime()));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}


	/**
	 * Three commands run as one batch: erase, then text1 on the upper line and text2 on the lower
	 * line.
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
	 * Footer rows are '6' to '9'; PrintBill writes each bill's ID string into row '7'. Headers and
	 * footers share one command, told apart only by the row character.
	 */
	public Vector<String> FooterSet(char footerRowNr, String footer) throws Exception {
		if (footerRowNr <= '6' && footerRowNr >= '9') {
			throw new Exception("Broj reda za futer treba da bude izmedju '6' i '9'");
		}
		cashRegisterFSM.AddToCommandList(new String(control.ControlSetHeaderFooter(footerRowNr, footer)));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}
	

	/**
	 * Header rows are '0' to '5', set through the same command as the footer rows.
	 */
	public Vector<String> HeaderSet(char headerRowNr, String header) throws Exception {
		if (headerRowNr <= '0' && headerRowNr >= '5') {
			throw new Exception("Broj reda za futer treba da bude izmedju '0' i '5'");
		}
		cashRegisterFSM.AddToCommandList(new String(control.ControlSetHeaderFooter(headerRowNr, header)));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}


	/**
	 * Reads footer rows '6' to '9' in a single batch, in row order.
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
	 * Reads header rows '0' to '5' in a single batch, in row order.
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


	public Vector<String> InfoDayTrafficOnP() throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlGetDayTrafficInfoOnP()));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}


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
	 * testDriver splits the first reply line on commas: field 0 is the open-bill flag and field 2
	 * is the amount.
	 */
	public Vector<String> InfoFiscalTransactionStatus() throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlGetFiscalTransactionStatus()));
		Messages msg;
		msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}


	public Vector<String> InfoLastBill() throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlGetLastBillInfo()));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}
	
	
	

	/**
	 * runWithTheControl returns the first reply line of this command for CODE_LAST_BILL_NO.
	 */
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


	public Vector<String> InfoTaxRates() throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlGetTaxRates()));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}


	/**
	 * Returns null without contacting the device.
	 */
	public Vector<String> LogoAdd(String logoPath) throws Exception {
		// NOT SUPPORTED
		return null;
	}


	/**
	 * Returns null without contacting the device.
	 */
	public Vector<String> LogoFillBlank() throws Exception {
		// NOT SUPPORTED
		return null;
	}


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
	 * Wraps the lines in open-text and close-text commands, with one print command per line, and
	 * runs them all as a single batch. An empty vector sends only the open and close commands.
	 */
	public Vector<String> PrintText(Vector<String> text) throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlOpenText()));
		for (int i = 0; i < text.size(); i++)
			cashRegisterFSM.AddToCommandList(new String(control.ControlPrintText(text.get(i))));
		cashRegisterFSM.AddToCommandList(new String(control.ControlCloseText()));
		Messages msg = cashRegisterFSM.ExecuteCommand();

		return getResults(msg);
	}

	public Vector<String>  RaiseOrInputMoney(BigDecimal amount) throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlMoneyRaise(amount)));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}

	public Vector<String>  ReportArticle(int option) throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlInfoOnItem(option)));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}

	public Vector<String>  ReportOperater() throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlInfoOnOperater()));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}

	public Vector<String>  ReportPeriodical(String startDate, String endDate) throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlInfoPeriodical(startDate, endDate)));
		Messages msg = cashRegisterFSM.ExecuteCommand();
		return getResults(msg);
	}
	
	
	public byte[][] InitialSequence() throws Exception {
		//NOT SUPPORTED
		return null;
	}
	
	/**
	 * Same command as PaperRollSecond, differing only in the second argument (1 here, 2 there).
	 */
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
	
	
	public Vector<String> GetTechInfo() throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlItemGetTechnicalInfo()));
		Messages msg = cashRegisterFSM.ExecuteCommand();

		return getResults(msg);
	}
	
	/**
	 * Field 2 of the first technical-info reply line is the article count; a non-numeric field
	 * throws NumberFormatException.
	 */
	public Integer GetNumberOfProgrammedArticles() throws Exception {
		Vector<String>results=GetTechInfo();
		String rs1 = results.get(0);
		Integer nuofarticles =  Integer.parseInt(rs1.split(",")[2]);
		return nuofarticles;
	}
	
	
	public Vector<String> TestFiscalmemory() throws Exception {
		cashRegisterFSM.AddToCommandList(new String(control.ControlFiscalMemoryTest(false)));
		Messages msg = cashRegisterFSM.ExecuteCommand();

		return getResults(msg);
	}
	
	
	/**
	 * Prints a pre-bill as plain text through PrintPreBill when the bill says so, and otherwise
	 * prints a fiscal bill through PrintBill. Any exception becomes CODE "ERROR" with its message
	 * instead of being thrown. data.getData() must be a CashRegisterBill, or the cast throws
	 * before the try block.
	 */
	public HashMap<String,String> runWithTheBill(DeviceDataInterface data){
		Vector<String>returnData=null;		
		HashMap<String,String> result = new HashMap<String,String>();
			CashRegisterBill bill=(CashRegisterBill)data.getData();
		try {
			if(bill.isPreBill()){
				returnData = PrintPreBill(bill, "PREDRACUN", null);
			}else{
				returnData = PrintBill(bill);
			} 
		}catch(Exception e){
			result.put("MESSAGE", e.getMessage());
			result.put("CODE","ERROR");
	    }
		if(result.get("CODE")==null){
			result.put("CODE","SUCCESS");
			// Each put overwrites the previous one, so MESSAGE ends up holding only the last reply
			// line; an empty reply leaves MESSAGE unset.
			for(int i=0;i<returnData.size();i++)
				result.put("MESSAGE", returnData.elementAt(i));
		}
		// INFO joins the infos of the last executed command with ";" after each entry, for example
		// "a;b;". If the failure came before any command ran, these infos still belong to an
		// earlier call.
		String info="";
		if(infos!=null){
			for(int i=0;i<infos.size();i++){
				info+=infos.elementAt(i)+";";
			}
		}
		result.put("INFO", info);
		return result;
	}	
	
	
	
	/**
	 * Dispatches on the control code, runs the matching operation, and reports CODE "SUCCESS" or
	 * "ERROR" with MESSAGE in the same way as runWithTheBill; an unknown code gives ERROR without
	 * contacting the device. params here is the control's own map and hides the field of the same
	 * name.
	 */
	public HashMap<String,String> runWithTheControl(DeviceDataInterface data){
		Vector<String>returnData=null;
		HashMap<String,String> result = new HashMap<String,String>();
		CashRegisterControl cntrl=(CashRegisterControl)data.getData();
		String msgCntrl=cntrl.getControlCode();
		HashMap<String,String>params=cntrl.getParameters();
		if(msgCntrl.equals("CODE_CLOSE_THE_DAY")){
			try{
			returnData = CloseTheDay() ;
			}catch(Exception e){
				result.put("MESSAGE", e.getMessage());
				result.put("CODE","ERROR");	   
			}
			if(result.get("CODE")==null){
				result.put("CODE","SUCCESS");
				for(int i=0;i<returnData.size();i++)
					result.put("MESSAGE", returnData.elementAt(i));
			}
		}else if(msgCntrl.equals("CODE_DAILY_INFO")){	
			try{
				returnData = CloseTheWithoutWritingToFiscalMemory();
				}catch(Exception e){
					result.put("MESSAGE", e.getMessage());
					result.put("CODE","ERROR");	   
				}
			if(result.get("CODE")==null){
				result.put("CODE","SUCCESS");
				for(int i=0;i<returnData.size();i++)
					result.put("MESSAGE", returnData.elementAt(i));	
			}
		}else if(msgCntrl.equals("CODE_DELETE_ALL_ART")){
			try{
				returnData = ArticleEraseAll();
				}catch(Exception e){
					// The extra text is appended to the device's error message and suggests the
					// day was not closed or the articles were already deleted.
					result.put("MESSAGE", e.getMessage()+"Niste zatvorili dan ili su artikli vec obrisani.");
					result.put("CODE","ERROR");	   
				}
			if(result.get("CODE")==null){
				result.put("CODE","SUCCESS");
				for(int i=0;i<returnData.size();i++)
					result.put("MESSAGE", returnData.elementAt(i));	
			}		
		}else if(msgCntrl.equals("CODE_TEST")){
			// Prints a fixed test line, followed by the requesting USER when the control carries
			// parameters.
			Vector<String> testText  = new Vector<String>();
			testText.add("Ovo je test printera");
			if(params!=null){
				testText.add("Zahtevao:");
				testText.add(params.get("USER"));
			}
			try{
				returnData = PrintText(testText);
				}catch(Exception e){
					result.put("MESSAGE", e.getMessage());
					result.put("CODE","ERROR");	   
				}
				if(result.get("CODE")==null){
					result.put("CODE","SUCCESS");
					for(int i=0;i<returnData.size();i++)
						result.put("MESSAGE", returnData.elementAt(i));	
			}	
		}else if(msgCntrl.equals("CODE_PERIODICAL")){
			// The check only counts entries; the dates are then read by the keys DATE1 and DATE2.
			if(params==null || params.size()<2){
				result.put("CODE","ERROR");	   
				result.put("MESSAGE","Morate proslediti parametre, tj datum od kada i datum do kada zelite izvestaj.");
			}else{
			String startDate = params.get("DATE1");
			String endDate = params.get("DATE2");
			try{
				returnData = ReportPeriodical(startDate, endDate);
				}catch(Exception e){
					result.put("MESSAGE", e.getMessage());
					result.put("CODE","ERROR");	   
				}
				if(result.get("CODE")==null){
					result.put("CODE","SUCCESS");
					for(int i=0;i<returnData.size();i++)
						result.put("MESSAGE", returnData.elementAt(i));	
			}
			}
		}else if(msgCntrl.equals("CODE_TO_DISPLAY")){
			if(params==null || params.size()<1){		
				result.put("CODE","ERROR");	   
				result.put("MESSAGE","Morate proslediti parametar/e, tj Tekst za gornji i donji red dipleja.");
			}else{
			String paramUp=params.get("UP");
			String paramDown =params.get("DOWN");	
			// A missing line becomes an empty string, so supplying only UP or only DOWN is enough.
			if(paramUp==null) paramUp="";
			if(paramDown==null) paramDown="";			
			try{
				returnData = DisplayShowText(paramUp, paramDown);
				}catch(Exception e){
					result.put("MESSAGE", e.getMessage());
					result.put("CODE","ERROR");	   
				}
				if(result.get("CODE")==null){
					result.put("CODE","SUCCESS");
					for(int i=0;i<returnData.size();i++)
						result.put("MESSAGE", returnData.elementAt(i));	
			}
			}
		}else  if(msgCntrl.equals("CODE_DIAGNOSE")){
			try{
				returnData = this.PrintDiagnose();
				}catch(Exception e){
					result.put("MESSAGE", e.getMessage());
					result.put("CODE","ERROR");	   
				}
				if(result.get("CODE")==null){
					result.put("CODE","SUCCESS");
					for(int i=0;i<returnData.size();i++)
						result.put("MESSAGE", returnData.elementAt(i));	
			}
		}else if(msgCntrl.equals("CODE_INFO")){
			String ret=null;
			try{
				// MESSAGE is the multi-line text that getDeviceInfo builds from the diagnose
				// reply.
				ret=getDeviceInfo();
				}catch(Exception e){
					result.put("MESSAGE", e.getMessage());
					result.put("CODE","ERROR");	   
				}
				if(result.get("CODE")==null){
					result.put("CODE","SUCCESS");
					result.put("MESSAGE", ret);	
			}
		}else if(msgCntrl.equals("CODE_INFO_ART")){
			Integer numofRows=null;
			Integer noofart=null;
			try{
				numofRows = databaseEngine.getNumberOfRows();
				noofart = GetNumberOfProgrammedArticles();
				}catch(Exception e){
					result.put("MESSAGE", e.getMessage());
					result.put("CODE","ERROR");	   
				}
				if(result.get("CODE")==null){
					result.put("CODE","SUCCESS");
					// MESSAGE has the form "rows;articles", for example "5;6" for 5 database rows
					// and 6 device articles.
					result.put("MESSAGE", numofRows.toString()+";"+noofart.toString());	
			}	
		}else if(msgCntrl.equals("CODE_LAST_BILL_NO")){
			String ret=null;
			try{
				ret=InfoNumberOnLastPrintedDocument().get(0);
				}catch(Exception e){
					result.put("MESSAGE", e.getMessage());
					result.put("CODE","ERROR");	   
				}
				if(result.get("CODE")==null){
					result.put("CODE","SUCCESS");
					result.put("MESSAGE", ret);	
			}		
		}else{
			result.put("CODE","ERROR");	   
		    result.put("MESSAGE","Komanda poslata uredjaju nije podrzana od strane drajvera uredjaja"); 
		}
		String info="";
		if(infos!=null){
			for(int i=0;i<infos.size();i++){
				info+=infos.elementAt(i)+";";
			}	
		}
		result.put("INFO", info);
		return result;
	}
	
	
	/**
	 * Starts a new in-memory bill for AddArticle and the six-argument PrintBill, discarding any
	 * pending articles. Nothing is sent to the device, and null is returned.
	 */
	public Vector<String>  NewBill() throws Exception {
		bill = new CashRegisterBill();
		//incijalizicaija racuna koji ce se buniti
		return null;
	}
	
	/**
	 * Appends the article to the pending bill and checks the whole bill. On failure, the article
	 * just added is removed again and the exception is rethrown, so the bill is left as it was. On
	 * success, the display shows the name on the upper line and the line total on the lower one.
	 * For example, quantity 2 and price 1.50 give "+2*1.50=3.00", because BigDecimal multiply adds
	 * the scales (0+2).
	 */
	public Vector<String> AddArticle(Integer plu, String name, BigDecimal price, BigDecimal quantity, String sifra, char taxRate, String unit) throws Exception {
		if(bill==null)
			throw new Exception("Nije otvoren racun");
		
		Article article = new Article();
		article.setPLU(plu);
		article.setName(name);
		article.setPrice(price);
		article.setQuantity(quantity);
		article.setSifra(sifra);
		article.setTaxRate(taxRate);
		article.setUnit(unit);
		bill.addArticle(article);
		try{
			checkArticlesOfTheBill();
		}catch(Exception e){
			if(bill.getArticles().size()>0)
			bill.getArticles().remove(bill.getArticles().size()-1);
			throw e;
		}
		DisplayErase();
		String textGornji=article.getName(); 
		String textDonji= "+"+(String.valueOf(article.getQuantity())) +
		"*"+(String.valueOf(article.getPrice())+"="+
				(String.valueOf(article.getQuantity().multiply(article.getPrice()))));
		DisplayShowText(textGornji, textDonji);	
		return null;
	}
	/**
	 * Same flow as the other AddArticle, but the lower display line has spaces, as in "+ 2 * 1.50
	 * = 3.00". The argument must be an Article, or the cast throws ClassCastException.
	 */
	public Vector<String> AddArticle(ArticleInterface article) throws Exception {
		if(bill==null)
			throw new Exception("Nije otvoren racun");
		if(article == null)
			throw new Exception("Artikal je null");
		bill.addArticle((Article)article);	
		try{
			checkArticlesOfTheBill();
		}catch(Exception e){
			bill.getArticles().remove(bill.getArticles().size()-1);
			throw e;
		}
		DisplayErase();
		String textGornji=article.getName(); 
		String textDonji= "+ "+(String.valueOf(article.getQuantity())) +
		" * "+(String.valueOf(article.getPrice())+" = "+
				(String.valueOf(article.getQuantity().multiply(article.getPrice()))));
		DisplayShowText(textGornji, textDonji);
		return null;
	}
	
	/**
	 * Copies the operator data and amounts onto the pending bill, prints it, and then clears and
	 * drops the bill, so the next bill needs NewBill again. If printing throws, the bill keeps its
	 * articles and the new amounts.
	 */
	public Vector<String> PrintBill(String cashRegisterCode, String operaterCode,
			String operaterPassword, BigDecimal payedAmountCard,
			BigDecimal payedAmountCash, BigDecimal payedAmountCheck)
			throws Exception {
		if(bill==null)
			throw new Exception("Nije otvoren racun");
		if(bill.getArticles().size()==0)
			throw new Exception("Nema artikala na racunu");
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
	 * Validates and prepares the bill before anything fiscal is sent. Duplicate codes are renamed
	 * first, so checkForArticles gives each of them its own PLU. The bill rules are checked before
	 * any article is defined or repriced on the device. The bill is then opened, filled by PLU,
	 * paid and closed, and the reply to the close command is returned.
	 */
	public Vector<String>  PrintBill(BillInterface bill) throws Exception {
		// Read before checkForABillValidity replaces null amounts with zero on the bill, so these
		// locals may still be null; this is why each payment step below tests for null.
		BigDecimal amountCard = bill.getPaidAmountCard();
		BigDecimal amountCash = bill.getPaidAmountCash();
		BigDecimal amountCheck = bill.getPaidAmountCheck();
		if ( bill == null ) {
			throw new Exception("Racun je null");
		}
		correctDoubleShifra(bill);
		checkForABillValidity(bill);
		checkForArticles(bill);
		sumCheck(bill);		
		addPluWhereNeeded(bill);
		checkForArticleNames(bill);

		// Row '7' is rewritten for every bill, with a blank string when there is no ID, so the
		// previous bill's ID is not printed again.
		if (bill.getBillIdString() != null) {
			FooterSet('7', bill.getBillIdString());
		} else {
			FooterSet('7', "");
		}
		
		DisplayErase();
		BillOpen(bill.getOperaterCode(), bill.getOperaterPassword(), bill.getCashRegisterCode());
		// Only the PLU and quantity are sent; the price comes from the device's article
		// definition, which checkForArticles has set earlier.
		for (int i = 0; i < bill.getArticles().size(); i++) {
			BillAddArticleWithoutShowingOnDisplay('+', bill.getArticles().get(i).getPLU(), bill.getArticles().get(i).getQuantity());
		}
		if (amountCash != null && amountCash.doubleValue()>0) {
			BillTotal(PAY_METHOD_CASH, bill.getPaidAmountCash());
		}
		if (amountCard != null && amountCard.doubleValue()>0 ) {
			BillTotal(PAY_METHOD_CARD, bill.getPaidAmountCard());
		}
		if (amountCheck != null && amountCheck.doubleValue()>0) {
			BillTotal(PAY_METHOD_CHECK, bill.getPaidAmountCheck());
		}
		
		Vector<String> temp = BillClose();
		return temp;

	}
	/**
	 * Gives a fresh "temp" code to each article whose code still occurs more than once when it is
	 * reached. Example with codes A, A, B and tempCounter 0: the first A has count 2 and becomes
	 * "temp0", the second A then has count 1 and keeps A, and B stays as it is. Of n equal codes,
	 * all but the last are renamed.
	 */
	public void correctDoubleShifra(BillInterface bill) {
		for (int i = 0; i < bill.getArticles().size(); i++) {
			String sifra = bill.getArticles().get(i).getSifra();
			if (sifra != null)
			if (howManySifras(bill, sifra)>1) {
					bill.getArticles().get(i).setSifra("temp"+tempCounter);
					tempCounter++;
				}
			} 
	}
	/**
	 * Counts the articles whose code equals sifra, including the one being checked; articles with
	 * a null code never match.
	 */
	private Integer howManySifras(BillInterface bill, String sifra) {	
		Integer brojDuplikata=0;
		for (int i = 0; i < bill.getArticles().size(); i++) {
			String s = bill.getArticles().get(i).getSifra();
			if ( sifra.equals(s)) {
				brojDuplikata ++;
			}
		}
		return brojDuplikata;
	}
	/**
	 * Applies the database mapping again after checkForArticles has stored mappings for new codes;
	 * articles without a mapping keep their current PLU.
	 */
	private void addPluWhereNeeded(BillInterface bill) throws FiscalBaseException {
		for(int i = 0; i < bill.getArticles().size(); i++) {
			String sifra = bill.getArticles().get(i).getSifra();
			if (sifra != null) { 
			String plu = getPlu(sifra);
			if (plu != null) {
				bill.getArticles().get(i).setPLU(Integer.parseInt(plu));
			}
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
		// The check bill holds the same Article objects, and only its own payment amounts are set
		// and changed by the validation.
		checkBill.getArticles().addAll(bill.getArticles());
		checkBill.setPaidAmountCash(BigDecimal.ONE);
		checkForABillValidity(checkBill);
	}

	/**
	 * Checks each article in turn and throws with the 1-based position of the first one that
	 * breaks a rule. Null payment amounts on the bill are replaced by zero, which changes the
	 * caller's bill. Because the payment check sits inside the loop, a bill with no articles
	 * passes.
	 */
	private void checkForABillValidity(BillInterface bill) throws Exception {
		int i = 0;
		for(; i<bill.getArticles().size();i++) {
			if (bill.getArticles().get(i).getPrice().doubleValue() <= 0) {
				throw new Exception("Cena ne moze biti manja ili jednaka 0, artikal na poziciji " + (i+1));
			}
			// A blank or null name is allowed only when the article already has a PLU.
			if ( (bill.getArticles().get(i).getName() == null || bill.getArticles().get(i).getName().trim().equals(""))
					&& bill.getArticles().get(i).getPLU() == null) {
				throw new Exception("Artikal mora imati ime, artikal na poziciji " + (i+1));
			}
			if (bill.getArticles().get(i).getQuantity().doubleValue() <= 0) {
				throw new Exception("Kvantitet mora biti veci od 0, artikal na poziciji " + (i+1));
			}
			if (bill.getArticles().get(i).getQuantity().doubleValue() > 99999) {
				throw new Exception("Kvantitet ne sme biti veci od 99999, artikal na poziciji " + (i+1));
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
			if (bill.getPaidAmountCard().equals(BigDecimal.ZERO) && 
					bill.getPaidAmountCash().equals(BigDecimal.ZERO) &&
					bill.getPaidAmountCheck().equals(BigDecimal.ZERO)) {
				throw new Exception("Sva tri iznosa (kes, cek i kartica) su 0 ili nisu prosledjeni ");
				
			}
			// The allowed quantity patterns depend on the number of decimal places that
			// getNumberOfDecimalPlaces reports: up to 99999 with 0, 999.9 with 1, 99.99 with 2 and
			// 9.999 with 3, and anything with more places is rejected. For example, 1.234 passes,
			// while 12.345 fails because it has 3 places and is above 9.999.
			BigDecimal quantity = bill.getArticles().get(i).getQuantity();
			BigDecimal bdQuantity = new BigDecimal(String.valueOf(bill.getArticles().get(i).getQuantity()));
			int decimalPlaces = FP550Control.getNumberOfDecimalPlaces(bdQuantity);
			if(
						decimalPlaces>3 ||
						(quantity.doubleValue()>99999 && decimalPlaces == 0) || 
						(quantity.doubleValue()>999.9 && decimalPlaces == 1) ||
						(quantity.doubleValue()>99.99 && decimalPlaces == 2) ||
						(quantity.doubleValue()>9.999 && decimalPlaces == 3) ) {
				throw new Exception("Kolicina se ne uklapa ni u jedan sablon ponudjen od proizvodjaca fiskalnog uredjaja, artikal na poziciji "+(i+1)+".\n Sabloni: #####, ###.#, ##.##, #.###");
			}
			// Only these tax group letters are accepted; lowercase 'd' is accepted alongside 'D'.
			if (bill.getArticles().get(i).getTaxRate() != 'A' &&
					bill.getArticles().get(i).getTaxRate() != 'D' &&
					bill.getArticles().get(i).getTaxRate() != 'd' &&
					bill.getArticles().get(i).getTaxRate() != 'E' &&
					bill.getArticles().get(i).getTaxRate() != 'G' &&
					bill.getArticles().get(i).getTaxRate() != 'I' &&
					bill.getArticles().get(i).getTaxRate() != 'J' &&
					bill.getArticles().get(i).getTaxRate() != 'K' &&
					bill.getArticles().get(i).getTaxRate() != 'Z' ) {
				throw new Exception("Poreska grupa nije prepoznata, artikal na poziciji " + (i+1));
			}
		}
	}
	
	/**
	 * Computes the bill total the way the printer sums it and rejects payment mixes the device
	 * would refuse. Example with a total of 10.00: cash 20 alone passes, leaving change; card 4
	 * with cash 6 passes; card 5 with cash 10 fails, because cash alone already covers the total
	 * while card is non-zero.
	 */
	private void sumCheck(BillInterface bill) throws Exception{
		BigDecimal sum = BigDecimal.ZERO;
		for(int i = 0; i<bill.getArticles().size(); i++) {
			BigDecimal price = bill.getArticles().get(i).getPrice();
			// Each price is rounded to 2 places and each quantity to 3 before multiplying. For
			// example, price 1.005 becomes 1.01, and quantity 2 times 1.01 gives 2.02000. Each
			// line is then rounded to 2 places, as the printer sums it.
			price = price.setScale(2, BigDecimal.ROUND_HALF_UP);
			BigDecimal quantity = bill.getArticles().get(i).getQuantity();
			quantity = quantity.setScale(3, BigDecimal.ROUND_HALF_UP);
			sum = sum.add(quantity.multiply(price).setScale(2, BigDecimal.ROUND_HALF_UP)); 
			}
		sum = sum.setScale(2,BigDecimal.ROUND_HALF_UP);
		// compareTo returns 1 when the total exceeds the sum of the three payments, that is, on
		// underpayment.
		if (sum.compareTo(bill.getPaidAmountCard().add(bill.getPaidAmountCash()).add(bill.getPaidAmountCheck())) == 1) {
			throw new Exception("Uplaceni iznos je manji od iznosa na racunu");
		}
		// Card cannot be overpaid, so any change has to come from cash or check.
		if (bill.getPaidAmountCard().doubleValue() > sum.doubleValue()) {
			throw new Exception("Uplaceni iznos sa kartice je veci od iznosa racuna, ovaj printer nece dozvoliti upatu veceg iznosa karticom!");
		}
		if (bill.getPaidAmountCard().doubleValue() == sum.doubleValue()) {
			if (bill.getPaidAmountCash().doubleValue() != 0 || bill.getPaidAmountCheck().doubleValue() != 0) {		
				throw new Exception(String.format("Uplaceni iznos sa kartice pokriva ceo racun, dok je zbir iznosa za kes: %.2f i cek: %.2f visak.",bill.getPaidAmountCash().doubleValue(),bill.getPaidAmountCheck().doubleValue()));
			}
 		}
		if (bill.getPaidAmountCash().doubleValue() >= sum.doubleValue()) {
			if (bill.getPaidAmountCard().doubleValue() != 0 || bill.getPaidAmountCheck().doubleValue() != 0) {		
				throw new Exception(String.format("Uplaceni iznos kesa pokriva ceo racun, dok je zbir iznosa za karticu: %.2f i cek: %.2f visak.",bill.getPaidAmountCard().doubleValue(),bill.getPaidAmountCheck().doubleValue()));
			}
 		}
		if (bill.getPaidAmountCheck().doubleValue() >= sum.doubleValue()) {
			if (bill.getPaidAmountCard().doubleValue() != 0 || bill.getPaidAmountCash().doubleValue() != 0) {		
				throw new Exception(String.format("Uplaceni iznos ceka pokriva ceo racun, dok je zbir iznosa za karticu: %.2f i kes: %.2f visak.",bill.getPaidAmountCard().doubleValue(),bill.getPaidAmountCash().doubleValue()));
			}
 		}
		// Each pair of payment types that already covers the total forbids a non-zero third type.
		if (bill.getPaidAmountCheck().add(bill.getPaidAmountCard()).doubleValue() >= sum.doubleValue()) {
			if (bill.getPaidAmountCash().doubleValue() != 0) {		
				throw new Exception(String.format("Zbir uplacenih iznosa za cek i karticu pokriva ceo racun, dok je iznos kesa: %.2f visak.",bill.getPaidAmountCash().doubleValue()));
			}
		} 
		if (bill.getPaidAmountCheck().add(bill.getPaidAmountCash()).doubleValue() >= sum.doubleValue()) {
			if (bill.getPaidAmountCard().doubleValue() != 0) { 
				throw new Exception(String.format("Zbir uplacenih iznosa za cek i kes pokriva ceo racun, dok je iznos kartice: %.2f visak.",bill.getPaidAmountCard().doubleValue()));
			}
		}
		if (bill.getPaidAmountCard().add(bill.getPaidAmountCash()).doubleValue() >= sum.doubleValue()) {
			if (bill.getPaidAmountCheck().doubleValue() != 0) {		
				throw new Exception(String.format("Zbir uplacenih iznosa za karticu i kes pokriva ceo racun, dok je iznos ceka: %.2f visak.",bill.getPaidAmountCheck().doubleValue()));
			}
		}
	}
	/**
	 * Makes sure each article exists on the device under a known PLU. A code found in the database
	 * supplies the PLU. An article still without a PLU gets the device's first unused number,
	 * which is stored in the database with its code and name and defined on the device. The device
	 * record is then read: "N" means the article is defined now, and "P" leads to
	 * ArticleChangePrice with the bill's price.
	 */
	private void checkForArticles(BillInterface bill) throws Exception{
		for(int i = 0; i < bill.getArticles().size(); i++) {
			if (bill.getArticles().get(i).getSifra() != null) {
			String plu = getPlu(bill.getArticles().get(i).getSifra());
			if (plu != null) {
				bill.getArticles().get(i).setPLU(Integer.parseInt(plu));
			}
			}
			if (bill.getArticles().get(i).getPLU() == null) {
				Vector<String> temp = ArticleGetFirstUnusedNumber();
				int newNumber = Integer.parseInt(temp.get(0));
				bill.getArticles().get(i).setPLU(newNumber);
				setPlu(bill.getArticles().get(i).getSifra(),String.valueOf(newNumber),bill.getArticles().get(i).getName());
				ArticleDefine(newNumber, bill.getArticles().get(i).getTaxRate(), bill.getArticles().get(i).getPrice(), bill.getArticles().get(i).getName(), bill.getArticles().get(i).getUnit());
			} 
			Vector<String> temp = ArticleNumber(bill.getArticles().get(i).getPLU());
			if (temp == null) {
				throw new Exception("Greska, primljena poruka oznacena kao null!");
			}
			String temps[] =  temp.get(0).split(",");
			if (temps[0].equals("N")) {
				ArticleDefine(bill.getArticles().get(i).getPLU(), bill.getArticles().get(i).getTaxRate(), bill.getArticles().get(i).getPrice(), bill.getArticles().get(i).getName(), bill.getArticles().get(i).getUnit());
				
			} else if (temps[0].equals("P")) {
				BigDecimal price = new BigDecimal(temps[3]);
			
				if (price != bill.getArticles().get(i).getPrice()) {
					ArticleChangePrice(bill.getArticles().get(i).getPLU(), bill.getArticles().get(i).getPrice());
				}
		
			}
			
		}
	}


	/**
	 * Builds a non-fiscal text receipt and prints it through PrintText. The lines are: a blank
	 * line, the optional name, a blank line, then for each article its name and a line with two
	 * right-aligned 15-character columns ("qty x price" and the line total), then the total
	 * right-aligned in 30 characters. The total is the plain sum of quantity times price, without
	 * rounding.
	 */
	public Vector<String>  PrintPreBill(BillInterface bill, String name, String additionalInfo) throws Exception {
		if ( bill == null) {
			throw new Exception("Racun je null");
		}
		if (bill.getArticles().size() == 0) {
			throw new Exception("Nema artikala na racunu");
		}
		BigDecimal total=new BigDecimal(0);
		Vector<String> temp = new Vector<String>();
		temp.add(" ");

		if (name != null) {
			temp.add(name);
		}
		temp.add(" ");
		for (int i = 0; i < bill.getArticles().size(); i++) {
			temp.add(bill.getArticles().get(i).getName());
			temp.add(String.format("%15s%15s", " "+String.valueOf(bill.getArticles().get(i).getQuantity()) +"x "+String.valueOf(bill.getArticles().get(i).getPrice()),String.valueOf(bill.getArticles().get(i).getQuantity().multiply(bill.getArticles().get(i).getPrice()))));
			total = total.add(bill.getArticles().get(i).getQuantity().multiply(bill.getArticles().get(i).getPrice()));
		}
		temp.add(String.format("%30s","Total:"+(String.valueOf(total))));
		temp.add(" ");
		if (additionalInfo != null) {
			 // The \G lookbehind splits into consecutive 30-character pieces; a 65-character text
			 // gives pieces of 30, 30 and 5, and a shorter text stays whole.
			 String temps[] = additionalInfo.split("(?<=\\G.{30})");
			 for (int i = 0; i < temps.length; i ++) {
				 temp.add(temps[i]);
			 }
		}
		return  PrintText(temp);
		
	}
	/**
	 * These helpers go straight to databaseEngine, which exists only after runDriver.
	 */
	private void setPlu (String sifra, String plu, String naziv) throws FiscalBaseException {
		databaseEngine.setPlu(sifra,plu,naziv);
	}
	private String getSifra(String plu) throws FiscalBaseException {
		return databaseEngine.getSifra(plu);
	}
	private String getPlu(String sifra) throws FiscalBaseException {
		return databaseEngine.getPlu(sifra);
	}
	private void dropDatabase() throws FiscalBaseException {
		databaseEngine.dropDatabase();
	}
	/**
	 * Splits the first diagnose line on commas. Field 0 is split further on spaces into firmware
	 * version, date and time, and fields 1 to 5 follow in a fixed order. Returns null when the
	 * diagnose command fails.
	 */
	public String getDeviceInfo() {
		Vector<String> info;
		try {
			info = InfoDiagnose();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String infos[]=info.get(0).split(",");
		String temps[]=infos[0].split(" ");
		return "Verzija firmware-a:"+temps[0]+" \nDatum Firmware-a:"+temps[1]+" \nVreme Firmware-a:"+temps[2]+
		" \nKontrolni iznos eprom-a:"+
		infos[1]+" \nSwitches: "+infos[2]+" \nZemlja:"+infos[3]+
		" \nIBFM:"+infos[4]+" \nFabricki broj fiskalnog stampaca:"+infos[5];
	}
		
		
	/**
	 * Returns the first space-separated token of diagnose field 0, or null when the diagnose
	 * command fails.
	 */
	public String getFirmwareVer() {
		Vector<String> info;
		try {
			info = InfoDiagnose();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String infos[]=info.get(0).split(",");
		String temps[]=infos[0].split(" ");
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
	 * Returns diagnose field 5, the same field getDeviceInfo labels as the factory number, or null
	 * when the diagnose command fails.
	 */
	public String getFabricatingNr() {
		Vector<String> info;
		try {
			info = InfoDiagnose();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String infos[]=info.get(0).split(",");		
		return infos[5];
	}
	/**
	 * Returns the infos of whichever command ran last, through any method.
	 */
	public Vector<String> getInfos() {
		return infos;
	}
}
