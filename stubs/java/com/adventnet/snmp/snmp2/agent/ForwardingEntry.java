/*
 * Stand-in for the vendor agent library's trap forwarding entry: one SNMPv1/v2c manager that
 * receives the agent's traps (host type 1 IPv4, 2 IPv6, 3 DNS name; version 1 = SNMPv1,
 * 2 = SNMPv2c; the timeout and retries are kept with the entry, traps are not acknowledged).
 */
package com.adventnet.snmp.snmp2.agent;

public class ForwardingEntry
{
    private final Integer hostType;
    private final String host;
    private final Integer port;
    private final Integer version;
    private final String community;
    private final Long timeout;
    private final Long retries;

    public ForwardingEntry(Integer hostType, String host, Integer port, Integer version, String community,
            Long timeout, Long retries)
    {
        this.hostType = hostType;
        this.host = host;
        this.port = port;
        this.version = version;
        this.community = community;
        this.timeout = timeout;
        this.retries = retries;
    }

    public String getV1v2ManagerHost()
    {
        return host;
    }

    public Integer getV1v2ManagerPort()
    {
        return port;
    }

    /** 1 (or 0) = SNMPv1, 2 = SNMPv2c. */
    public Integer getVersion()
    {
        return version;
    }

    public boolean isVersion1()
    {
        return version == null || version.intValue() <= 1;
    }

    /** The community the traps carry ("public" when none is set). */
    public String getCommunity()
    {
        return community == null || community.length() == 0 ? "public" : community;
    }

    public String toString()
    {
        return host + ":" + port + " (host type " + hostType + ") v" + (isVersion1() ? "1" : "2c") + " community "
                + getCommunity() + " timeout " + timeout + " retries " + retries;
    }
}
