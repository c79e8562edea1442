/*
 * Handles the admin web requests that manage syslog receivers and CDR log imports, picking a
 * handler by a marker inside the REQUEST_TYPE parameter. Syslog requests go straight to
 * SyslogManager. A new CDR import first switches the server into CDR operating mode and clears the
 * sniffer configuration. It then parses a multipart upload into one Hashtable of form fields and
 * the uploaded file, reshapes that table into the keys the import reads, and hands it to
 * ImportLogManager. The helper methods edit that shared table in place, so the order of their
 * calls decides which values of LOG_TYPE, LOCATION, FILE_NAME and REMOTE_DIR survive.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.cdr.log.ImportLogManager;
import com.adventnet.voip.server.cdr.syslog.SyslogManager;
import com.adventnet.voip.server.qos.QoSMonitor;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.io.File;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DefaultFileItem;
import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CDRActionHandler extends Action {
    private static Logger LOGGER = Logger.getLogger(CDRActionHandler.class.getName());

    @SuppressWarnings("unchecked")
    public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String requestType = request.getParameter("REQUEST_TYPE");
        String messageToSend = null;
        boolean isSuccess = true;
        // The _SYSLOG_ marker is checked before _CDR_. A type carrying neither marker falls back
        // to the root view without doing anything.
        if (requestType.indexOf("_SYSLOG_") != -1) {
            return handleSyslogAction(requestType, request, response);
        } else if (requestType.indexOf("_CDR_") != -1) {
            return handleCDRFileAction(requestType, request, response);
        }
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }

    /**
     * Runs one syslog server operation named by requestType and turns its outcome into a localized
     * status message. A syslog type matching none of the four names returns a success flag with a
     * null message.
     */
    private ActionForward handleSyslogAction(String requestType, HttpServletRequest request, HttpServletResponse response) throws Exception {
        VQResourceBundle bnd = new VQResourceBundle(request);
        String statusMsg = null;
        boolean status = true;
        // Demo mode refuses every change before any parameter is read.
        if (VoIPUtil.isDemo()) {
            return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
        }
        if (requestType.equals("ADD_SYSLOG_SERVER")) {
            String serverName = request.getParameter("SYSLOG_NAME");
            // SYSLOG_PORT is parsed before the try, so a missing or non-numeric value propagates
            // out of execute instead of becoming a status message. The same holds for the
            // SYSLOG_ID and LOG_ID parses below.
            int serverPort = Integer.parseInt(request.getParameter("SYSLOG_PORT"));
            try {
                SyslogManager.addServer(serverPort, serverName);
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.syslog.add.success");
            } catch (Exception dae) {
                // The exception text is substituted into the localized message so the admin sees
                // the cause.
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.syslog.add.unable", new Object[] { dae.getMessage() });
                status = false;
            }
            // Only the add and delete outcomes go to the VQM log. Start and stop failures are
            // logged to this class's logger only.
            VoIPCommonUtil.VQMLOG.log(Level.INFO, statusMsg + " in the port " + serverPort);
        } else if (requestType.equals("START_SYSLOG_SERVER")) {
            Long serverID = Long.parseLong(request.getParameter("SYSLOG_ID"));
            try {
                SyslogManager.startServer(serverID);
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.syslog.start.success");
            } catch (Exception dae) {
                LOGGER.log(Level.WARNING, "Exception while starting Syslog Server.", dae);
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.syslog.start.unable", new Object[] { dae.getMessage() });
                status = false;
            }
        } else if (requestType.equals("STOP_SYSLOG_SERVER")) {
            Long serverID = Long.parseLong(request.getParameter("SYSLOG_ID"));
            try {
                SyslogManager.stopServer(serverID);
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.syslog.stop.success");
            } catch (Exception dae) {
                LOGGER.log(Level.WARNING, "Exception while stopping Syslog Server.", dae);
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.syslog.stop.unable", new Object[] { dae.getMessage() });
                status = false;
            }
        } else if (requestType.equals("DELETE_SYSLOG_SERVER")) {
            Long serverID = Long.parseLong(request.getParameter("SYSLOG_ID"));
            try {
                SyslogManager.deleteServer(serverID);
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.syslog.delete.success");
            } catch (Exception dae) {
                LOGGER.log(Level.WARNING, "Exception while deleting Syslog Server.", dae);
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.syslog.delete.unable", new Object[] { dae.getMessage() });
                status = false;
            }
            VoIPCommonUtil.VQMLOG.log(Level.INFO, statusMsg);
        }
        return WebViewAPI.sendResponse(request, response, status, statusMsg, null);
    }

    /**
     * Handles the CDR operations: a new import built from a multipart form, or delete, disable or
     * enable of an existing import identified by LOG_ID. Any other _CDR_ type returns success with
     * a null message.
     */
    private ActionForward handleCDRFileAction(String requestType, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String statusMsg = null;
        boolean status = true;
        if (VoIPUtil.isDemo()) {
            return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
        }
        VQResourceBundle bnd = new VQResourceBundle(request);
        if (requestType.equals("LOCAL_CDR_IMPORT")) {
            // 1. get file item
            DiskFileUpload upload = new DiskFileUpload();
            // With a zero threshold, commons-fileupload writes uploaded content to a temporary
            // file under java.io.tmpdir instead of keeping it in memory. The -1 removes the size
            // limit. The uploaded file's store location later becomes the import LOCATION.
            upload.setSizeThreshold(0);
            upload.setSizeMax(-1);
            LOGGER.log(Level.FINER, " Temp Dir:: {0}", System.getProperty("java.io.tmpdir"));
            upload.setRepositoryPath(System.getProperty("java.io.tmpdir"));

            // This runs before parsing, so the mode switch and sniffer cleanup happen even if the
            // upload later fails or names no known import type.
            updateOperationMode();
            try {
                List items = upload.parseRequest(request);
                Iterator iter = items.iterator();
                LOGGER.log(Level.FINER, " has files : :: {0}" + iter.hasNext());
                Hashtable myMap = new Hashtable();
                // Each form field is keyed by its field name, and a repeated name keeps its last
                // value. A file part goes under FILE_ITEM, so when several files are sent only the
                // last one reaches the import.
                while (iter.hasNext()) {
                    DefaultFileItem item = (DefaultFileItem) iter.next();
                    if (item.isFormField()) {
                        LOGGER.log(Level.FINER, " got a form field ");
                        String name = item.getFieldName();
                        String value = item.getString();
                        // Any field whose name contains "password", in any letter case, is masked
                        // in the log line.
                        boolean isSecret = name != null && name.toLowerCase().indexOf("password") != -1;
                        LOGGER.log(Level.FINER, "ImportLogAction:name<->{0}<->{1}<->{2}",
                                new Object[] { name, isSecret ? "****" : value, isSecret ? "****" : item.getString() });
                        myMap.put(name, value);
                    } else {
                        /** Item Received ***/
                        myMap.put("FILE_ITEM", item);
                    }
                }
                // Both keys start as the client's host. The directory branches later replace
                // REMOTE_HOSTNAME with the server named in the form.
                String remoteClient = request.getRemoteHost();
                myMap.put("REMOTE_CLIENT", remoteClient);
                myMap.put("REMOTE_HOSTNAME", remoteClient);

                // import type
                String importType = null;
                importType = (String) myMap.get("importType");

                // local_dir_import reads CDR files from a directory on this server, described by
                // the ftpPush form fields.
                if (importType != null && "local_dir_import".equalsIgnoreCase(importType)) {
                    myMap.put("LOG_TYPE", "LOCAL_DIR_IMPORT");
                    myMap.put("IMPORTED_TIME", new Long(System.currentTimeMillis()));
                    myMap.put("importType", "directory");
                    myMap.put("PROTOCOL", "LOCAL");
                    myMap.put("TIME_INTERVAL", myMap.get("ftpPushTimeInterval"));

                    // ftp settings
                    String callServer = (String) myMap.get("CMName"); // Mapping
                                                                      // between
                                                                      // cdr log
                                                                      // and cm
                                                                      // server
                    String userName = (String) myMap.get("ftpPushUserName");
                    String password = (String) myMap.get("ftpPushPassword");
                    String location = (String) myMap.get("ftpPushLocation");
                    String vqmServername = (String) myMap.get("VQMServerName");
                    // strip off user name, ip and ftp home directory if any
                    // mentioned in the location text
                    if (location.indexOf("@" + vqmServername) != -1) {
                        // Example: location user@vqm/home/cdr with server name vqm finds @vqm at
                        // index 4. substring(4 + 3 + 1) then yields /home/cdr. A location without
                        // @server is kept unchanged.
                        location = location.substring(location.indexOf("@" + vqmServername) + vqmServername.length() + 1);
                    }
                    myMap.put("LOCATION", location);
                    myMap.put("LOCAL_FILEPATH", location);
                    myMap.put("LOCAL_DIR", location);
                    File loc = new File(location);
                    // The path is checked on this server's own file system. If it is not an
                    // existing directory, the request fails here, before any import is registered.
                    if (!loc.isDirectory()) {
                        statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.localDirImp");
                        return WebViewAPI.sendResponse(request, response, false, statusMsg, null);
                    }
                    myMap.put("CALL_SERVER_NAME", callServer);
                    myMap.put("REMOTE_HOSTNAME", vqmServername);
                    myMap.put("REMOTE_USERNAME", userName);
                    myMap.put("REMOTE_PASSWORD", password);

                    // filecleanup duration
                    Long dur = new Long((myMap.get("fileCleanUpDur")).toString());
                    if (dur != 0) {
                        myMap.put("CLEANUP_DURATION", myMap.get("fileCleanUpDur"));
                    }
                    // updateHashParams resets LOG_TYPE and logImportType to REMOTE_IMPORT and
                    // replaces LOCATION and remoteLocation with the stripped path. The
                    // LOCAL_DIR_IMPORT values must therefore be put back after this call, as the
                    // next lines do.
                    updateHashParams(myMap, vqmServername, location, "remoteDIR");
                    myMap.put("LOG_TYPE", "LOCAL_DIR_IMPORT");

                    myMap.put("logImportType", "LOCAL_DIR_IMPORT");
                    // Only the masked copy is logged; importLog below receives the real
                    // credentials.
                    LOGGER.log(Level.FINER, "ImportLogAction: LOCAL_DIR_IMPORT Directory Import Hashtable parameters<->{0}", maskPasswords(myMap));
                    ImportLogManager.getInstance().importLog(myMap);
                    statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.localDirImpStatus");
                } else if (importType != null && "file".equals(importType)) {
                    updateParams(myMap);
                    LOGGER.log(Level.FINER, "ImportLogAction: File Import Hashtable parameters<->{0}", maskPasswords(myMap));
                    // 3. import file
                    ImportLogManager.getInstance().importLog(myMap);
                    statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.cdr.import.start");
                } else if (importType != null && "directory".equals(importType)) {
                    String remoteHost = (String) myMap.get("remoteHostName");
                    String userName = (String) myMap.get("remoteUserName");
                    String password = (String) myMap.get("remotePassword");
                    myMap.put("LOG_TYPE", myMap.get("logImportType"));
                    myMap.put("IMPORTED_TIME", new Long(System.currentTimeMillis()));
                    myMap.put("REMOTE_HOSTNAME", remoteHost);
                    myMap.put("REMOTE_USERNAME", userName);
                    myMap.put("REMOTE_PASSWORD", password);
                    myMap.put("TIME_INTERVAL", myMap.get("timeInterval"));
                    myMap.put("PROTOCOL", "FTP");
                    String remoteFTPURL = (String) myMap.get("remoteLocation");
                    // Keeps only the path after @host. When the URL lacks that marker, the helper
                    // returns null.
                    String selectedDir = getSelectedRemoteDirectory(remoteFTPURL, remoteHost);
                    // As in the local branch, this call sets LOG_TYPE and logImportType to
                    // REMOTE_IMPORT, replacing the value copied from logImportType above.
                    updateHashParams(myMap, remoteHost, selectedDir, "remoteDIR");

                    LOGGER.log(Level.FINER, "ImportLogAction: Directory Import Hashtable parameters<->{0}", maskPasswords(myMap));
                    ImportLogManager.getInstance().importLog(myMap);
                    statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.localDirImpStatus");
                }
            } catch (Exception e) {
                e.printStackTrace();
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.cdr.import.unable", new Object[] { e.getMessage() });
                status = false;
            }
            VoIPCommonUtil.VQMLOG.log(Level.INFO, statusMsg);

        } else if (requestType.equals("DELETE_CDR_LOG")) {
            Long cdrID = Long.parseLong(request.getParameter("LOG_ID"));
            try {
                ImportLogManager.getInstance().deleteImport(cdrID);
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.cdr.delete.success");
            } catch (Exception dae) {
                LOGGER.log(Level.WARNING, "Exception while deleting the CDR log with id : " + cdrID, dae);
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.cdr.delete.unable", new Object[] { cdrID, dae.getMessage() });
                status = false;
            }
        } else if (requestType.equals("DISABLE_CDR_IMPORT")) {
            Long cdrID = Long.parseLong(request.getParameter("LOG_ID"));
            try {
                ImportLogManager.getInstance().disableImport(cdrID);
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.cdr.disable.success");
            } catch (Exception dae) {
                LOGGER.log(Level.WARNING, "Exception while deleting the CDR log with id : " + cdrID, dae);
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.cdr.delete.unable", new Object[] { cdrID, dae.getMessage() });
                status = false;
            }
        } else if (requestType.equals("ENABLE_CDR_IMPORT")) {
            Long cdrID = Long.parseLong(request.getParameter("LOG_ID"));
            try {
                ImportLogManager.getInstance().enableImport(cdrID);
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.cdr.enable.success");
            } catch (Exception dae) {
                LOGGER.log(Level.WARNING, "Exception while deleting the CDR log with id : " + cdrID, dae);
                statusMsg = bnd.getString("voip.webclient.admin.CDRActionHandler.cdr.delete.unable", new Object[] { cdrID, dae.getMessage() });
                status = false;
            }
        }
        return WebViewAPI.sendResponse(request, response, status, statusMsg, null);
    }

    // Copy of the import parameters with password values masked, for logging
    @SuppressWarnings("unchecked")
    private Hashtable maskPasswords(Hashtable myMap) {
        // Copying first leaves the caller's table untouched. Only the values of keys whose name
        // contains "password", in any letter case, are replaced.
        Hashtable masked = new Hashtable(myMap);
        for (Object key : myMap.keySet()) {
            if (key.toString().toLowerCase().indexOf("password") != -1) {
                masked.put(key, "****");
            }
        }
        return masked;
    }

    /**
     * This method will convert the fileLocation to the remote directory. This is used while importing log from remote FTP
     * servers
     * 
     * @param ftpURL
     * @param remoteHost
     * @return returns directory.
     */
    public String getSelectedRemoteDirectory(String ftpURL, String remoteHost) {
        String selectedDIR = null;
        int index = -1;
        index = ftpURL.indexOf("@" + remoteHost);
        if (index > 0) {
            selectedDIR = ftpURL.substring(index + remoteHost.length() + 1);
        } else {
            LOGGER.log(Level.FINER, "ImportLogAction:fileLocation file mentioned...");
        }
        return selectedDIR;
    }

    /**
     * This method will update the HashTable parames required import process. This is used while importing files directly from
     * remote machine over ftp.
     * 
     * @param myMap
     * @param remoteHost
     * @param fileLocation
     */
    @SuppressWarnings("unchecked")
    private void updateHashParams(Hashtable myMap, String remoteHost, String fileLocation, String fileORdir) {

        // The remoteDIR and localDIR modes clear every location and type key before setting their
        // own type, so values left by earlier steps cannot survive. Other modes, such as
        // remoteFile, skip this reset and only refresh LOCATION, FILE_NAME and REMOTE_DIR below.
        if (fileORdir.equals("remoteDIR")) {
            myMap.remove("remoteLocation");
            myMap.remove("LOCATION");
            myMap.remove("FILE_NAME");
            myMap.remove("REMOTE_DIR");
            myMap.remove("LOG_TYPE");
            myMap.remove("logImportType");
            myMap.put("remoteLocation", fileLocation);
            myMap.put("LOG_TYPE", "REMOTE_IMPORT");
            myMap.put("logImportType", "REMOTE_IMPORT");
        }
        if (fileORdir.equals("localDIR")) {
            myMap.remove("remoteLocation");
            myMap.remove("LOCATION");
            myMap.remove("FILE_NAME");
            myMap.remove("REMOTE_DIR");
            myMap.remove("LOG_TYPE");
            myMap.remove("logImportType");
            myMap.put("remoteLocation", fileLocation);
            myMap.put("importType", "directory");
            myMap.put("LOG_TYPE", "LOCAL_DIR_IMPORT");
            myMap.put("logImportType", "LOCAL_DIR_IMPORT");
        }
        int index = -1;
        LOGGER.log(Level.FINER, "ImportLogAction1:{0}", fileLocation);
        // Strips a user@host prefix the same way as getSelectedRemoteDirectory. A path that is
        // already stripped passes through unchanged.
        index = fileLocation.indexOf("@" + remoteHost);
        if (index > 0) {
            fileLocation = fileLocation.substring(index + remoteHost.length() + 1);
        } else {
            LOGGER.log(Level.FINER, "ImportLogAction:  FileLocation not mentioned...");
        }
        LOGGER.log(Level.FINER, "ImportLogAction2:{0}", fileLocation);
        index = fileLocation.indexOf("@" + remoteHost);
        myMap.put("LOCATION", fileLocation);
        index = -1;
        // The || runs the backslash search only when no forward slash sits past position 0, so
        // index holds whichever separator was found. For remoteFile, /pub/cdr/x.csv gives
        // FILE_NAME x.csv and REMOTE_DIR /pub/cdr/. For remoteDIR, both keys hold the whole
        // directory path. A path whose only separator is at position 0 sets neither key.
        if ((index = fileLocation.lastIndexOf("/")) > 0 || (index = fileLocation.lastIndexOf("\\")) > 0) {
            if (!fileORdir.equals("remoteDIR")) {
                myMap.put("FILE_NAME", fileLocation.substring(index + 1));
                myMap.put("REMOTE_DIR", fileLocation.substring(0, index + 1));
            } else {
                myMap.put("FILE_NAME", fileLocation);
                myMap.put("REMOTE_DIR", fileLocation);
            }
        } else {
            LOGGER.log(Level.FINER, "ImportLogAction: No file mentioned...");
        }
    }

    /**
     * Fills the import keys for the file import type. It builds an HTTP upload when logImportType
     * is LOCAL_IMPORT, and otherwise a single file fetched over FTP.
     */
    @SuppressWarnings("unchecked")
    private void updateParams(Hashtable myMap) throws Exception {
        // LOG_TYPE has to be copied before the branch below, because that branch reads it.
        myMap.put("LOG_TYPE", myMap.get("logImportType"));
        myMap.put("IMPORTED_TIME", new Long(System.currentTimeMillis()));

        if ("LOCAL_IMPORT".equalsIgnoreCase((String) myMap.get("LOG_TYPE"))) {
            // This is the file part stored during parsing. Its name may carry a client-side path,
            // which processFilePath reduces to a bare file name.
            DefaultFileItem item = (DefaultFileItem) myMap.get("FILE_ITEM");
            // get the filename
            processFilePath(myMap, item.getName());
            String fileName = (String) myMap.get("FILE_NAME");
            // get the field name
            String inputName = item.getFieldName();
            // get the content type
            String contentType = item.getContentType();
            // is loaded in memory
            boolean isInMemory = item.isInMemory();
            LOGGER.log(Level.FINER, "ImportLogAction:is file loaded in memory{0}<->{1}", new Object[] { new Boolean(isInMemory),
                    contentType });
            // get size of file
            long sizeInBytes = item.getSize();
            String size = null;
            // Two decimals come from scaling by 100 before the long division and dividing by 100f
            // after it. Example: 1572864 bytes gives 157286400 / 1048576 = 150, then 1.5 MB. 2048
            // bytes gives 2.0 KB. Anything above 512 KB is shown in MB, so 600000 bytes gives 0.57
            // MB.
            if (sizeInBytes > 524288) {
                size = ((sizeInBytes * 100) / (1024 * 1024) / 100f) + " MB";
            } else if (sizeInBytes > 1024) {
                size = ((sizeInBytes * 100) / (1024) / 100f) + " KB";
            } else if (sizeInBytes == 0) {
                // An empty upload aborts the import. This exception's message reaches the admin
                // through the catch in handleCDRFileAction.
                throw new com.adventnet.persistence.DataAccessException("No data found in the uploaded file.");
            } else {
                size = sizeInBytes + " Bytes";
            }
            LOGGER.log(Level.FINER, "ImportLogAction: got file{0}", fileName);
            LOGGER.log(Level.FINER, "ImportLogAction: location :: {0}", item.getStoreLocation());
            LOGGER.log(Level.FINER, "ImportLogAction: size :: {0}", new Long(sizeInBytes));
            myMap.put("SIZE", size);
            myMap.put("FILE_NAME", fileName);
            // LOCATION here is the File that commons-fileupload wrote during parsing, not a String
            // path.
            myMap.put("LOCATION", item.getStoreLocation());
            myMap.put("PROTOCOL", "HTTP");
        } else {
            String host = (String) myMap.get("remoteHostName");
            myMap.put("REMOTE_HOSTNAME", host);
            myMap.put("REMOTE_USERNAME", myMap.get("remoteUserName"));
            myMap.put("REMOTE_PASSWORD", myMap.get("remotePassword"));
            myMap.put("TIME_INTERVAL", myMap.get("timeInterval"));
            myMap.put("PROTOCOL", "FTP");
            String location = (String) myMap.get("remoteLocation");
            // remoteFile is neither reset mode, so updateHashParams keeps the existing keys and
            // splits the stripped path into FILE_NAME and REMOTE_DIR.
            updateHashParams(myMap, host, location, "remoteFile");
        }

    }

    /**
     * Splits a path at its last / or, failing that, its last backslash. For example, C:\cdr\a.csv
     * has its backslash at index 6, giving FILE_NAME a.csv and REMOTE_DIR C:\cdr\. With no
     * separator past position 0, the whole path becomes the file name and REMOTE_DIR is left as it
     * was.
     */
    private void processFilePath(Map map, String filePath) {
        int index = -1;
        if ((index = filePath.lastIndexOf("/")) > 0 || (index = filePath.lastIndexOf("\\")) > 0) {
            map.put("FILE_NAME", filePath.substring(index + 1));
            map.put("REMOTE_DIR", filePath.substring(0, index + 1));
        } else {
            map.put("FILE_NAME", filePath);
        }
    }

    /**
     * Switches the server into CDR operating mode. Failures are logged and swallowed so the import
     * request carries on.
     */
    private void updateOperationMode() {
        try {
            // addOperationalModeEntry
            VoIPCommonUtil.VQMLOG.log(Level.INFO, "##Switching OPERATIONAL_MODE entry to CDR");
            LOGGER.log(Level.INFO, "##Setting OPERATIONAL_MODE entry to CDR");
            VoIPCommonUtil.setServerPropsValue("OPERATIONAL_MODE", "CDR");
            // remove communication entries from SnifferConf
            disableSnifferMode();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while adding OPERATIONAL_MODE entry to ServerProps table" + e);
        }
    }

    /**
     * Stops sniffing and empties the SnifferConf table, but only when a SnifferConf row exists.
     * Errors are logged, not thrown.
     */
    private void disableSnifferMode() {
        Connection conn = null;
        try {
            // removing SnifferConf row
            DataObject dao = VoIPCommonUtil.PERSISTENCE.get("SnifferConf", (Row) null);
            if (dao.getRow("SnifferConf") != null) {
                QoSMonitor.disableSniffing();
                conn = VoIPCommonUtil.RELATIONALAPI.getConnection();
                String delQuery = "TRUNCATE SnifferConf";
                VoIPCommonUtil.RELATIONALAPI.execute(conn, delQuery);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while deleting SnifferConf row", e);
        } finally {
            try {
                // Runs in finally so the connection is released whether or not the truncate
                // succeeded. conn is still null when no row was found or the lookup failed.
                VoIPCommonUtil.safeClose(null, conn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
