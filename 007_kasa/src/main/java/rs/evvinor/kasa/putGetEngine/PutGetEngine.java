/*
 * Runs one synchronous request/response exchange with the cash register through folders. putGet
 * clears both folders and writes the request through DataPutter. It then polls the response folder
 * through DataGetter until a status file appears or a timer marks the wait as over, and clears
 * both folders again. The instance keeps the running sequence number and the timer state that the
 * poll loop reads.
 */
package rs.evvinor.kasa.putGetEngine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rs.evvinor.core.PzApplication;

public class PutGetEngine
{
private static final String	   SUBFOLDER = "metalink";
/**
 * The timer adds RETRY_TIME (1700 ms) to timeCounter on each tick and sets timeOver once the count
 * reaches 17000.
 */
private static final Integer	WAIT_FOR_RESPONSE = 17000;
private static final Integer	RETRY_TIME = PutGetEngine.WAIT_FOR_RESPONSE / 10;
private String				   workingFolder;
private String				   inFolder;
private String				   outFolder;
private DataPutter			   dataPutter;
private Integer				   sequence;
private Timer				   timer;
private TimerTask			   t;
private boolean				   timeOver = false;
private Integer				   timeCounter = 0;

public PutGetEngine(HashMap< String, String > params)
{
	this.workingFolder = PzApplication.getApplication().getDataFolder().getPath();
	
	// PARAM1 is the folder polled for responses, and PARAM2 is where request files are copied.
	this.outFolder = params.get("PARAM1");
	this.inFolder = params.get("PARAM2");
	
	this.dataPutter = new DataPutter();
	this.sequence = 1;
}

public void put(String data, String type) throws IOException
{
	this.dataPutter.put(this.workingFolder, PutGetEngine.SUBFOLDER,
	    this.inFolder, this.sequence, data, type);
}

public HashMap< String, String > get()
{
	DataGetter.dataGet(this.outFolder, this.sequence);
	
	return null;
}

private TimerTask getTimerTask()
{
	TimerTask t = new TimerTask()
	{
		@Override
		public void run()
		{
			// The task runs at 0, 1700, 3400 ms and so on. After the tenth run, at 15300 ms, the
			// counter reaches 17000 and timeOver turns true.
			PutGetEngine.this.timeCounter =
			    PutGetEngine.this.timeCounter + PutGetEngine.RETRY_TIME;
			
			if (PutGetEngine.this.timeCounter >= PutGetEngine.WAIT_FOR_RESPONSE)
				PutGetEngine.this.timeOver = true;
		}
	};
	
	return t;
}

public synchronized HashMap< String, String > putGet(String data, String type)
    throws Exception
{
	// Resetting these flags keeps the previous call's timeout from ending this wait immediately.
	// Because putGet is synchronized, only one exchange uses them at a time.
	this.timeOver = false;
	this.timeCounter = 0;
	// pre slanja brisemo sve poruke koje se nalaze u izlaznom folderu
	if(!(FileTool.deleteAllFilesFromDirectory(this.outFolder,
	    DataGetter.getFileextensions())))
		throw new Exception("Fajlovi iz izlaznog foldera Metalinka ne mogu biti obrisani.");
	
	// brisemo i poruke iz ulaznog foldera programa posrednika
	if(!(FileTool.deleteAllFilesFromDirectory(this.inFolder,
	    DataGetter.getFileextensions())))
	throw new Exception("Fajlovi iz ulaznog foldera programa posrednika ne mogu biti obrisani.");
	
	// An I/O failure is rethrown with a message that starts with "H|".
	try
	{
		this.put(data, type);
	}
	catch (IOException e)
	{
		throw new Exception(
		    "H|Nije moguce snimiti fajl u metalink ulazni direktorijum, da li ste dobro podesili?");
	}
	
	HashMap< String, String > data_o_uspehu;
	
	this.timer = new Timer();
	
	this.t = this.getTimerTask();
	
	// A fresh Timer is made for each call, and it is cancelled after the loop.
	this.timer.schedule(this.t, 0, PutGetEngine.RETRY_TIME);
	
	// cekamo odgovor dok ne stigne ili dok ne istekne vreme
	while (true)
	{
		
		data_o_uspehu =
		    DataGetter.dataGet(this.outFolder, this.sequence);
		// The sequence grows with each poll as well as with each request. The next request file
		// therefore gets a number beyond the last tag number used.
		this.sequence = this.sequence + 1;
		
		// The loop ends on the first non-empty poll. On timeout it returns the last, empty map
		// instead of throwing.
		if (data_o_uspehu.size() > 0)
			break;
		
		if (this.timeOver)
			break;
		
		Thread.sleep(PutGetEngine.RETRY_TIME);
	}
	
	this.timer.cancel();
	
	// Both folders are cleared after every exchange, whether or not a response arrived.
	FileTool.deleteAllFilesFromDirectory(this.inFolder,
	    DataGetter.getFileextensions());
	
	FileTool.deleteAllFilesFromDirectory(this.outFolder,
	    DataGetter.getFileextensions());
	
	return data_o_uspehu;
	
}
}
