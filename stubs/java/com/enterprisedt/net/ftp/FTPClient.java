/*
 * Stand-in for the FTP client library's client, over Apache commons-net: the constructor connects
 * to the server's control port (the host may carry ":port", else 21); then login, connect mode
 * and transfer type, chdir/pwd, directory listing with details, download to a local file, SYST
 * and quit. Failed replies raise an IOException carrying the server's reply.
 */
package com.enterprisedt.net.ftp;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FTPClient
{
    private static final int DEFAULT_PORT = 21;
    private static final int TIMEOUT_MILLIS = 60000;

    private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
    private final String host;
    private final int port;
    private volatile FTPMessageCollector messageListener;

    /** Connects to remoteHost ("host", "host:port" or "[ipv6]:port"). */
    public FTPClient(String remoteHost) throws IOException
    {
        String h = remoteHost.trim();
        int p = DEFAULT_PORT;
        if (h.startsWith("[")) {
            int end = h.indexOf(']');
            if (end < 0) {
                throw new IOException("Bad FTP host: " + remoteHost);
            }
            if (h.length() > end + 1 && h.charAt(end + 1) == ':') {
                p = parsePort(h.substring(end + 2), remoteHost);
            }
            h = h.substring(1, end);
        } else if (h.indexOf(':') >= 0 && h.indexOf(':') == h.lastIndexOf(':')) {
            p = parsePort(h.substring(h.indexOf(':') + 1), remoteHost);
            h = h.substring(0, h.indexOf(':'));
        }
        this.host = h;
        this.port = p;

        client.addProtocolCommandListener(new ProtocolCommandListener() {
            public void protocolCommandSent(ProtocolCommandEvent event)
            {
                FTPMessageCollector listener = messageListener;
                if (listener != null) {
                    String command = event.getCommand();
                    if ("PASS".equalsIgnoreCase(command)) {
                        listener.logCommand("PASS ********");
                    } else {
                        listener.logCommand(event.getMessage());
                    }
                }
            }

            public void protocolReplyReceived(ProtocolCommandEvent event)
            {
                FTPMessageCollector listener = messageListener;
                if (listener != null) {
                    listener.logReply(event.getMessage());
                }
            }
        });
        client.setConnectTimeout(TIMEOUT_MILLIS);
        client.setDefaultTimeout(TIMEOUT_MILLIS);
        client.setDataTimeout(Duration.ofMillis(TIMEOUT_MILLIS));
        client.connect(host, port);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            String reply = client.getReplyString();
            disconnectQuietly();
            throw new IOException("FTP server " + host + ":" + port + " refused the connection: " + reply);
        }
    }

    private static int parsePort(String text, String remoteHost) throws IOException
    {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new IOException("Bad FTP port in " + remoteHost);
        }
    }

    private IOException failure(String what)
    {
        return new IOException(what + " failed: " + client.getReplyString().trim());
    }

    /** From now on, every command and reply is recorded in listener. */
    public void setMessageListener(FTPMessageCollector listener)
    {
        this.messageListener = listener;
    }

    public void login(String user, String password) throws IOException
    {
        if (!client.login(user, password == null ? "" : password)) {
            throw failure("Login as " + user);
        }
    }

    public void setConnectMode(FTPConnectMode mode)
    {
        if (mode == FTPConnectMode.ACTIVE) {
            client.enterLocalActiveMode();
        } else {
            client.enterLocalPassiveMode();
        }
    }

    public void setType(FTPTransferType type) throws IOException
    {
        int fileType = type == FTPTransferType.BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE;
        if (!client.setFileType(fileType)) {
            throw failure("TYPE " + type);
        }
    }

    public void chdir(String dir) throws IOException
    {
        if (!client.changeWorkingDirectory(dir)) {
            throw failure("CWD " + dir);
        }
    }

    public String pwd() throws IOException
    {
        String dir = client.printWorkingDirectory();
        if (dir == null) {
            throw failure("PWD");
        }
        return dir;
    }

    /** The server's SYST answer, such as "UNIX Type: L8". */
    public String system() throws IOException
    {
        return client.getSystemType();
    }

    /**
     * Lists the directory dirname (null: the current directory) with details; "." and ".." are
     * left out. Uses MLSD (exact sizes and UTC times to the second) when the server offers it,
     * else the LIST output as the server formats it.
     */
    public FTPFile[] dirDetails(String dirname) throws IOException
    {
        org.apache.commons.net.ftp.FTPFile[] entries;
        if (client.hasFeature("MLSD")) {
            entries = client.mlistDir(dirname);
        } else {
            entries = client.listFiles(dirname);
        }
        if (entries == null || !FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw failure("Listing " + (dirname == null ? "current directory" : dirname));
        }
        List<FTPFile> files = new ArrayList<FTPFile>();
        for (org.apache.commons.net.ftp.FTPFile entry : entries) {
            if (entry == null || entry.getName() == null) {
                continue;
            }
            String name = entry.getName();
            int slash = name.lastIndexOf('/');
            if (slash >= 0 && slash < name.length() - 1) {
                name = name.substring(slash + 1);
            }
            if (name.equals(".") || name.equals("..")) {
                continue;
            }
            Calendar stamp = entry.getTimestamp();
            Date modified = stamp != null ? stamp.getTime() : new Date(0L);
            files.add(new FTPFile(name, Math.max(entry.getSize(), 0L), entry.isDirectory(), modified));
        }
        return files.toArray(new FTPFile[files.size()]);
    }

    /**
     * Downloads remoteFile into the local file localPath, replacing it. On failure the partial
     * local file is removed and an IOException is thrown.
     */
    public void get(String localPath, String remoteFile) throws IOException
    {
        File local = new File(localPath);
        boolean done = false;
        try {
            try (OutputStream out = new FileOutputStream(local)) {
                done = client.retrieveFile(remoteFile, out);
            }
            if (!done) {
                throw failure("RETR " + remoteFile);
            }
        } finally {
            if (!done) {
                local.delete();
            }
        }
    }

    /** Logs out and closes the control connection. */
    public void quit() throws IOException
    {
        try {
            if (client.isConnected()) {
                client.logout();
            }
        } finally {
            disconnectQuietly();
        }
    }

    private void disconnectQuietly()
    {
        try {
            client.disconnect();
        } catch (IOException e) {
            // the connection is being dropped anyway
        }
    }

    public String toString()
    {
        return "FTPClient[" + host + ":" + port + "]";
    }
}
