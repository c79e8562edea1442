/*
 * Stand-in for the FTP client library's directory entry, as FTPClient.dirDetails returns it: name,
 * size in bytes, whether it is a directory, and its last modification time.
 */
package com.enterprisedt.net.ftp;

import java.util.Date;

public class FTPFile
{
    private final String name;
    private final long size;
    private final boolean dir;
    private final Date lastModified;

    FTPFile(String name, long size, boolean dir, Date lastModified)
    {
        this.name = name;
        this.size = size;
        this.dir = dir;
        this.lastModified = lastModified;
    }

    public String getName()
    {
        return name;
    }

    public long size()
    {
        return size;
    }

    public boolean isDir()
    {
        return dir;
    }

    /** The modification time the server reports; the epoch when it reports none. */
    public Date lastModified()
    {
        return new Date(lastModified.getTime());
    }

    public String toString()
    {
        return name + (dir ? "/" : "") + " " + size + " " + lastModified;
    }
}
