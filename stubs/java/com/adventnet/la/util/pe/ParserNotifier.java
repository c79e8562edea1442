/*
 * Stand-in for the vendor log-parser engine's notifier: hands a parsed record to its format's
 * handler chain, in the rules file's order, on the same table.
 */
package com.adventnet.la.util.pe;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParserNotifier
{
    private static final Logger LOGGER = Logger.getLogger(ParserNotifier.class.getName());

    private final ParserEngineContext context;

    public ParserNotifier(ParserEngineContext context)
    {
        this.context = context;
    }

    /**
     * Calls recordParsed on each handler of the format in order. A handler returning null stops the
     * chain (the table is left as that handler left it). A handler returning another table has its
     * content copied into the given one, so the caller always sees the result in its own table. A
     * handler throwing a RuntimeException stops the chain and empties the table (the record is
     * dropped).
     */
    public void notifyHandlers(String host, int formatIndex, Hashtable record)
    {
        LogFormat format = context.getLogFormat(formatIndex);
        for (ParserEngineHandler handler : format.getHandlers()) {
            Hashtable result;
            try {
                result = handler.recordParsed(context, host, record);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Handler " + handler.getClass().getName() + " of log format "
                        + format.getID() + " failed on a record from " + host + "; record dropped: " + record, e);
                record.clear();
                return;
            }
            if (result == null) {
                return;
            }
            if (result != record) {
                record.clear();
                record.putAll(result);
            }
        }
    }
}
