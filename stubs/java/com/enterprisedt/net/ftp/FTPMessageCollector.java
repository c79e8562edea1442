/*
 * Stand-in for the FTP client library's message collector: once given to
 * FTPClient.setMessageListener, it records every command the client sends and every reply the
 * server gives (passwords masked). toString returns the collected log.
 */
package com.enterprisedt.net.ftp;

public class FTPMessageCollector
{
    private final StringBuilder log = new StringBuilder();

    public FTPMessageCollector() { }

    synchronized void logCommand(String command)
    {
        log.append("---> ").append(command.trim()).append('\n');
    }

    synchronized void logReply(String reply)
    {
        log.append(reply.trim()).append('\n');
    }

    public synchronized String toString()
    {
        return log.toString();
    }
}
