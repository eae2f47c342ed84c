/*
 * Holds one log record: an id, a type code, the raw bytes, their hex dump, free text and a
 * timestamp. The constructor and setData fill the same fields, so TransactBuffer can either create
 * an entry or recycle an old one. dataText is recomputed on each write, so it always matches the
 * current bytes.
 */
package rs.evvinor.kasa.roundLogger.buffer;

import java.util.Date;

import rs.evvinor.kasa.util.HexDump;

public class TransactBufferEntity 
{
    String entityId;
    Date dateTime;
    byte data[];
    String dataType;
    String dataText;
    String text;
    
    public TransactBufferEntity(String entityId, String dataType, byte[] data, String text, Date date) 
    {
        this.entityId = entityId;
        // The array is stored as given, with no copy, and getData hands the same array back.
        this.data = data;
        this.dataType = dataType;
        // A null byte array gives an empty dataText instead of being passed to HexDump.
        this.dataText = (data != null) ? HexDump.toString(data) : "";
        this.text = text;
        this.dateTime = date;
    }
    
    public void setData(String entityId, String dataType, byte[] data, String text, Date dateTime) 
    {
        this.entityId = entityId;
        this.data = data;
        this.dataType = dataType;
        this.dataText = (data != null) ? HexDump.toString(data) : "";
        this.dateTime = dateTime;
        this.text = text;
    }

    public String getEntityId() 
    {
        return entityId;
    }
    
    public byte[] getData() 
    {
        return data;
    }
    
    public String getDataType() 
    {
        return dataType;
    }

    public String getText() 
    {
        return this.text;
    }
    
    public String getDataText() 
    {
        return dataText;
    }

    public Date getDateTime() {
        return dateTime;
    }
}
