/*
 * Stand-in for the vendor log-parser engine's record parser: splits a line into the named fields
 * of its log format with the format's regular expression and adds the format's constant entries
 * (the "$DIRECTIVE{FIELD}" instructions the handlers carry out).
 */
package com.adventnet.la.util.pe;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class RecordParser
{
    private static final Logger LOGGER = Logger.getLogger(RecordParser.class.getName());

    private final ParserEngineContext context;

    public RecordParser(ParserEngineContext context)
    {
        this.context = context;
    }

    /**
     * Parses the line with the format at the index. Each field gets the text of its capturing
     * group ("" when the group took no part in the match); then the format's constants are put.
     *
     * @param line the raw line
     * @param formatIndex the index of the format, as given by FormatIdentifier
     * @param out receives field name -> String value
     * @param host the host the line came from
     * @return true when the whole line matches the format and the result is not empty
     */
    public boolean parseRecord(String line, int formatIndex, Hashtable out, String host)
    {
        if (line == null || out == null || formatIndex < 0 || formatIndex >= context.getFormatCount()) {
            return false;
        }
        LogFormat format = context.getLogFormat(formatIndex);
        Matcher m = format.match(line);
        if (m == null) {
            LOGGER.log(Level.FINE, "Line from {0} does not match log format {1}",
                    new Object[]{host, format.getID()});
            return false;
        }
        List<String> fields = format.getFieldNames();
        for (int i = 0; i < fields.size(); i++) {
            String value = m.group(i + 1);
            out.put(fields.get(i), value == null ? "" : value);
        }
        for (Map.Entry<String, String> c : format.getConstants().entrySet()) {
            out.put(c.getKey(), c.getValue());
        }
        return !out.isEmpty();
    }
}
