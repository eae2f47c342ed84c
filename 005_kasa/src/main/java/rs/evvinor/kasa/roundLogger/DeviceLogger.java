package rs.evvinor.kasa.roundLogger;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Vector;

import rs.evvinor.kasa.roundLogger.LogHelper.LogHelper;
import rs.evvinor.kasa.roundLogger.buffer.TransactBuffer;
import rs.evvinor.kasa.roundLogger.buffer.TransactBufferEntity;
import rs.evvinor.kasa.roundLogger.resources.TxtLogger;

/*
 * DeviceLogger is used to log data for each transaction
 * */

public class DeviceLogger {
	//###################
	//flags [start]
	public static final boolean TRANSACT_lOG=true;
	public static final byte LOG_LIMIT_TRANSACTIONS=100;
	
	/**
	 * Bit flags that can be combined with OR; 0x11 writes to both file and standard output.
	 */
	public static final byte TO_FILE = 0x1;
	public static final byte TO_IOSTREAM=0x10;
	
	public static final String resourceName = "log.txt";
	//flags [end]
	//###################
	
	TxtLogger txtLogger;
	TransactBuffer buffer;
	
	Integer transactionId;
	private SimpleDateFormat ft ;
	
	/**
	 * ids of entities whose transactions get logged;
	 * null logs everything
	 * */
	private Vector<String> idsToLog;
	
	/**
	 * even if entity
	 * 			 is not in idsToLog
	 * 			 must not be skipped
	 * 			in this transaction
	 * */
	private boolean transactionShouldBeLogged=false;
	/*
	 * if no text is given with the data, logHelper turns the data into text
	 * it has getHelp method. (byte[]) input -> String output
	 * */
	LogHelper deviceLogHelper;
	
	String resourcePath;
	Byte resourceType;
	
	/**
	 * DeviceLogger constructor.
	 * Defaults to logging everything
	 * @param resourcePath path of the log resource
	 * @param resourceType - bit flags
	 * 						TO_FILE - logs to specified directory
	 * 						TO_IOSTREAM - log to std out
	 * */
	public DeviceLogger(String resourcePath,Byte resourceType){
		setResource(resourcePath, resourceType);
		this.buffer = new TransactBuffer();
		this.transactionId = 0;
		// hh with a is the 12-hour clock plus AM/PM marker, e.g. "[05.03.24@02:07:09PM]".
		this.ft = new SimpleDateFormat("[dd.MM.yy@hh:mm:ssa]");
		this.idsToLog =null;
	}
	
	/**
	 * DeviceLogger constructor.
	 * Defaults
	 * only logs for ids in idsToLog
	 * and the entire transaction is logged only if
	 * a single entity is present in idsToLog
	 * **/
	public DeviceLogger(Vector<String> idsToLog,String resourcePath,Byte resourceType){
		setResource(resourcePath, resourceType);
		this.buffer = new TransactBuffer();
		this.transactionId = 0;
		this.ft = new SimpleDateFormat("[dd.MM.yy@hh:mm:ssa]");
		this.idsToLog = idsToLog;
	}
	/**
	 * DeviceLogger constructor.
	 * Defaults
	 * only logs for ids in idsToLog
	 * and the entire transaction is logged only if
	 * a single entity is present in idsToLog
	 * 
	 * The output has to be set up with setResource
	 * **/
	public DeviceLogger(Vector<String> idsToLog){
		this.buffer = new TransactBuffer();
		this.transactionId = 0;
		this.ft = new SimpleDateFormat("[dd.MM.yy@hh:mm:ssa]");
		this.idsToLog = idsToLog;
	}
	
	public void setLogHelper(LogHelper logHelper){
		this.deviceLogHelper = logHelper;
	}
	
	/**
	 * Entry point when something wants to log some data
	 * Works by DeviceLogger configuration, ids required/ignored
	 * if text is null, it is made from data by the log helper
	 * @param entityID - id of object/thread/class logging data
	 * @param dataType - class,simple text,class function,...
	 * @param data - data in byte representation
	 * @param text - data in text form
	 */
	public void logData(String entityID,String dataType,byte[] data,String text){
		
		// The helper fills in text only when the caller gave none; without a helper the text stays
		// null.
		if(text==null && deviceLogHelper!=null ){
			text = deviceLogHelper.getHelp(data);
		}
		buffer.addData(entityID, dataType, data, text);
		
		// One listed id anywhere in the transaction marks the whole transaction for logging,
		// including entries logged before it.
		if(idsToLog!=null){
			if(idsToLog.contains(entityID)){
				transactionShouldBeLogged=true;
			}
		}
	}
	/**
	 * Entry point when transaction is considered done
	 * Starts a new transaction in the buffer
	 * increases the transaction number
	 * Clears the flag from previous transaction
	 */
	public void newTransaction(){
		buffer.newTransaction();
		this.transactionId++;
		this.transactionShouldBeLogged=false;
	}
	
	/**
	 * Used to ask DeviceLogger print what it captured
	 * during the transaction
	 * 
	 */
	public void putTransaction(){
		Iterator<TransactBufferEntity> iterator = buffer.getData().iterator();
		//iterate through buffer
		
		TransactBufferEntity entity;
		//A buffer entity
		
		while(iterator.hasNext()){
			entity = iterator.next();
			//skip entities that shouldn't be logged
			if(!shouldBeLogged(entity.getEntityId()))
				continue;
			// Bit tests are independent, so both outputs run when both flags are set.
			if((resourceType & TO_IOSTREAM)==TO_IOSTREAM){
				toIoStream(entity);
			}
			if(((resourceType & TO_FILE)==TO_FILE) && (txtLogger!=null)){
				txtLogger.toTxt(transactionId,entity);
			}
		}
	}
	
	
	
	
	/**
	 * transactionId, timestamp,id of print entity,data in its original form,
	 * data in text form, type of data, text associated with transaction 
	 * @param entity
	 */
	private void toIoStream(TransactBufferEntity entity){
		System.out.println(
				"trId: "+this.transactionId+":"+
				ft.format(entity.getDateTime())+":"+
				entity.getEntityId()+":"+
				entity.getData()+":"+
				entity.getDataText()+":"+
				entity.getDataType()+":"+
				entity.getText()
				);
	}
	
	private void toFile(TransactBufferEntity entity){
		
	}
	
	
	
	/**
	 * @return false if ids to log are set and this transaction isn't marked to be logged
	 */
	private boolean shouldBeLogged(String id){
		
		if(idsToLog==null){
			return true;
		}
		if(transactionShouldBeLogged)
			return true;
		
		return false;
	}
	
	/**
	 * Creates a new TxtLogger only when TO_FILE is set; without that flag an earlier TxtLogger is
	 * kept but not written to.
	 */
	public void setResource(String resourcePath, Byte resourceType){
		this.resourcePath = resourcePath;
		this.resourceType = resourceType;
		
		if((resourceType & DeviceLogger.TO_FILE)==DeviceLogger.TO_FILE){
			this.txtLogger = new TxtLogger(resourcePath,resourceName);
		}
	}
	
	
}
