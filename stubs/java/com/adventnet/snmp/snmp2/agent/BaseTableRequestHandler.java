/*
 * Stand-in for the vendor agent library's table handler: the subclass answers Get, GetNext and Set
 * for the columns of one table from the rows in tModelComplete, fires a change event per varbind,
 * and saves the rows through its update listener.
 */
package com.adventnet.snmp.snmp2.agent;

import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.utils.agent.AgentTableModel;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseTableRequestHandler extends RequestHandler
{
    private static final Logger OUT = Logger.getLogger(BaseTableRequestHandler.class.getName());

    /** The rows of the table. */
    protected AgentTableModel tModelComplete = new AgentTableModel();

    /** Saves the rows; null when the table is not stored. */
    protected TableUpdateListener listener;

    private boolean writeEachTime = true;

    public void addUpdateListener(TableUpdateListener listener)
    {
        this.listener = listener;
    }

    public TableUpdateListener getUpdateListener()
    {
        return listener;
    }

    /**
     * True (the default): the rows are saved through the listener after every Set request the
     * agent passes to this handler. False: the subclass saves them itself.
     */
    public void setWriteEachTime(boolean writeEachTime)
    {
        this.writeEachTime = writeEachTime;
    }

    public AgentTableModel getTableModel()
    {
        return tModelComplete;
    }

    protected ChangeEvent createChangeEvent(byte requestType, int subId, SnmpVarBind varb, int[] oid)
    {
        return new ChangeEvent(this, requestType, subId, varb, oid);
    }

    /** Records the event in the agent's request trace (logger level FINEST). */
    protected void fireChangeEvent(ChangeEvent event)
    {
        if (OUT.isLoggable(Level.FINEST)) {
            OUT.log(Level.FINEST, "{0}: {1}", new Object[]{getClass().getSimpleName(), event});
        }
    }

    void afterSet()
    {
        if (writeEachTime && listener != null) {
            listener.writeIntoFile();
        }
    }
}
