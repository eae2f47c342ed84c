/*
 * Runs one request and response exchange through files. putGet writes the request with DataPutter,
 * then polls MainOut.dat in outFolder until that file is newer than the copied request or the wait
 * runs out. A Timer thread counts elapsed time in retryTime steps and sets timeOver, which the
 * polling loop checks. extendWaitTime affects only the next exchange, because putGet restores the
 * defaults when it ends.
 */
package rs.evvinor.kasa.putGetEngine;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rs.evvinor.core.PzApplication;

public class PutGetEngine
{
	
	private static final String SUBFOLDER="CT";
	
	private static final Integer WAIT_FOR_RESPONSE=10000;//millisec.
	
	private static final Integer RETRY_TIME=WAIT_FOR_RESPONSE/10;

	private String workingFolder;
	
	private String inFolder;
	
	private String outFolder;
	
	private DataPutter dataPutter;
	
	private Integer sequence;
	
	private Timer timer;
	
	private TimerTask t;
	
	private boolean timeOver=false;
	
	private Integer timeCounter=0;
	
	private Integer waitForResponse=WAIT_FOR_RESPONSE;
	
	private Integer retryTime=RETRY_TIME;
	
	/**
	 * PARAM1 names the folder that responses are read from, and PARAM2 the folder that requests
	 * are copied into.
	 */
	public PutGetEngine(HashMap<String,String> params) 
	{
		this.workingFolder = PzApplication.getApplication().getDataFolder().getPath();
		this.outFolder=params.get("PARAM1");
		this.inFolder=params.get("PARAM2");
	 	this.dataPutter = new DataPutter();
	 	this.sequence =1;
	 	
	
		
	}

	
	
	public void put(String data,String type) throws IOException
	{
			
		  dataPutter.put(workingFolder,SUBFOLDER,inFolder,sequence,data,type);
		           
	}
	public HashMap<String, String> get() 
	{
		
		 DataGetter.dataGet(outFolder,sequence);
		  	return null;
	}
	
	private TimerTask getTimerTask()
	{
	    TimerTask t=new TimerTask()
	    {
	    	

			@Override
			public void run() 
			{
			    
				// The task fires first at schedule time, so with the defaults the count reaches
				// 10000 on the tenth tick, about 9 s after the timer starts.
				timeCounter+=retryTime;
				if(timeCounter>=waitForResponse)timeOver=true;
				
			  }
			   };
		
		return t;
	}
	
	public synchronized HashMap<String, String> putGet(String data,String type) throws Exception
	{
		   timeOver=false;
           timeCounter=0;
           System.out.println(waitForResponse);
           System.out.println(retryTime);
		try 
		{
			put(data,type);
		} 
		  catch (IOException e) 
		{
			throw new Exception("H|Nije moguce snimiti fajl u ulazni direktorijum programa " +
					"posrednika, da li ste dobro podesili?");
			
		}
			// Adds a fixed 2 s before polling starts, so a default timeout ends roughly 11 s after
			// the request is written.
			Thread.sleep(2000);
			timer=new Timer();
			 t=getTimerTask();
			 timer.schedule(t,0,retryTime);
		  	 HashMap<String,String> result=null;
		// MainOut.dat answers this request only once it is written after the request file; until
		// then it holds the previous status, or runDriver's -11011, and the poll counts as empty.
		long sent=new File(FileTool.file(inFolder),dataPutter.getCurrentFileName()).lastModified();
	 		
		while(true)
			 {
			 // A missing MainOut.dat reports lastModified 0, which never exceeds sent, so the poll
			 // stays empty.
			 result=new File(FileTool.file(outFolder),DataPutter.CONTROL_FILE_NAME_1).lastModified()>sent
					 ?DataGetter.dataGet(outFolder,sequence):new HashMap<String,String>();
			 	sequence++;
			 	// dataGet always returns at least one entry, so a timeout is the only way to leave
			 	// the loop with an empty map.
			 	if(result.size()>0)break;
			 	if(timeOver==true)break;
			 	Thread.sleep(retryTime);
			 
			 	}
		
			 	timer.cancel();
		
        resetTimeSettings();
	return result;
	
}
	/**
	 * toMilliseconds should be at least 10, because a retry step of 0 makes Timer.schedule throw
	 * IllegalArgumentException.
	 */
	public void extendWaitTime(Integer toMilliseconds)
	{
		
		
		
		waitForResponse=toMilliseconds;
	    retryTime=waitForResponse/10;
	
	
		}
	private void resetTimeSettings()
	{
	
		 waitForResponse=WAIT_FOR_RESPONSE;
		  retryTime=RETRY_TIME;
	}	
	

}
