/*
 * Keeps a reusable list of log entries for one transaction at a time. addData writes the slot at
 * position: it reuses an existing entity if there is one and appends a new one otherwise.
 * newTransaction only rewinds position, so the next transaction overwrites the earlier slots in
 * place. getData trims the slots the current transaction did not reach and returns the live
 * vector. The expected order is newTransaction, then the addData calls, then getData.
 */
package rs.evvinor.kasa.roundLogger.buffer;

import java.util.Date;
import java.util.Vector;

public class TransactBuffer 
{
    /**
     * Entry type codes passed as dataType; Packet uses the same "D" and "U" letters to tell the
     * two directions apart.
     */
    public static final String DATA_TO_DEVICE = "D";
    public static final String DATA_FROM_DEVICE  = "U";
    public static final String PLAIN_LOG  = "X";
    
    Vector<TransactBufferEntity> data = new Vector<TransactBufferEntity>();
    /**
     * Index of the next slot to fill; it is only reset by newTransaction, never by trimming.
     */
    Integer position = 0;

    public void addData(String entityId, String dataType, byte[] data, String text)
    {
        TransactBufferEntity txEntity;
        
        // Example: the previous transaction left 5 entries and newTransaction was called, so three
        // addData calls overwrite slots 0 to 2 instead of growing the vector.
        if(this.data.size() <= position)
        {
            txEntity = null;
        }
        else
        {
            txEntity = this.data.get(position);
        }
        
        if(txEntity == null)
        {
            this.data.add(new TransactBufferEntity( entityId, dataType, data, text, new Date() ));
        }
        else
        {
            txEntity.setData(entityId, dataType, data, text, new Date() );
        }

        //  incrementiraj brojac
        position++;
    }
    
    public void newTransaction() 
    {
        this.position = 0;
    }
    
    /**
     * Example: 5 stored entries and position 3, so the loop removes index 4 and then index 3,
     * leaving exactly this transaction's entries; it removes from the end so no shifting is
     * needed.
     */
    public Vector<TransactBufferEntity> getData()
    {
        // drop entries left over from a longer previous transaction
        for (int i = this.data.size() - 1; i >= position; i--)
        {
            this.data.remove(i);
        }
        
        return this.data;
    }
}
