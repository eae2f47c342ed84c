/*
 * Collects message texts with their code and notify byte pairs, plus separate error and info
 * lists, and passes the texts from a producer to a waiting consumer. A producer appends with
 * SetMessage and then calls DataReady, which releases one permit. ReturnMessageText blocks on the
 * zero-permit semaphore until that happens. ClearData resets all four lists.
 */
package rs.evvinor.kasa.messages;

import java.util.Vector;
import java.util.concurrent.Semaphore;

public class Messages extends Semaphore {
	private Vector<byte[]> messageCodeAndFlags;
	private Vector<String> message;
	private Vector<String> errors;
	private Vector<String> infos;
	private boolean empty = true;
	public  Messages() {
		super(0);
		message= new Vector<String>();	
		messageCodeAndFlags = new Vector<byte[]>();
		errors = new Vector<String>();
		infos = new Vector<String>();
	}
	public void SetMessage(byte code,byte notify,String mess) {
		byte temp[] = new byte[2];
		temp[0]=code;
		temp[1]=notify;
		
		// Marks the batch as not ready again, so a consumer waits for the next DataReady.
		empty = true;
		messageCodeAndFlags.add(temp);
		message.add(mess);
	}
	public int GetSize() {
		return message.size();
	}
	public void SetNotify() {  // Generalised set notification
	}
	public void DataReady() {  // Generalised data ready
		empty = false;
		this.release();
	}
	public Vector<String> ReturnMessageText(){
		// Interrupts are swallowed and the loop retries acquire while empty is still true.
		while (empty)
			try {
				this.acquire();
			} catch (InterruptedException e) {}
		// Reset so that the next call blocks again until another DataReady.
		empty = true;
		// Returns the internal vector itself, not a copy.
		return message;
	}
	public void addInfos(Vector<String> infos) {
		this.infos.addAll(infos);
	}
	public void addInfo(String infos) {
		this.infos.add(infos);
	}
	public void addError(String error) {
		this.errors.add(error);
	}
	public void addErrors(Vector<String> errors) {
		this.errors.addAll(errors);
	}
	public Vector<String> ReturnInfos(){
		return infos;
	}
	public Vector<String> ReturnErrors(){
		return errors;
	}
	public void ClearData() {
		messageCodeAndFlags.clear();
		message.clear();
		errors.clear();
		infos.clear();
		empty = true;
	}
	

}
