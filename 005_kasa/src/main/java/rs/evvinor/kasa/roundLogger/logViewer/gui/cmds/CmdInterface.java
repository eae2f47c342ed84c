/*
 * Declares the contract for command decoders: a command id, plus a text description of a packet's
 * hex data for a given origin.
 */
package rs.evvinor.kasa.roundLogger.logViewer.gui.cmds;

public interface CmdInterface 
{
    String getCmdId();

    String getMsgs(String data, String origin);
}
