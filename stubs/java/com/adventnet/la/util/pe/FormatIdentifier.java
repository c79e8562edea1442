/*
 * Stand-in for the vendor log-parser engine's format identifier: finds the log format a line is in
 * and remembers it per host, so that a host's next line tries that format first.
 */
package com.adventnet.la.util.pe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FormatIdentifier
{
    private static final Logger LOGGER = Logger.getLogger(FormatIdentifier.class.getName());

    /** Returned when no format fits the line. */
    private static final int NO_FORMAT = -2;

    private final ParserEngineContext context;

    /** host -> index of the format last learned for it */
    private final Map<String, Integer> learned = new ConcurrentHashMap<String, Integer>();

    public FormatIdentifier(ParserEngineContext context)
    {
        this.context = context;
    }

    /**
     * Tries the host's learned format first, then every format in file order; the first whose
     * pattern matches the whole line is learned for the host.
     *
     * @return the format index, or -2 when no format fits the line
     */
    public int getFormatIndex(String line, String host)
    {
        Integer last = learned.get(key(host));
        if (last != null && context.getLogFormat(last).matches(line)) {
            return last;
        }
        return learn(line, host, last == null ? -1 : last);
    }

    /**
     * Called when a line could not be parsed with the format given for it: identifies the line's
     * format afresh, trying every format in file order, and learns it for the host. When none fits,
     * the host's learned format is forgotten.
     *
     * @return the format index, or -2 when no format fits the line
     */
    public int relearnLogFormat(String line, String host)
    {
        return learn(line, host, -1);
    }

    private int learn(String line, String host, int skip)
    {
        String hostKey = key(host);
        int found = NO_FORMAT;
        int count = context.getFormatCount();
        for (int i = 0; i < count && line != null; i++) {
            if (i != skip && context.getLogFormat(i).matches(line)) {
                found = i;
                break;
            }
        }
        Integer previous;
        if (found == NO_FORMAT) {
            previous = learned.remove(hostKey);
        } else {
            previous = learned.put(hostKey, found);
            if (previous == null || previous != found) {
                LogFormat format = context.getLogFormat(found);
                LOGGER.log(Level.FINE, "Learned log format {0} ({1}) for host {2}",
                        new Object[]{format.getID(), format.getName(), host});
            }
        }
        if (previous != null && previous != found) {
            flushHandlers(previous, host);
        }
        return found;
    }

    /** Lets the handlers of the host's former format drop what they keep for the host. */
    private void flushHandlers(int formatIndex, String host)
    {
        for (ParserEngineHandler handler : context.getLogFormat(formatIndex).getHandlers()) {
            try {
                handler.flushMemory(host);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Handler " + handler.getClass().getName()
                        + " failed to flush its state for host " + host, e);
            }
        }
    }

    private static String key(String host)
    {
        return host == null ? "" : host;
    }
}
