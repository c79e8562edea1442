/*
 * Imports CDR and CMR log files, from a local path, over FTP or from a scanned directory, and
 * hands each line to the shared CDRProcessor as a Record. run() picks a path. When the directory
 * constructor set logDirType, it walks the file list and pairs each CDR file with its CMR partner.
 * Otherwise it reads a single file described by the hash from the single-argument constructor. The
 * file processors resume after a stored record marker and skip files whose modification time has
 * not changed. They call sync() after each batch and report progress through
 * ImportLogManager.updateStatus, tagged with the import id and, in directory mode, the current
 * file id.
 */
package com.adventnet.voip.server.cdr.log;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.pe.Record;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.cdr.CDRProcessor;
import com.adventnet.voip.server.util.FTPUtil;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.enterprisedt.net.ftp.FTPClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Runnable task which performs read from cdr source
 * and hand over each record to {@link CDRProcessor}.
 */
public class CDRLogImportTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(CDRLogImportTask.class.getName());

    /**
     * One processor instance is shared by every task. Records from all files this task reads go
     * through it, and sync() is called on it at batch boundaries and at the end of each file.
     */
    private CDRProcessor cdrProcessor = CDRProcessor.getInstance();
    /**
     * Job description for a single-file import, with keys such as LOG_TYPE, FILE_NAME,
     * REMOTE_HOSTNAME, PROTOCOL and RECORD_MARKER; it stays null for directory tasks.
     */
    private Hashtable hash = null;
    /**
     * Number of records between progress reports and sync() calls; it defaults to 1000 and can be
     * overridden by the batch_size system property.
     */
    private long batchSize = 1000;
    private Long il_id = null;
    /**
     * Id of the file that directory-mode status updates are tagged with; each branch of run()
     * reassigns it before processing, so it always names the file handled most recently.
     */
    private Long file_id = null;
    /**
     * Import configuration loaded at the start of run(); its ImportedLogs row supplies the stored
     * record marker and last-modified time.
     */
    private DataObject dobj = null;
    /**
     * Per-file configuration for directory imports, read from Imported_DirLogs for the current
     * file_id.
     */
    private DataObject dirObj = null;
    /**
     * Set from outside to stop an import; the read loops check it only at batch boundaries, so up
     * to one batch more is processed after it is set.
     */
    public boolean abort = false;
    private boolean ignoreUnParsedRecords = true;
    /**
     * File names still to import in directory mode; run() removes entries as it handles them and
     * re-appends cmr_ names.
     */
    private ArrayList fileList = null;
    /**
     * Non-null only for directory tasks, and that alone selects the directory branch of run(); the
     * value LOCAL_DIR_IMPORT also keeps the imported CDR files from being deleted.
     */
    private String logDirType = null;
    /**
     * Maps each file name in fileList to its own Hashtable of FILE_ID, LOCAL_DIR, REMOTE_HOSTNAME,
     * LOG_TYPE and related keys.
     */
    private HashMap directoryHash = null;
    /**
     * Start of the current run; the TIME_TAKEN values reported from the file processors are
     * measured from it.
     */
    private long initTime = 0;

    /**
     * Single-file task; il_id is taken from the hash's IL_ID key, which must hold a Long or the
     * cast throws.
     */
    public CDRLogImportTask(Hashtable hash) {
        LOGGER.log(Level.FINE, "CDRLogImportTask: new task created...");
        this.hash = hash;
        this.il_id = (Long) hash.get("IL_ID");
        LOGGER.log(Level.FINE, "CDRLogImportTask:: il_id :{0} ", new Object[] {hash.get("IL_ID") });
        // A parseable batch_size property replaces the 1000 default; one that fails to parse sets
        // 20000 instead.
        if (System.getProperty("batch_size") != null) {
            try {
                this.batchSize = Long.valueOf(System.getProperty("batch_size"));
            } catch (Exception e) {
                this.batchSize = 20000;
                LOGGER.log(Level.INFO, "Invalid batch_size : {0}. Resetting to default value.", new Long(batchSize));
            }
        }
    }

    /**
     * Directory task. The list must really be an ArrayList, since it is cast rather than copied,
     * and the caller's list object is the one run() removes entries from.
     */
    public CDRLogImportTask(HashMap directoryHash, List fileList, String logDirType, Long il_id) {
        LOGGER.log(Level.FINE, "CDRLogImportTask: new  Directory task created...");
        this.directoryHash = directoryHash;
        this.fileList = (ArrayList) fileList;
        this.logDirType = logDirType;
        this.il_id = il_id;
        if (System.getProperty("batch_size") != null) {
            try {
                this.batchSize = Long.valueOf(System.getProperty("batch_size"));
            } catch (Exception e) {
                this.batchSize = 20000;
                LOGGER.log(Level.INFO, "Invalid batch_size : {0}. Resetting to default value.", new Long(batchSize));
            }
        }
    }

    @Override
    public void run() {
        String cdrHost = null;
        String idxField = null;
        File idxFile = null;
        File cdrFile = null;
        File cmrFile = null;
        if (logDirType != null) {
            // startTime and initTime hold the same instant, so TIME_TAKEN in this branch and in
            // the processors is measured from one start.
            long startTime = this.initTime = System.currentTimeMillis();
            try {
                // With no configuration for this import id, the stale entry is cleaned up and
                // nothing is read.
                this.dobj = ImportLogManager.getInstance().getConfiguration(il_id);
                if (dobj == null) {
                    ImportLogManager.getInstance().cleanInvalidEntry(il_id);
                    return;
                }
                if (fileList != null) {
                    int i = 0;
                    int size = fileList.size();
                    int processedFiles = 0;
                    // Element 0 is always taken, because handled names are removed from the front
                    // or moved to the back. processedFiles caps the loop at the starting list
                    // size, which covers cmr_ names that are only rotated and never removed.
                    while (fileList.size() != 0 && processedFiles < size) {
                        LOGGER.log(Level.FINE, "CDRLogImportTask:>>fileList: {0} and fileList size: {1}", new Object[] { fileList, Integer.valueOf(fileList.size()) });
                        String file_Name = (String) fileList.get(i);
                        processedFiles += 1;
                        String recordMarker = null;
                        Hashtable cdrHashTemp = (Hashtable) directoryHash.get(file_Name);
                        // A name with no entry in directoryHash is not removed, so it stays at the
                        // head of the list and counts against the loop cap on each later pass.
                        if (cdrHashTemp == null) {
                            continue;
                        }
                        // For a name such as cdr_0042, indexOf("_") is 3 and the sequence is 0042,
                        // so the partner looked for is cmr_0042.
                        if (file_Name.startsWith("cdr_")) {
                            Hashtable cdrHash = (Hashtable) directoryHash.get(file_Name);
                            // When FILE_ID is null, the dirObj from an earlier file is kept; a
                            // missing Imported_DirLogs configuration ends the whole run, not just
                            // this file.
                            this.file_id = (Long) cdrHash.get("FILE_ID");
                            if (file_id != null) {
                                this.dirObj = ImportLogManager.getInstance().getDirConfiguration(file_id);
                                if (dirObj == null) {
                                    return;
                                }
                            }
                            // The CDR resume point comes from the per-file Imported_DirLogs row,
                            // while the CMR marker below comes from the CMR file's hash entry.
                            recordMarker = (String) dirObj.getFirstValue("Imported_DirLogs", "RECORD_MARKER");
                            cdrFile = this.getFile(cdrHash);
                            if (cdrHash.get("REMOTE_HOSTNAME") != null) {
                                cdrHost = URLDecoder.decode((String) cdrHash.get("REMOTE_HOSTNAME"));
                            }
                            int seqIndex = Integer.valueOf(file_Name.indexOf("_"));
                            String seqNumber = file_Name.substring(seqIndex + 1);
                            LOGGER.log(Level.FINE, "sequence Number for CDR/CMR file:: {0}", new Object[] { seqNumber });
                            if (fileList.contains("cmr_" + seqNumber)) {
                                LOGGER.log(Level.FINE, "CMR file is present in the file list..");
                                Hashtable cmrHash = (Hashtable) directoryHash.get("cmr_" + seqNumber);
                                // From here on file_id is the CMR file's id, so status updates
                                // inside processCDRAndCMRFile and the 1007 below are tagged with
                                // the CMR file. The CDR file's marker is stored separately through
                                // directoryHash.
                                this.file_id = (Long) cmrHash.get("FILE_ID");
                                String cmrRecordMarker = (String) cmrHash.get("RECORD_MARKER");
                                cmrFile = this.getFile(cmrHash);
                                String logType = (String) cmrHash.get("LOG_TYPE");
                                LOGGER.log(Level.FINE, "process CDRAndCMRFile method called..");
                                this.processCDRAndCMRFile(cdrHost, cdrFile, cmrFile, logType, recordMarker, cmrRecordMarker);
                                HashMap map = new HashMap();
                                map.put("TIME_TAKEN", System.currentTimeMillis() - startTime);
                                updateStatus(1007, map);
                                // Both names are removed only after processing, so the pair counts
                                // as one loop iteration, and the cmr_ name is never reached on its
                                // own.
                                fileList.remove("cmr_" + seqNumber);
                                fileList.remove(file_Name);

                            } else {
                                LOGGER.log(Level.FINE, "fileList Doesn't contain CMR file and processing the CDRFile alone");
                                // The branch without a partner also reports the CDR record marker
                                // with status 1007; the paired branch above does not.
                                this.processCDRFile(cdrHost, cdrFile, recordMarker);
                                fileList.remove(file_Name);
                                HashMap map = new HashMap();
                                map.put("RECORD_MARKER", recordMarker);
                                map.put("TIME_TAKEN", System.currentTimeMillis() - startTime);
                                updateStatus(1007, map);
                            }
                        } else if (file_Name.startsWith("cmr_")) {
                            // CMR files are handled together with their CDR file, so move them to the end
                            fileList.remove(file_Name);
                            // Rotating the name to the tail lets its cdr_ partner, if still
                            // listed, come first and consume it.
                            fileList.add(file_Name);
                        } else if (file_Name.contains("CDR")) {
                            // The first occurrence of CDR is replaced to form the partner name, so
                            // SiteCDR_01.log is paired with SiteCMR_01.log.
                            int index = Integer.valueOf(file_Name.indexOf("CDR"));
                            String preindex = file_Name.substring(0, index);
                            String postindex = file_Name.substring(index + 3);
                            String cmr_fileName = preindex + "CMR" + postindex;
                            LOGGER.log(Level.FINE, "CDR fileName: {0} CMR fileName: {1}", new Object[] { file_Name, cmr_fileName });
                            Hashtable cdrHash = (Hashtable) directoryHash.get(file_Name);
                            this.file_id = (Long) cdrHash.get("FILE_ID");
                            if (file_id != null) {
                                this.dirObj = ImportLogManager.getInstance().getDirConfiguration(file_id);
                                if (dirObj == null) {
                                    return;
                                }
                            }
                            recordMarker = (String) dirObj.getFirstValue("Imported_DirLogs", "RECORD_MARKER");
                            cdrFile = this.getFile(cdrHash);
                            if (cdrHash.get("REMOTE_HOSTNAME") != null) {
                                cdrHost = URLDecoder.decode((String) cdrHash.get("REMOTE_HOSTNAME"));
                            }
                            if (fileList.contains(cmr_fileName)) {
                                Hashtable cmrHash = (Hashtable) directoryHash.get(cmr_fileName);
                                this.file_id = (Long) cmrHash.get("FILE_ID");
                                cmrFile = this.getFile(cmrHash);
                                String cmrRecordMarker = (String) cmrHash.get("RECORD_MARKER");
                                String logType = (String) cmrHash.get("LOG_TYPE");
                                this.processCDRAndCMRFile(cdrHost, cdrFile, cmrFile, logType, recordMarker, cmrRecordMarker);
                                HashMap map = new HashMap();
                                map.put("TIME_TAKEN", System.currentTimeMillis() - startTime);
                                updateStatus(1007, map);
                                fileList.remove(cmr_fileName);
                                fileList.remove(file_Name);
                            } else {
                                this.processCDRFile(cdrHost, cdrFile, recordMarker);
                                fileList.remove(file_Name);
                                HashMap map = new HashMap();
                                map.put("RECORD_MARKER", recordMarker);
                                map.put("TIME_TAKEN", System.currentTimeMillis() - startTime);
                                updateStatus(1007, map);
                            }
                        } else {
                            // Names that match none of the patterns are imported as standalone CDR
                            // files, reporting status 1009 when no file could be fetched.
                            Hashtable cdrHash = (Hashtable) directoryHash.get(file_Name);
                            this.file_id = (Long) cdrHash.get("FILE_ID");
                            if (file_id != null) {
                                this.dirObj = ImportLogManager.getInstance().getDirConfiguration(file_id);
                                if (dirObj == null) {
                                    return;
                                }
                            }
                            recordMarker = (String) dirObj.getFirstValue("Imported_DirLogs", "RECORD_MARKER");
                            cdrFile = this.getFile(cdrHash);
                            if (cdrHash.get("REMOTE_HOSTNAME") != null) {
                                cdrHost = URLDecoder.decode((String) cdrHash.get("REMOTE_HOSTNAME"));
                            }
                            if (cdrFile != null) {
                                LOGGER.log(Level.FINE, "process CDR method with cdr file not starting with cdr called");
                                this.processCDRFile(cdrHost, cdrFile, recordMarker);
                            } else {
                                updateStatus(1009);
                            }
                            fileList.remove(file_Name);
                        }
                    }
                }
                // Directory tasks end here. The single-file code below never runs for them, and
                // dobj is not cleared.
                return;
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.log(Level.INFO, "exception while reading directory list");
                HashMap map = new HashMap();
                map.put("TIME_TAKEN", System.currentTimeMillis() - startTime);
                updateStatus(1009, map);
                return;
            }

        }
        this.initTime = System.currentTimeMillis();
        this.dobj = ImportLogManager.getInstance().getConfiguration(il_id);
        if (dobj == null) {
        	ImportLogManager.getInstance().cleanInvalidEntry(il_id);
            return;
        }
        LOGGER.log(Level.FINE, "CDRLogImportTask: started...");

        String logType = (String) hash.get("LOG_TYPE");
        if (logType == null) {
            LOGGER.log(Level.WARNING, "No log type mentioned for Import{0}", hash);
        }
        BufferedReader filereader = null;

        if (logType.equals("LOCAL_IMPORT")) {
            try {
                cdrFile = (File) hash.get("LOCATION");
                cdrHost = (String) hash.get("REMOTE_CLIENT");
                String fileName = (String) hash.get("FILE_NAME");
                // A missing or non-"true" ignoreUnParsedRecords value parses to false.
                ignoreUnParsedRecords = new Boolean((String) hash.get("ignoreUnParsedRecords"));
                LOGGER.log(Level.FINE, "CDRLogImportTask ignoreUnParsedRecords value is {0} ", new Object[] { new Boolean(ignoreUnParsedRecords) });
                
                ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
                // The ImportedLogs row is looked up with criteria on column 2 matching the file
                // name and column 5 matching the client host. Column 13 of that row, when set, is
                // the marker to resume from.
                Criteria cdrFileCri = new Criteria(new Column("ImportedLogs", 2), fileName, 0);
                LOGGER.log(Level.FINER, "criteria for fileName - " + fileName + " the criteria is - " + cdrFileCri);
                Criteria cdrHostCri = new Criteria(new Column("ImportedLogs", 5), cdrHost, 0);
                LOGGER.log(Level.FINER, "criteria for cdrHostName - " + cdrHost + " the criteria is - " + cdrHostCri);
                Criteria fileCri = cdrFileCri.and(cdrHostCri);
                DataObject cdrFileDO = readOnlyPersistence.get("ImportedLogs", fileCri);
                Row cdrFileRow = cdrFileDO.getRow("ImportedLogs");
               
                // A marker on the matched row wins and is copied into hash. Otherwise the marker
                // comes from the configuration loaded for the import id.
                if (((String) cdrFileRow.get(13)) != null) {
                    hash.put("RECORD_MARKER", ((String) cdrFileRow.get(13)));
                    if (cdrFile != null) {
                        this.processCDRFile(cdrHost, cdrFile, (String) cdrFileRow.get(13));
                    } else {
                        this.updateStatus(1009);
                        LOGGER.log(Level.FINE, "CDRLogImportTask: location is null...");
                    }      
                } else {
                    String recordMarker = (String) dobj.getFirstValue("ImportedLogs", "RECORD_MARKER");
                    if (cdrFile != null) {
                        this.processCDRFile(cdrHost, cdrFile, recordMarker);
                    } else {
                        this.updateStatus(1009);
                        LOGGER.log(Level.FINE, "CDRLogImportTask: location is null...");
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error in the Query...");
                // Failures in the lookup or in reading the row report status 1009 with the time
                // since initTime; processCDRFile handles its own failures.
                this.updateStatus(1009, "TIME_TAKEN", new Long(System.currentTimeMillis() - this.initTime));
            }
        } else if (logType.equals("REMOTE_IMPORT")) {
            // The single-argument URLDecoder.decode uses the platform default charset.
            cdrHost = URLDecoder.decode((String) hash.get("REMOTE_HOSTNAME"));
            String fileName = (String) hash.get("FILE_NAME");
            // An .idx file is an index whose lines each name a CDR/CMR pair, fetched as cdr_<line>
            // and cmr_<line>; the stored marker is the last index line imported.
            if (fileName.endsWith(".idx")) {
                long startTime = System.currentTimeMillis();
                String recordMarker = null;
                try {
                    idxFile = this.getFile(hash);
                    filereader = new BufferedReader(new FileReader(idxFile));
                    recordMarker = (String) dobj.getFirstValue("ImportedLogs", "RECORD_MARKER");

                    //search for recordMarker
                    boolean markReached = false;
                    // readLine runs before the marker test, so even with a null marker one line is
                    // consumed. That is why the reader is reopened below whenever no match was
                    // found.
                    while (((idxField = filereader.readLine()) != null) && (recordMarker != null)) {
                        if (idxField.equals(recordMarker)) {
                            markReached = true;
                            this.updateStatus(1003);
                            LOGGER.log(Level.FINE, "RecordMarker reached[{0}] record is [{1}]", new Object[] { new Boolean(markReached), idxField });
                            break;
                        }
                    }
                    // With no match, the index is read again from its first line and status 1004
                    // is reported with zero records.
                    if (markReached == false) {
                        filereader = resetReader(filereader, idxFile);
                    }
                    idxField = filereader.readLine();

                    while (idxField != null) {

                        if (idxField.equals("")) {
                            idxField = filereader.readLine();
                            continue;
                        }
                        recordMarker = idxField;
                        // A copy of hash is made per pair, so overriding FILE_NAME does not change
                        // the task's own hash or the next lookup.
                        Hashtable cdrHash = new Hashtable(hash);
                        cdrHash.put("FILE_NAME", "cdr_" + idxField);
                        cdrFile = this.getFile(cdrHash);
                        Hashtable cmrHash = new Hashtable(hash);
                        cmrHash.put("FILE_NAME", "cmr_" + idxField);
                        cmrFile = this.getFile(cmrHash);
                        // The CMR marker is whatever RECORD_MARKER the task's hash carried, since
                        // the copy does not change it.
                        String cmrRecordMarker = (String) cmrHash.get("RECORD_MARKER");
                        this.processCDRAndCMRFile(cdrHost, cdrFile, cmrFile, logType, recordMarker, cmrRecordMarker);
                        HashMap map = new HashMap();
                        map.put("RECORD_MARKER", recordMarker);
                        map.put("TIME_TAKEN", System.currentTimeMillis() - startTime);
                        // Progress is stored after each pair with the index line as marker, so a
                        // rerun resumes after the last pair fully handed to processCDRAndCMRFile.
                        this.updateStatus(1005, map);
                        idxField = filereader.readLine();
                    }
                    // The final 1007 carries the last non-empty index line, or the stored marker
                    // if no lines followed it.
                    HashMap map = new HashMap();
                    map.put("RECORD_MARKER", recordMarker);
                    map.put("TIME_TAKEN", System.currentTimeMillis() - startTime);
                    this.updateStatus(1007, map);
                } catch (Exception e) {
                    e.printStackTrace();
                    LOGGER.log(Level.FINE, "File reading Filed...");
                    HashMap map = new HashMap();
                    map.put("TIME_TAKEN", System.currentTimeMillis() - startTime);
                    this.updateStatus(1009, map);
                } finally {
                    if (filereader != null) {
                        try {
                            filereader.close();
                        } catch (Exception e) {
                            LOGGER.log(Level.INFO, "unable to close index reader handle");
                        }
                    }
                }
            } else {
                // A non-index remote file is fetched and imported with the configured marker.
                // Exceptions here are only logged, with no status update.
                try {
                	String recordMarker = null;
                    recordMarker = (String) dobj.getFirstValue("ImportedLogs", "RECORD_MARKER");
                    LOGGER.log(Level.FINE, "CDRLogImportTask ::recordMarker : {0}", new Object[] { recordMarker });
                    cdrFile = this.getFile(hash);
                    this.processCDRFile(cdrHost, cdrFile, recordMarker);
                } catch (Exception e) {
                    LOGGER.log(Level.FINER, "Error in the readin of record marker...");
                }
            }
        } else if (!logType.equals("ARCHIVE")) {
            LOGGER.log(Level.FINE, "No log type mentioned for Import{0}", hash);
        }
        // The configuration is dropped once a single-file run ends; the next run() loads it again.
        this.dobj = null;
    }

    // compares the file's modification time with the one stored for the import
    private boolean isFileUpdated(File location) {
        // Compares the stored last-modified time with the file's and returns true when the file
        // counts as changed.
        try {
            Timestamp tstamp = (Timestamp) dobj.getFirstValue("ImportedLogs", "LAST_MODIFIED_TIME");
            // A missing stored time, a mismatch of even one millisecond, or any exception all
            // count as changed, so the file is imported rather than skipped.
            if (tstamp == null) {
                return true;
            }
            long dbModTime = tstamp.getTime();
            long fileModTime = location.lastModified();
            if (fileModTime != dbModTime) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.INFO, "File updation failed...");
            return true;
        }
        return false;
    }

    /**
     * Same test as isFileUpdated, but against the Imported_DirLogs row in dirObj for directory
     * imports.
     */
    private boolean isDirFileUpdated(File location) {
        try {
            Timestamp tstamp = (Timestamp) dirObj.getFirstValue("Imported_DirLogs", "LAST_MODIFIED_TIME");
            if (tstamp == null) {
                return true;
            }
            long dbModTime = tstamp.getTime();
            long fileModTime = location.lastModified();
            if (fileModTime != dbModTime) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.INFO, "File updation failed...");
            return true;
        }
        return false;
    }

    /**
     * Wraps a single key/value pair in a map for the main overload.
     */
    private void updateStatus(int type, Object key, Object value) {
        HashMap map = new HashMap();
        map.put(key, value);
        updateStatus(type, map);
    }

    private void updateStatus(int type) {
        updateStatus(type, null);
    }

    /**
     * Single-file tasks report by import id only; directory tasks also pass the current file_id,
     * so callers must set file_id before reporting.
     */
    private void updateStatus(int type, HashMap hash) {
        if (logDirType == null) {
            ImportLogManager.getInstance().updateStatus(il_id, type, hash);
        } else {
            ImportLogManager.getInstance().updateStatus(il_id, type, hash, this.file_id);
        }
    }

    /**
     * Only an explicit Boolean.FALSE selects the local path; a missing key or any other value goes
     * remote.
     */
    private File getFile(Hashtable hash) {
        // Only directory imports put isRemote; a single-file import is a remote one.
        if (Boolean.FALSE.equals(hash.get("isRemote"))) {
            return getLocalFile(hash);
        }
        return getRemoteFile(hash);
    }

    /**
     * Builds LOCAL_DIR plus the platform separator plus FILE_NAME without checking existence, then
     * reports the size with status 1001. A missing file gives length 0, shown as "0 Bytes".
     */
    private File getLocalFile(Hashtable hash) {
        String fileName = (String) hash.get("FILE_NAME");
        String fileLocation = (String) hash.get("LOCAL_DIR");
        File file = new File(fileLocation + File.separator + fileName);
        String size = calculateFileSize(file);
        this.updateStatus(1001, "SIZE", size);
        return file;
    }

    /**
     * Downloads the named file through FTPUtil and returns the local copy. It returns null for an
     * unsupported protocol, a name ending in a slash or backslash, a failed connection or any
     * exception.
     */
    private File getRemoteFile(Hashtable hash) {
        String protocol = (String) hash.get("PROTOCOL");
        String fileName = (String) hash.get("FILE_NAME");
        String remoteHost = URLDecoder.decode((String) hash.get("REMOTE_HOSTNAME"));
        String remoteUser = URLDecoder.decode((String) hash.get("REMOTE_USERNAME"));
        String remotePwd = URLDecoder.decode((String) hash.get("REMOTE_PASSWORD"));
        String remoteDir = (String) hash.get("REMOTE_DIR");
        File cdrFile = null;
        //If File Name is null then extract it from remoteLocation.
        if (fileName == null) {
            String loc = (String) hash.get("remoteLocation");
            int indexOfSlash = loc != null ? loc.lastIndexOf("/") : -1;
            if (indexOfSlash > 0) {
                fileName = loc.substring(indexOfSlash + 1, loc.length());
            }
            if (remoteDir == null) {
                int atIndex = loc.indexOf("@");
                if (atIndex > 0) {
                    // The directory is taken to start two characters past the host name that
                    // follows '@'. For loc "u@h:/f", '@' is at 1 and the host "h" has length 1, so
                    // the start is 4. That equals the last slash at 4, so remoteDir becomes "".
                    int remoteDirStartIndex = atIndex + remoteHost.length() + 2;
                    if (remoteDirStartIndex < indexOfSlash) {
                        remoteDir = loc.substring(remoteDirStartIndex, loc.length());
                    } else if (remoteDirStartIndex == indexOfSlash) {
                        remoteDir = "";
                    }
                }
            }
        }
        LOGGER.log(Level.FINE, "CDRLogImportTask  FILE_NAME is  {0} and REMOTE_DIR is {1}  ", new String[] { fileName, remoteDir });
        // Each remote fetch overwrites ignoreUnParsedRecords; a missing
        // remoteIgnoreUnParsedRecords key gives false.
        ignoreUnParsedRecords = Boolean.valueOf((String) hash.get("remoteIgnoreUnParsedRecords"));
        LOGGER.log(Level.FINE, "CDRLogImportTask ignoreUnParsedRecords value is {0} ", new Object[] { Boolean.valueOf(ignoreUnParsedRecords) });
        // Both the ftp and LOCAL protocols are fetched through an FTP client.
        if ("ftp".equalsIgnoreCase(protocol) || "LOCAL".equalsIgnoreCase(protocol)) {
            FTPClient client = null;
            try {
            	 LOGGER.log(Level.FINE,"remoteHost: {0},remoteUser: {1}",new Object[]{remoteHost,remoteUser});
                // For .gz names the four-argument getFTPClient overload is used with true; other
                // names use the three-argument one.
                if(fileName.endsWith(".gz")){
                	client = FTPUtil.getFTPClient(remoteHost, remoteUser, remotePwd,true);
                }
                else{
                	client = FTPUtil.getFTPClient(remoteHost, remoteUser, remotePwd);
                }
               
                if (!fileName.endsWith("/") && !fileName.endsWith("\\")) {
                    String location = (String) hash.get("remoteLocation");
                    LOGGER.log(Level.FINE, "CDRLogImportTask: client: {0} location: {1}", new Object[] { client, location });
                    if (client != null) {
                        // The download goes under the remote host name as a local base directory.
                        // A null path from doFTP leaves cdrFile null, and no size is reported.
                        String baseDir = remoteHost + File.separator;
                        String f = FTPUtil.doFTP(client, baseDir, remoteDir, fileName);
                        LOGGER.log(Level.FINE, "CDRLogImportTask:cdrFile : {0}", new Object[] { f });
                        if (f != null) {
                            cdrFile = new File(f);
                            String size = calculateFileSize(cdrFile);
                            this.updateStatus(1001, "SIZE", size);
                        }
                    }
                }
               
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.log(Level.INFO, "CDRLogImportTask:unable to ftp{0}", remoteHost);
            } finally {
                // Logout runs in every case, including when the connection or transfer failed, so
                // the client is never left logged in by this method.
                try {
                    FTPUtil.logOut(client);
                } catch (Exception e1) {
                    LOGGER.log(Level.INFO, "Exception while FTP logout");
                }
            }
        } else {
            cdrFile = null;
            LOGGER.log(Level.INFO, "Unsupported protocol{0}", protocol);
        }
        return cdrFile;
    }

    /**
     * Formats a byte count with two truncated decimals. For example, 3,000,000 bytes exceeds 512
     * KB, and 300,000,000 / 1,048,576 = 286, giving "2.86 MB". 2048 bytes gives 204,800 / 1024 =
     * 200, which prints as "2.0 KB".
     */
    private String calculateFileSize(File file) {
        long sizeInBytes = file.length();
        String size = null;
        // Sizes above half a megabyte are shown in MB, so 614,400 bytes prints as "0.58 MB".
        if (sizeInBytes > (512 * 1024)) {
            size = ((sizeInBytes * 100 / (1024 * 1024)) / 100.0f) + " MB";
        } else if (sizeInBytes > 1024) {
            size = ((sizeInBytes * 100 / 1024) / 100.0f) + " KB";
        } else {
            size = sizeInBytes + " Bytes";
        }
        return size;
    }

    /**
     * Imports one CDR file. It skips the file when unchanged, resumes after recordMarker,
     * processes records in batches with sync() and a progress report, deletes the file unless it
     * is a local directory import, and finally reports 1007.
     */
    private void processCDRFile(String cdrHost, File cdrFile, String recordMarker) {
        BufferedReader reader = null;
        // A null file means the fetch failed, so it is reported with status 1009 and the time
        // since initTime.
        if (cdrFile == null) {
            updateStatus(1009, "TIME_TAKEN", new Long(System.currentTimeMillis() - this.initTime));
            return;
        }
        String fileName = cdrFile.getName();
        try {
            // A missing file is only logged, with no status update.
            if (cdrFile.exists() == false) {
                LOGGER.log(Level.WARNING, "No log file found in location:{0}", cdrFile);
                return;
            }
            // The unchanged-file check runs when a marker exists or the single-file modification
            // time matches. Directory imports then test against Imported_DirLogs. An unchanged
            // file is reported with status 1002 and not read.
            if (recordMarker != null || isFileUpdated(cdrFile) == false) {
                if (this.logDirType != null) {
                    if (!isDirFileUpdated(cdrFile)) {
                        this.updateStatus(1002);
                        return;
                    }
                } else if (isFileUpdated(cdrFile) == false) {
                    this.updateStatus(1002);
                    return;
                }
            }
            // The file's modification time is stored before reading, so a later run sees an
            // unchanged file even if this import was aborted partway.
            this.updateStatus(1008, "LAST_MODIFIED_TIME", new java.sql.Timestamp(cdrFile.lastModified()));
            String record = null;
            String syslog_name = "1";
            int totalRecordCount = 0;
            int recordsInBatch = 0;
            boolean markReached = false;
            reader = getBufferedreader(cdrFile);
            LOGGER.log(Level.FINE, "RecordMarker log[{0}]", new Object[] { recordMarker });
            // As with the index file, one line is read even with a null marker, so without a match
            // the file is always reopened from the start.
            while (((record = reader.readLine()) != null) && (recordMarker != null)) {
                if (record.equals(recordMarker)) {
                    markReached = true;
                    this.updateStatus(1003);
                    LOGGER.log(Level.FINE, "RecordMarker reached[{0}] record is [{1}]", new Object[] { new Boolean(markReached), record });
                    break;
                }
            }
            if (markReached == false) {
                reader = resetReader(reader, cdrFile);
            }
            int batch_count = 1;
            record = reader.readLine();
            while (record != null) {
                LOGGER.log(Level.FINER, "processing record[{0}]", record);
                // Blank or whitespace-only lines are skipped without counting toward the batch or
                // moving the marker.
                if (record.trim().equals("")) {
                    record = reader.readLine();
                    continue;
                }
                // The marker tracks the last processed line, which is the line a rerun will search
                // for and resume after.
                recordMarker = record;
                Record rec = new Record(cdrHost, syslog_name, record);
                cdrProcessor.processCDRRecord(rec);
                rec = null;
                totalRecordCount++;
                recordsInBatch++;
                record = null;
                record = reader.readLine();
                // The reader looks one line ahead, so the end of the file also closes a batch.
                // With batchSize 1000 and 2500 records, reports fire at 1000, 2000 and 2500, the
                // last with 500 records.
                if (((totalRecordCount % this.batchSize) == 0) || (record == null)) {
                    // When aborted, the batch just read is neither synced nor reported here, and
                    // the closing 1007 is withheld. The sync and delete after the loop still run.
                    if (abort) {
                        // an aborted import stops at the batch boundary
                        break;
                    }
                    cdrProcessor.sync();
                    HashMap map = new HashMap();
                    map.put("RECORDS", new Long(recordsInBatch));
                    map.put("RECORD_MARKER", recordMarker);
                    map.put("TIME_TAKEN", new Long(System.currentTimeMillis() - this.initTime));
                    LOGGER.log(Level.FINE, "Imported log[{0}] processed records[{1}]", new Object[] { cdrFile.getName(), new Integer(totalRecordCount) });
                    updateStatus(1005, map);
                    map = null;
                    updateStatus(1006);
                    batch_count++;
                    recordsInBatch = 0;
                }
            }
            // The final sync covers an aborted last batch; the normal last batch was already
            // synced inside the loop.
            cdrProcessor.sync();
            reader.close();
            // Downloaded and single-file inputs are deleted after import; only LOCAL_DIR_IMPORT
            // directory files are kept.
            if (this.logDirType == null || !this.logDirType.equals("LOCAL_DIR_IMPORT")) {
                boolean deleted = cdrFile.delete();
                LOGGER.log(Level.INFO, "Imported log[{0}]<->[{1}] clean up status[{2}]", new Object[] { cdrFile.getName(), cdrFile.canWrite(), deleted });
            }
            // recordsInBatch was reset at the last boundary, so this final map normally carries 0
            // records together with the last marker.
            HashMap map = new HashMap();
            map.put("RECORDS", new Long(recordsInBatch));
            map.put("RECORD_MARKER", recordMarker);
            map.put("TIME_TAKEN", new Long(System.currentTimeMillis() - this.initTime));
            if (!abort) {
                updateStatus(1007, map);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.INFO, "CDRLogImportTask:unable to parse file{0}", cdrFile);
            updateStatus(1009, "TIME_TAKEN", new Long(System.currentTimeMillis() - this.initTime));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    LOGGER.log(Level.INFO, "unable to close Import reader handle");
                }
            }
        }
    }

    /**
     * Reopens the file from its start and reports status 1004 with zero records. If closing
     * throws, the old reader is returned as it was.
     */
    private BufferedReader resetReader(BufferedReader reader, File file) {
        try {
            reader.close();
            HashMap tempmap = new HashMap();
            tempmap.put("RECORDS", new Long(0));
            this.updateStatus(1004, tempmap);
            reader = getBufferedreader(file);
            LOGGER.log(Level.FINE, "no matching record marker creating a new reader");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting markReached..");
        }
        return reader;
    }

    /**
     * Files named .gz are decompressed while read. On any open failure null is returned, so the
     * caller's first readLine throws and ends up in its catch block.
     */
    private BufferedReader getBufferedreader(File file) {
        BufferedReader reader = null;
        String fileName = file.getName();
        try {
            if (fileName.endsWith(".gz")) {
                reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
            } else {
                reader = new BufferedReader(new FileReader(file));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception While parsing file");
        }
        return reader;
    }

    /**
     * Imports a CDR file and then its CMR file, each from the first line. recordMarker and
     * cmrRecordMarker only gate the unchanged check, and are then overwritten with the last
     * processed lines.
     */
    private void processCDRAndCMRFile(String cdrHost, File cdrFile, File cmrFile, String logType, String recordMarker, String cmrRecordMarker) {
        BufferedReader cdrreader = null;
        BufferedReader cmrreader = null;
        // Both files must have been fetched; if either is null, status 1009 is reported and
        // neither is read.
        if (cdrFile == null || cmrFile == null) {
            updateStatus(1009, "TIME_TAKEN", new Long(System.currentTimeMillis() - this.initTime));
            return;
        }
        String cdrfileName = cdrFile.getName();
        String cmrfileName = cmrFile.getName();
        try {
            if (cdrFile.exists() == false) {
                LOGGER.log(Level.WARNING, "No log file found in location:{0}", cdrFile);
                return;
            }
            if (cmrFile.exists() == false) {
                LOGGER.log(Level.WARNING, "No log file found in location:{0}", cmrFile);
                return;
            }
            // The unchanged check applies only when a CDR marker exists, and either file being
            // unchanged skips the whole pair with status 1002.
            if (recordMarker != null) {
                if (this.logDirType != null) {
                    if (!isDirFileUpdated(cdrFile)) {
                        this.updateStatus(1002);
                        return;
                    }
                    if (!isDirFileUpdated(cmrFile)) {
                        this.updateStatus(1002);
                        return;
                    }
                } else {
                    if (isFileUpdated(cdrFile) == false) {
                        this.updateStatus(1002);
                        return;
                    }

                    if (isFileUpdated(cmrFile) == false) {
                        this.updateStatus(1002);
                        return;
                    }
                }
            }
            // Only the CDR file's modification time is stored.
            this.updateStatus(1008, "LAST_MODIFIED_TIME", new java.sql.Timestamp(cdrFile.lastModified()));
            String cdrrecord = null;
            String cmrrecord = null;
            String syslog_name = "1";
            int totalRecordCount = 0;
            int recordsInBatch = 0;
            boolean markReached = false;
            cdrreader = getBufferedreader(cdrFile);
            cmrreader = getBufferedreader(cmrFile);
            int batch_count = 1;
            int linesincdr = 0;
            int linesincmr = 0;
            int i = 0;
            cdrrecord = null;
            cmrrecord = null;
            // The loop body runs the CDR phase until the file ends or an abort is seen at a batch
            // boundary. It then falls through once to the CMR phase and returns.
            while (true) {
                if ((cdrrecord = cdrreader.readLine()) != null) {
                    // Blank CDR lines are skipped without counting; CMR lines below are not
                    // filtered.
                    if (cdrrecord.trim().equals("")) {
                        continue;
                    }
                    Record cdrrec = new Record(cdrHost, syslog_name, cdrrecord);
                    long processstarttime = System.currentTimeMillis();
                    cdrProcessor.processCDRRecord(cdrrec);
                    long processTakenTime = System.currentTimeMillis() - processstarttime;
                    if (processTakenTime > 300) {
                        LOGGER.log(Level.FINE, " ThIS RECORD taken time is " + processTakenTime + " file is " + cdrFile.getName() + "THE REAL RECORD is ----> " + cdrrecord);
                    }
                    cdrrec = null;
                    totalRecordCount++;
                    recordsInBatch++;
                    // Off a batch boundary, only the marker advances. At a boundary without an
                    // abort, progress is reported with status 1005 and reading continues.
                    if (((totalRecordCount % this.batchSize) != 0) && (cdrrecord != null)) {
                        recordMarker = cdrrecord;
                        continue;
                    }
                    if (!abort) {
                        HashMap map = new HashMap();
                        map.put("RECORDS", new Long(recordsInBatch));
                        map.put("TIME_TAKEN", new Long(System.currentTimeMillis() - this.initTime));
                        LOGGER.log(Level.FINE, "Imported log[{0}] processed records[{1}]", new Object[] { cdrFile.getName(), new Integer(totalRecordCount) });
                        updateStatus(1005, map);
                        map = null;
                        updateStatus(1006);
                        batch_count++;
                        recordsInBatch = 0;
                        recordMarker = cdrrecord;
                        continue;
                    }
                }
                // CDR file finished or import aborted: store the marker and process the CMR file
                if (directoryHash != null) {
                    // In directory mode the CDR and CMR markers are stored under each file's own
                    // FILE_ID, since file_id holds only the CMR id. Single-file imports have no
                    // directoryHash and store neither marker here.
                    Hashtable cdrHash = (Hashtable) directoryHash.get(cdrfileName);
                    Long cdrFileId = (Long) cdrHash.get("FILE_ID");
                    HashMap cdrhashMap = new HashMap();
                    cdrhashMap.put("RECORD_MARKER", recordMarker);
                    ImportLogManager.getInstance().updateStatus(il_id, 1005, cdrhashMap, cdrFileId);
                }
                // The CMR file is always read in full, even after an abort, and every line goes to
                // processCMRRecord.
                while ((cmrrecord = cmrreader.readLine()) != null) {
                    Record cmrrec = new Record(cdrHost, syslog_name, cmrrecord);
                    cdrProcessor.processCMRRecord(cmrrec);
                    cmrrec = null;
                    cmrRecordMarker = cmrrecord;
                    cmrrecord = null;
                }
                if (directoryHash != null) {
                    Hashtable cmrHash = (Hashtable) directoryHash.get(cmrfileName);
                    Long cmrFileId = (Long) cmrHash.get("FILE_ID");
                    HashMap cmrhashMap = new HashMap();
                    cmrhashMap.put("RECORD_MARKER", cmrRecordMarker);
                    ImportLogManager.getInstance().updateStatus(il_id, 1005, cmrhashMap, cmrFileId);
                }
                // Unlike processCDRFile, sync() is called only once here, after both files, with
                // no sync at batch boundaries.
                cdrProcessor.sync();
                cdrreader.close();
                cmrreader.close();
                // Here the caller's log type decides deletion: REMOTE_IMPORT pairs and directory
                // pairs with any LOG_TYPE other than LOCAL_DIR_IMPORT are deleted.
                if (!logType.equals("LOCAL_DIR_IMPORT")) {
                    boolean cdrdeleted = cdrFile.delete();
                    boolean cmrdeleted = cmrFile.delete();
                    LOGGER.log(Level.INFO, "Imported log[{0}]<->[{1}] clean up status[{2}]", new Object[] { cdrFile.getName(), cdrFile.canWrite(), cdrdeleted });
                    LOGGER.log(Level.INFO, "Imported log[{0}]<->[{1}] clean up status[{2}]", new Object[] { cmrFile.getName(), cmrFile.canWrite(), cmrdeleted });
                }
                HashMap map = new HashMap();
                map.put("RECORDS", new Long(recordsInBatch));
                map.put("TIME_TAKEN", new Long(System.currentTimeMillis() - this.initTime));
                if (!abort) {
                    updateStatus(1007, map);
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.INFO, "CDRLogImportTask:unable to parse cdr file{0}", cdrFile);
            LOGGER.log(Level.INFO, "CDRLogImportTask:unable to parse cmr file{0}", cmrFile);
            updateStatus(1009, "TIME_TAKEN", new Long(System.currentTimeMillis() - this.initTime));
        } finally {
            // Both readers are closed when the CDR reader was opened, including after the normal
            // path has already closed them.
            if (cdrreader != null) {
                try {
                    cdrreader.close();
                    cmrreader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    LOGGER.log(Level.INFO, "unable to close Import reader handle");
                }
            }
        }
    }
}
