package com.adventnet.voip.server.util;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPMessageCollector;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FTPUtil {

    private  static final Logger LOGGER = Logger.getLogger(FTPUtil.class.getName());


    /**
     * Method to connect to FTP Server with user name and password
     * and set the ftp mode to ASCII.
     */
    public static FTPClient getFTPClient(String hostName, String userName, String password) throws Exception{
        LOGGER.log(Level.FINER,"Connecting to host : {0}",hostName);
        // Any failure while constructing the client or logging in is printed and turned into a
        // null return, so callers must test the result for null rather than catch.
        try
        {
            //Declare a new FTP client object
            FTPClient ftp = new FTPClient(hostName);
            LOGGER.log(Level.FINER,"" +
                    " FTP client {0}",ftp);
            // Set up a listener
            FTPMessageCollector listener = new FTPMessageCollector();
            // The listener is attached before login so that the server's replies to the login
            // commands are also collected.
            ftp.setMessageListener(listener);
            loginFTPClient(userName,password,ftp);
            LOGGER.finer("Setting up passive, ASCII transfers");
            // Passive mode and the ASCII type are set only after a successful login; if login
            // throws, no mode is set and null is returned.
            ftp.setConnectMode(FTPConnectMode.PASV);
            ftp.setType(FTPTransferType.ASCII);
            return ftp;

        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }


    }
    /**
     * Method to connect to FTP Server with user name and password
     * and set the ftp mode to Binary.
     */
    public static FTPClient getFTPClient(String hostName, String userName, String password, boolean binaryFile) throws Exception{
        LOGGER.log(Level.FINER,"Connecting to host : {0}",hostName);
        // Same steps as the three-argument overload; only the transfer type differs, so files pass
        // through without ASCII line-ending conversion.
        try
        {
            //Declare a new FTP client object
            FTPClient ftp = new FTPClient(hostName);
            LOGGER.log(Level.FINER,"" +
                    " FTP client {0}",ftp);
            // Set up a listener
            FTPMessageCollector listener = new FTPMessageCollector();
            ftp.setMessageListener(listener);
            loginFTPClient(userName,password,ftp);
            LOGGER.finer("Setting up passive, Binary transfers");
            ftp.setConnectMode(FTPConnectMode.PASV);
            ftp.setType(FTPTransferType.BINARY);
            return ftp;

        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }


    }

    private static void loginFTPClient(String user,String password, FTPClient ftp) 
            throws Exception {

        LOGGER.log(Level.FINER,"Logging to ftp client : {0}",ftp);
        // Exceptions from login propagate to getFTPClient, which turns them into a null client.
        ftp.login(user, password);
    }

    public static String doFTP(FTPClient ftp, String baseDirectory, String remoteDir, String fileName) throws Exception{

        try {
            LOGGER.log(Level.FINER,"Change the directory : {0}",remoteDir);
            // A null remoteDir keeps the current working directory; otherwise the session stays in
            // remoteDir after this call returns.
            if(remoteDir != null)
                ftp.chdir(remoteDir);

            // The local target is the JVM temp directory, then VoIP/imported_cdrs, an optional
            // baseDirectory level, and a directory named after the file, which is created if
            // absent. The file itself is saved inside that directory under the same name, so base
            // "gw1" and "a.csv" give a folder gw1/a.csv holding the file a.csv.
            StringBuffer tmpBuf = new StringBuffer();
            tmpBuf.append(System.getProperty("java.io.tmpdir"));
            tmpBuf.append(File.separator);
            tmpBuf.append("VoIP");
            tmpBuf.append(File.separator);
            tmpBuf.append("imported_cdrs");
            tmpBuf.append(File.separator);
            if(baseDirectory != null) {
                tmpBuf.append(baseDirectory);
                tmpBuf.append(File.separator);
            }
            tmpBuf.append(fileName);
            tmpBuf.append(File.separator);
            File wd = new File(tmpBuf.toString());
            if(!wd.exists()) {
                LOGGER.log(Level.FINER,"Creating directory : {0}", tmpBuf);
                wd.mkdirs();
            }

            tmpBuf.append(File.separator);
            tmpBuf.append(fileName);
            // The remote path is built as follows. A remoteDir that already ends with fileName is
            // used unchanged. Otherwise the file name is appended, after "/" or "\" (whichever it
            // contains), to the absolute path of remoteDir, which the session has just entered.
            // Example: "cdr/in" entered from "/home/u" and "a.csv" give "/home/u/cdr/in/a.csv". A
            // null remoteDir gives the bare file name.
            String remoteFile = remoteDir != null ? remoteDir : fileName;
            if(remoteDir != null && !remoteDir.endsWith(fileName)) {
                remoteFile = ftp.pwd();
                if(remoteFile.indexOf("/") >= 0){
                    remoteFile += "/";
                }
                else if(remoteFile.indexOf("\\") >= 0 ){
                    remoteFile +="\\";
                }
                remoteFile = remoteFile+fileName;
                LOGGER.log(Level.FINER,"RemoteFile : {0}",remoteFile);
            }

            // Errors in the download and in the steps above are both logged at INFO and reported
            // as null; on success the local path of the saved file is returned.
            try {
                LOGGER.log(Level.FINER,"Getting file : {0}" ,fileName);
                ftp.get(tmpBuf.toString(),remoteFile);
                return tmpBuf.toString();
            }
            catch (Exception e) {
                LOGGER.log(Level.INFO,"Exception while getting file.",e);
                return null;
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception while fetching file.",e);
            return null;
        }
    }

    public static FTPFile[] getList(String dir,FTPClient ftp ) throws Exception{
        LOGGER.log(Level.FINER,"Getting list for  {0}",ftp);
        // After this chdir the session stays in dir, so later relative paths start there.
        if(dir != null)
            ftp.chdir(dir);
        ftp.pwd();

        // Passing null to dirDetails lists the current working directory, which is dir when one
        // was given.
        FTPFile[] list = ftp.dirDetails(null);
        return list;

    }

    public static void logOut(FTPClient ftp) throws Exception {
        // Tolerates null so it can be called with the result of a failed getFTPClient.
        if(ftp == null) return;
        LOGGER.log(Level.FINER,"Quitting ftp client {0}",ftp);
        ftp.quit();

    }

    public static String getSeparator(FTPClient ftp)  throws Exception{
        // The server's SYST reply decides: a reply containing "UNIX" yields "/", and any other
        // reply yields a backslash.
        String OS = ftp.system();
        if(OS.indexOf("UNIX") > -1) {
            return "/";
        }
        else
            return "\\";
    }
    public static String getParentDir(String origDir, FTPClient ftp) throws Exception{
        // Moves up one level to read the parent path, then changes back to origDir, which must be
        // reachable from the parent (an absolute path, for instance) for the session to return
        // where it was.
        ftp.chdir("..");
        String parentDir= ftp.pwd();
        ftp.chdir(origDir);
        return parentDir;
    }
    public static ArrayList findFolders(String home, String serverOS){

        // A null home defaults to "/" when serverOS is exactly "Linux", otherwise to c:\. Entries
        // are tested as home+name, so home must end with a separator.
        if(home == null) {
            if(serverOS.equals("Linux")) home ="/"; 
            else
                home = "c:\\";
        }
        File f = new File(home);
        String[] allFolderList = f.list();  
        ArrayList dirList = new ArrayList();
        ArrayList fileList = new ArrayList();
        if( allFolderList != null){
            int l = allFolderList.length;  
            for( int i=0; i< l; i++ ) {  
                String folder = allFolderList[i];  
                // Names starting with a dot are left out; null is returned when home cannot be
                // listed, for example when it does not exist.
                if( new File( home+folder ).isDirectory() && !folder.startsWith(".")){
                    dirList.add(folder);  
                }
            }
            return dirList;
        }
        else return null;
    }
    public static ArrayList findFiles(String home, String serverOS){
        if(home == null) {
            if(serverOS.equals("Linux")) home ="/"; 
            else
                home = "c:\\";
        }
        File f = new File(home);
        String[] allFilesList = f.list();  
        ArrayList fileList = new ArrayList();
        if( allFilesList != null){
            int l = allFilesList.length;  
            for( int i=0; i< l; i++ ) {  
                String file = allFilesList[i];  
                // Keeps only entries that are not directories and do not start with a dot.
                if( new File( home+file ).isDirectory() || file.startsWith(".")){

                }
                else {
                    fileList.add(file);
                }
            }
            return fileList;
        }
        else return null;
    }

    public static String getFilePath(String hostName, String userName, String fullFilePath, int i){
        String tempPath = "ftp://"+userName+"@"+hostName;
        fullFilePath = fullFilePath.replaceFirst(tempPath,"");
        int index = fullFilePath.lastIndexOf("/");
        String path = fullFilePath.substring(0, index+1);
        String file = fullFilePath.substring(index+1,fullFilePath.length());
        // 0 returns the directory part, 1 the file name
        if(i==0) return path;
        else if(i==1) return file;
        else return null;
    }

}
