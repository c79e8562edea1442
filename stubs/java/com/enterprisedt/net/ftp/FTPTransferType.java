/*
 * Stand-in for the FTP client library's transfer type: ASCII (line ends converted) or BINARY
 * (bytes as they are).
 */
package com.enterprisedt.net.ftp;

public enum FTPTransferType
{
    ASCII,
    BINARY
}
