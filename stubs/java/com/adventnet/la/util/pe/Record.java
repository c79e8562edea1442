/*
 * Stand-in for the vendor log-parser engine's record: one raw log line (a CDR/CMR file line or a
 * syslog datagram) together with the host it came from and the name of the source that received it.
 */
package com.adventnet.la.util.pe;

public class Record
{
    private final String host;
    /** Kept with the line; the engine does not use it. */
    private final String sourceName;
    private final String data;

    /**
     * @param host the host the line came from (the learned format is kept per host)
     * @param sourceName the name of the collector or import that received the line
     * @param data the raw line
     */
    public Record(String host, String sourceName, String data)
    {
        this.host = host;
        this.sourceName = sourceName;
        this.data = data;
    }

    public String getHost()
    {
        return host;
    }

    public String getData()
    {
        return data;
    }
}
