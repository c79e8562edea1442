/*
 * Stand-in for the vendor agent library's scalar-group handler: the subclass answers Get, GetNext
 * and Set for the scalars of one group (instance .0 under base.subid) from the instrument given by
 * addInstrumentHandler.
 */
package com.adventnet.snmp.snmp2.agent;

import com.adventnet.utils.agent.InstrumentHandlerInterface;

public abstract class SimpleRequestHandler extends RequestHandler
{
    /** The instrument the request methods read and write. */
    protected InstrumentHandlerInterface instrumentHandler;

    public void addInstrumentHandler(InstrumentHandlerInterface handler)
    {
        this.instrumentHandler = handler;
    }

    public InstrumentHandlerInterface getInstrumentHandler()
    {
        return instrumentHandler;
    }
}
