/*
 * Stand-in for the vendor framework's logging configuration: sets the java.util.logging level of
 * a named logger, as the log-level screen chooses it. The configured loggers are held here, so a
 * level set once is not lost when the logging system drops an otherwise unused logger.
 */
package com.adventnet.logging;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalLoggingConfiguration
{
    private static final Map<String, Logger> CONFIGURED = new ConcurrentHashMap<String, Logger>();

    private final boolean adjustHandlers;

    /**
     * adjustHandlers true: when a level is set, the handlers on the logger and its ancestors that
     * would still drop records of that level are lowered to it, so the chosen records reach the
     * log.
     */
    public RelationalLoggingConfiguration(boolean adjustHandlers)
    {
        this.adjustHandlers = adjustHandlers;
    }

    /**
     * Sets the level of the logger loggerName. level is a java.util.logging level name (any case,
     * such as "FINE" or "info") or number; anything else throws IllegalArgumentException and
     * changes nothing.
     */
    public void setLevel(String loggerName, String level)
    {
        if (loggerName == null || level == null) {
            throw new IllegalArgumentException("Logger name and level must not be null");
        }
        Level newLevel = Level.parse(level.trim().toUpperCase(Locale.ROOT));
        Logger logger = Logger.getLogger(loggerName);
        CONFIGURED.put(loggerName, logger);
        logger.setLevel(newLevel);
        if (adjustHandlers) {
            for (Logger l = logger; l != null; l = l.getUseParentHandlers() ? l.getParent() : null) {
                for (Handler handler : l.getHandlers()) {
                    Level handlerLevel = handler.getLevel();
                    if (handlerLevel != null && handlerLevel.intValue() > newLevel.intValue()) {
                        handler.setLevel(newLevel);
                    }
                }
            }
        }
    }
}
