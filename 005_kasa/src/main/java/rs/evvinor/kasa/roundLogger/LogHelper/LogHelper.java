/*
 * Declares the base type for helpers that turn a raw byte buffer into a help string, which each
 * subclass produces in getHelp.
 */
package rs.evvinor.kasa.roundLogger.LogHelper;

public abstract class LogHelper
{
    public abstract String getHelp(byte buffer[]);
}
