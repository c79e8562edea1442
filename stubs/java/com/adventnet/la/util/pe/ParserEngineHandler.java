/*
 * Stand-in for the vendor log-parser engine's handler interface. The engine creates the handler
 * classes named in the rules file by reflection (public no-argument constructor) and calls them in
 * the rules' order on the table a line was parsed into.
 */
package com.adventnet.la.util.pe;

import java.util.Hashtable;

public interface ParserEngineHandler
{
    /**
     * Works on the parsed fields of one line.
     *
     * @param context the engine context that holds the formats
     * @param host the host the line came from
     * @param record the field name -> value table, shared by every handler of the chain
     * @return the table for the next handler (normally the same one), or null to stop the chain
     */
    Hashtable recordParsed(ParserEngineContext context, String host, Hashtable record);

    /**
     * Drops any state the handler keeps for the host. The engine calls it when the host's learned
     * format changes away from a format this handler belongs to.
     */
    void flushMemory(String host);
}
