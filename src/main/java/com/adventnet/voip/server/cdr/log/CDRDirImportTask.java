/*
 * Imports CDR files found in one local or FTP directory, skipping files whose recorded
 * modification time has not changed. run reads the task Hashtable, opens an FTP client only for
 * remote tasks, calls importFilesOneByOne and logs the client out in finally. importFilesOneByOne
 * loads the Imported_DirLogs rows for the task's IL_ID and builds one cloned parameter table per
 * listed file. It registers new and changed files through ImportLogManager.importDirLog and hands
 * the collected tables and names to ImportLogManager.executeTask. The filesList field holds the
 * names to import and is not cleared between calls on the same instance.
 */
package com.adventnet.voip.server.cdr.log;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.util.FTPUtil;
import com.adventnet.voip.server.util.VQMFile;
import com.adventnet.voip.server.util.VQPerformanceLog;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPFile;

import java.io.File;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Directory Import Task
 * <p/>
 * <P>
 * CDRDirImportTask will fetch the files in the specified directories and
 * <BR>import the files which are new or modified since they were recorded in the Imported_DirLogs table
 */
public class CDRDirImportTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(CDRDirImportTask.class.getName());

    /**
     * Parameters for the whole task; each file gets a clone of this table in importFilesOneByOne.
     */
    private Hashtable taskHash = null;
    /**
     * Names of files to import, filled during importFilesOneByOne and passed to executeTask.
     */
    private ArrayList filesList = new ArrayList();
    private FTPClient ftpClient = null;

    public CDRDirImportTask(Hashtable hash) {
        taskHash = hash;
    }

    /**
     * Any exception during listing, the database comparison or registration is logged with its
     * stack trace and not rethrown.
     */
    public void importFilesOneByOne(Hashtable hash, String remoteFTPURL, FTPClient ftpClient, boolean isRemote) {

        HashMap fileNameVsFile_id = new HashMap();
        HashMap fileVsMarker = new HashMap();
        HashMap fileVsTime = new HashMap();
        String remoteHost = null;
        Long il_id = null;
        //fetch the files in the specified directory
        il_id = (Long) hash.get("IL_ID");
        VQPerformanceLog vqPerf = new VQPerformanceLog();
        try {
            List<VQMFile> cdrDir;
            if (isRemote) {
                remoteHost = (String) hash.get("REMOTE_HOSTNAME");
                String selectedDir = remoteFTPURL;
                int index = -1;
                // The directory is the part of the URL after @host: for user@host/cdr/ the index
                // is 4 and the result is /cdr/. When @host is missing or sits at position 0, the
                // whole URL is used.
                index = remoteFTPURL.indexOf("@" + remoteHost);
                if (index > 0) {
                    selectedDir = remoteFTPURL.substring(index + remoteHost.length() + 1);
                } else {
                    LOGGER.log(Level.FINER, "CDRDirImportTask:remoteFTPURL is selectedDir mentioned...");
                }
                LOGGER.log(Level.FINER, "IL_ID Value: {0}, selectedDir: {1}", new Object[]{il_id, selectedDir});
                FTPFile[] dirList = FTPUtil.getList(selectedDir, ftpClient);
                cdrDir = VQMFile.getVQMFile(dirList);
            } else {
                vqPerf.resetStartTime();
                String filePath = (String) hash.get("LOCAL_FILEPATH");
                File[] file = new File(filePath).listFiles();
                cdrDir = VQMFile.getVQMFile(file);
                vqPerf.printTime(" Time taken for listing the Local CDRs in " + filePath + " in CDRDirImportTask");
            }

            //if no files are in the directory no files will be imported
            //if there are files perform file by file import now
            if (cdrDir != null) {
                List<String> cdrDirFileNameList = VQMFile.getFileNameList(cdrDir);
                if (il_id != null) {
                    vqPerf.resetStartTime();
                    Persistence persistence = VoIPCommonUtil.PERSISTENCE;
                    // Loads the Imported_DirLogs rows selected by column 2 and il_id. Column 3 is
                    // the file name, 11 the record marker, 12 the last recorded modification time
                    // and 1 the file id.
                    Criteria cri = new Criteria(new Column("Imported_DirLogs", 2), il_id, 0);
                    DataObject dobj = persistence.get("Imported_DirLogs", cri);
                    Iterator it = dobj.getRows("Imported_DirLogs");
                    while (it != null && it.hasNext()) {
                        Row row = (Row) it.next();
                        String dirFile = (String) row.get(3);
                        String recordMarker = (String) row.get(11);
                        Timestamp tstamp = (Timestamp) row.get(12);
                        Long file_Id = (Long) row.get(1);
                        fileVsMarker.put(dirFile, recordMarker);
                        fileVsTime.put(dirFile, tstamp);
                        fileNameVsFile_id.put(dirFile, file_Id);
                        // Only previously imported files still present in the listing go into
                        // filesList, so the loop below treats them as known rather than new.
                        if (!filesList.contains(dirFile)) {
                            if (cdrDirFileNameList.contains(dirFile)) {
                                filesList.add(dirFile);
                            }
                        }
                    }
                    vqPerf.printTime(" DB: Time taken for checking the ILID Local CDRs in CDRDirImportTask");
                }
                String remoteFileLocation = null;
                HashMap<String, Hashtable> directoryHash = new HashMap();
                for (int i = 0; i < cdrDir.size(); i++) {
                    String childName = (cdrDir.get(i)).getName();
                    // Directory entries are skipped, and each file gets its own clone of the task
                    // table so that per-file keys do not carry over between files.
                    if (!(cdrDir.get(i)).isDir()) {
                        remoteFileLocation = remoteFTPURL + childName;
                        Date lastModfTime = (cdrDir.get(i)).getLastModified();
                        Calendar lastModCal = Calendar.getInstance();
                        lastModCal.setTime(lastModfTime);
                        // Milliseconds are cleared, so 10:15:30.482 becomes 10:15:30.000; both
                        // LAST_MODIFIED_TIME and the equality check below use the listed time in
                        // whole seconds.
                        lastModCal.set(Calendar.MILLISECOND, 0);
                        lastModfTime = lastModCal.getTime();
                        Hashtable mapForTask = (Hashtable) hash.clone();
                        mapForTask.put("LAST_MODIFIED_TIME", lastModfTime);
                        mapForTask.put("IMPORTED_TIME", System.currentTimeMillis());
                        long filesize = (cdrDir.get(i)).getSize();
                        String file_size = String.valueOf(filesize);
                        mapForTask.put("SIZE", file_size);
                        if (isRemote) {
                            updateHashParams(mapForTask, remoteHost, remoteFileLocation, "remoteDIR");
                        } else {
                            updateLocalDirHashParams(mapForTask, (String) hash.get("LOCAL_FILEPATH"), childName, "localDIR");
                        }

                        // FILE_NAME comes from the update method just called; for remote files it
                        // is the part after the last separator.
                        String fileName = (String) mapForTask.get("FILE_NAME");
                        LOGGER.log(Level.FINER, "CDRDirImportTask: Remote File Import [Directory] Hashtable Parameters<->{0}", mapForTask);
                        // An unknown name is a new file: any inherited FILE_ID is dropped and
                        // importDirLog is called with true.
                        if (!filesList.contains(fileName)) {
                            mapForTask.remove("FILE_ID");
                            LOGGER.log(Level.FINER, "CDRDirImportTask::filename: {0} and FilesList: {1}", new Object[]{mapForTask.get("FILE_NAME"), filesList});
                            filesList.add(fileName);
                            ImportLogManager.getInstance().importDirLog(mapForTask, true);
                            directoryHash.put(fileName, mapForTask);
                        } else {
                            LOGGER.log(Level.FINER, "CDRDirImportTask::filename: {0} and FilesList: {1}", new Object[]{fileName, filesList});
                            Timestamp timestamp = (Timestamp) fileVsTime.get(fileName);
                            LOGGER.log(Level.FINE, "CDRDirImportTask::lastModfTime: {0} timestamp: {1}", new Object[]{lastModfTime, timestamp});
                            // If either time is null, the file stays in filesList but gets no
                            // directoryHash entry.
                            if ((timestamp != null) && (lastModfTime != null)) {
                                // An equal modification time means the file is unchanged, so it is
                                // removed from filesList and not imported. A different time reuses
                                // the file's FILE_ID and calls importDirLog with false.
                                if ((lastModfTime.getTime() == timestamp.getTime()) && (filesList != null)) {
                                    filesList.remove(fileName);
                                } else {
                                    String recMarker = (String) fileVsMarker.get(fileName);
                                    Long file_id = (Long) fileNameVsFile_id.get(fileName);
                                    mapForTask.put("FILE_ID", file_id);
                                    // The stored record marker is carried over only for names
                                    // without cmr or CMR; for example, cdr_01.csv gets it but
                                    // cmr_01.csv does not.
                                    if (!fileName.contains("cmr") && !fileName.contains("CMR")) {
                                        mapForTask.put("RECORD_MARKER", recMarker);
                                    }
                                    ImportLogManager.getInstance().importDirLog(mapForTask, false);
                                    directoryHash.put(fileName, mapForTask);
                                }
                            }
                        }
                    } else if ((cdrDir.get(i)).isDir()) {
                    }
                }
                // At this point filesList holds the new and changed files, and executeTask runs
                // only when the list is non-empty.
                if (!filesList.isEmpty()) {
                    vqPerf.resetStartTime();
                    ImportLogManager.getInstance().executeTask(directoryHash, filesList, (String) hash.get("LOG_TYPE"), il_id);
                    vqPerf.printTime(" Called executeTask : Time taken for checking the ILID Local CDRs in CDRDirImportTask");
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Exception while importing the Directory files...");
            exp.printStackTrace();
        }
    }

    /**
     * Sets up a local file's table: LOCATION and LOCAL_DIR are the directory, FILE_NAME is the
     * entry name, and both type keys are LOCAL_DIR_IMPORT.
     */
    private void updateLocalDirHashParams(Hashtable hash, String localFileLocation, String fileName, String fileORdir) {
        hash.remove("remoteLocation");
        hash.remove("LOCATION");
        hash.remove("FILE_NAME");
        hash.remove("REMOTE_DIR");
        hash.remove("LOG_TYPE");
        hash.remove("logImportType");
        hash.put("LOG_TYPE", "LOCAL_DIR_IMPORT");
        hash.put("logImportType", "LOCAL_DIR_IMPORT");
        hash.put("LOCATION", localFileLocation);
        hash.put("FILE_NAME", fileName);
        hash.put("LOCAL_DIR", localFileLocation);
    }

    /**
     * Derives LOCATION, FILE_NAME and REMOTE_DIR from a full remote URL. For remoteDIR it first
     * clears the old location keys and marks the table as REMOTE_IMPORT.
     */
    private void updateHashParams(Hashtable hash, String remoteHost, String fileLocation, String fileORdir) {
        if (fileORdir.equals("remoteDIR")) {
            hash.remove("remoteLocation");
            hash.remove("LOCATION");
            hash.remove("FILE_NAME");
            hash.remove("REMOTE_DIR");
            hash.remove("LOG_TYPE");
            hash.remove("logImportType");
            hash.put("remoteLocation", fileLocation);
            hash.put("LOG_TYPE", "REMOTE_IMPORT");
            hash.put("logImportType", "REMOTE_IMPORT");
        }
        int index = -1;
        LOGGER.log(Level.FINER, "CDRDirImportTask::{0}", fileLocation);
        // Strips everything up to @host as in importFilesOneByOne, so user@host/cdr/a.csv becomes
        // /cdr/a.csv.
        index = fileLocation.indexOf("@" + remoteHost);
        if (index > 0) {
            fileLocation = fileLocation.substring(index + remoteHost.length() + 1);
        } else {
            LOGGER.log(Level.FINER, "CDRDirImportTask1::  FileLocation not mentioned...");
        }
        LOGGER.log(Level.FINER, "CDRDirImportTask2::{0}", fileLocation);
        index = fileLocation.indexOf("@" + remoteHost);
        hash.put("LOCATION", fileLocation);
        index = -1;
        if (((index = fileLocation.lastIndexOf("/")) > 0) || ((index = fileLocation.lastIndexOf("\\")) > 0)) {
            hash.put("FILE_NAME", fileLocation.substring(index + 1));
            hash.put("REMOTE_DIR", fileLocation.substring(0, index + 1));
        } else {
            LOGGER.log(Level.FINER, "ImportLogAction: No file mentioned...");
        }
    }

    /**
     * ftpClient stays null for local tasks, and logOut is still called with it in finally; a
     * failure there is logged.
     */
    public void run() {
        try {
            boolean isRemote = ((Boolean) taskHash.get("isRemote")).booleanValue();
            String remoteFTPURL = (String) taskHash.get("remoteLocation");
            String remoteHost = (String) taskHash.get("REMOTE_HOSTNAME");
            ftpClient = null;
            if (isRemote) {
                // The credentials are URL-decoded with the platform default charset before
                // connecting.
                String userName = URLDecoder.decode((String) taskHash.get("REMOTE_USERNAME"));
                String password = URLDecoder.decode((String) taskHash.get("REMOTE_PASSWORD"));
                ftpClient = FTPUtil.getFTPClient(remoteHost, userName, password);
            }
            LOGGER.log(Level.FINE, "remoteFTPURL:: {0}", new Object[]{remoteFTPURL});
            importFilesOneByOne(taskHash, remoteFTPURL, ftpClient, isRemote);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.INFO, "Unable tp get the FTP Client");
        } finally {
            try {
                FTPUtil.logOut(ftpClient);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while FTP logout");
            }
        }
    }
}
