/*
 * Stand-in for the vendor log-parser engine's log format: one <LogFormat> of the rules file, with
 * its id, its regular expression, the field names of the capturing groups in order, the constant
 * entries copied into every parsed record, and its handler chain.
 */
package com.adventnet.la.util.pe;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFormat
{
    private static final Logger LOGGER = Logger.getLogger(LogFormat.class.getName());

    private final String id;
    private final String name;
    private final Pattern pattern;
    private final List<String> fieldNames;
    private final Map<String, String> constants;
    private final List<ParserEngineHandler> handlers;

    LogFormat(String id, String name, Pattern pattern, List<String> fieldNames,
              Map<String, String> constants, List<ParserEngineHandler> handlers)
    {
        this.id = id;
        this.name = name;
        this.pattern = pattern;
        this.fieldNames = Collections.unmodifiableList(fieldNames);
        this.constants = Collections.unmodifiableMap(constants);
        this.handlers = Collections.unmodifiableList(handlers);
    }

    /**
     * @return the format's id from the rules file, a string holding an integer
     */
    public String getID()
    {
        return id;
    }

    String getName()
    {
        return name;
    }

    /** Field names of capturing groups 1..n, in order. */
    List<String> getFieldNames()
    {
        return fieldNames;
    }

    /** Constant entries (in file order) copied into every record parsed with this format. */
    Map<String, String> getConstants()
    {
        return constants;
    }

    List<ParserEngineHandler> getHandlers()
    {
        return handlers;
    }

    /** True when the whole line matches the format's pattern. */
    boolean matches(String line)
    {
        return match(line) != null;
    }

    /**
     * Matches the whole line against the format's pattern.
     *
     * @return the matcher after a successful match, or null when the line does not match
     */
    Matcher match(String line)
    {
        if (line == null) {
            return null;
        }
        Matcher m = pattern.matcher(line);
        try {
            return m.matches() ? m : null;
        } catch (StackOverflowError e) {
            // java.util.regex recurses on repeated groups; a pathological line must not take the
            // receiving thread down. Such a line fits no format.
            LOGGER.log(Level.WARNING, "Log format {0}: pattern overflowed the stack on a line of {1} characters",
                    new Object[]{id, line.length()});
            return null;
        }
    }
}
