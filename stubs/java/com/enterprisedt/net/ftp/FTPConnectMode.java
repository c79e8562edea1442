/*
 * Stand-in for the FTP client library's connect mode: passive (the client opens the data
 * connection) or active (the server connects back to the client).
 */
package com.enterprisedt.net.ftp;

public enum FTPConnectMode
{
    PASV,
    ACTIVE
}
