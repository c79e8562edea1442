/*
 * Builds a support zip of server files and can start a packet capture first. processEvent reads
 * the request parameters and may call getPacketCapture. It then calls
 * DiagnosticInfo.diagnosticLogs and createSupportZip. createSupportZip resolves directories and
 * file patterns relative to the server home through getFileArrayList and getSortedFileList, and
 * uses isInsideDir to keep every path inside that home. Each distinct readable file is written
 * into a zip under the web app's logs/supportlogs folder. The zip name or error text is written
 * back as a script variable, and the parent controller then handles the event.
 */
package com.adventnet.voip.webclient.common;

import com.adventnet.client.proxysettings.web.ACSupportFileViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.voip.server.qos.QoSMonitor;
import com.adventnet.voip.server.util.DiagnosticInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class VoIPSupportZipAction extends ACSupportFileViewController {

    private java.util.logging.Logger out = Logger.getLogger(this.getClass().getName());

    @Override
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,
            String eventType) throws Exception {
        try {
            // Presence is what counts: addPCAP=false still yields "true" here, so only leaving the
            // parameter out skips the capture.
            String isPCAPAdded = request.getParameter("addPCAP") == null ? "false" : "true";
            boolean addPcapToLog = Boolean.parseBoolean(isPCAPAdded);
            if (addPcapToLog) {
                try {
                    out.log(Level.FINE, "Generating packet capture file for support log info");
                    getPacketCapture(request);
                } catch (Exception e) {
                    out.log(Level.INFO, "Exception during getting a packet capture file for support log");
                    e.printStackTrace();
                }
            }
            String diagnosis = "";
            String create = "";
            if(request.getParameter("diagnosis") != null) {
            	diagnosis = request.getParameter("diagnosis");
            }
            if(request.getParameter("create") != null) {
            	create = request.getParameter("create");
            }
            // With neither create nor diagnosis given, the request is answered at once, and no
            // diagnostics or zip are produced.
            if(create.equals("") && diagnosis.equals("")) {
            	return WebViewAPI.sendResponse(request, response, true, null,null);
            }
            // This runs before the diagnosis check, so a diagnosis-only request still triggers it.
            DiagnosticInfo.diagnosticLogs();
            // Example: diagnosis=Diagnosis or diagnosis=StartProcess returns here without a zip;
            // any other non-empty value falls through to zip creation.
            if(diagnosis.equalsIgnoreCase("diagnosis") || diagnosis.contains("Process")) {
            	return WebViewAPI.sendResponse(request, response, true, null,null);
            }
            String filename = createSupportZip(request, addPcapToLog);
            // A content type is set only if none was set earlier, and it is set before the writer
            // is obtained.
            if (response.getContentType() == null) {
                response.setContentType("text/html");
            }
            // The name is escaped so a quote or "<" in it cannot end the script string or the
            // script element.
            response.getWriter().write("<script>var FEEDBACKFILE='" + escapeForScript(filename) + "';</script>");
        } catch (Exception e) {
            e.printStackTrace();
            // getMessage can be null; escapeForScript then returns null, and concatenation puts
            // the text null inside the quotes.
            response.getWriter().write("<script>var ERROR_MSG='" + escapeForScript(e.getMessage()) + "';</script>");
        }
        // Both the success path and the failure path still end in the parent controller's
        // handling.
        return super.processEvent(viewCtx, request, response, eventType);
    }

    /* Escapes a value for use inside a single-quoted script string. */
    private String escapeForScript(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again. For example, a'b becomes a\'b and </x becomes \x3C/x.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C");
    }

    /**
     * Returns the client-supplied uploadFileName unchanged. deletePCAPFromBin is true exactly when
     * a capture was requested.
     */
    private String createSupportZip(HttpServletRequest request, boolean deletePCAPFromBin) throws Exception {

        File zippedLogDir = new File(request.getRealPath("/logs/supportlogs/"));
        if (!zippedLogDir.exists() && !zippedLogDir.mkdirs()) {
            throw new IOException("Unable to create dir " + zippedLogDir.getPath());
        }

        String fileName = request.getParameter("uploadFileName");
        // Server home is the parent of the working directory, with a trailing separator so
        // relative directories can be appended directly.
        String SERVER_HOME = (new File("../").getCanonicalPath() + File.separator);

        String fileNamesStr = request.getParameter("FILE_NAMES");
        String dirs = request.getParameter("ZIP_DIR");
        // Defaults: with ZIP_DIR given and no FILE_NAMES, every file matches. With no ZIP_DIR, the
        // logs folder and serverout0.txt are used unless FILE_NAMES is given.
        if (dirs != null && !dirs.trim().equals("")) {
            if (fileNamesStr == null) {
                fileNamesStr = ".*";
            }
        } else {
            dirs = "logs";
            if (fileNamesStr == null || fileNamesStr.trim().equals("")) {
                fileNamesStr = "serverout0.txt";
            }
        }
        String numberOfFiles = request.getParameter("NUM_FILES");
        // -1 means no per-pattern limit. A non-numeric NUM_FILES throws NumberFormatException,
        // which processEvent catches and reports as ERROR_MSG.
        int numOfFiles = -1;
        if (numberOfFiles != null) {
            numOfFiles = Integer.parseInt(numberOfFiles);
        }

        ArrayList filesList = getFileArrayList(SERVER_HOME, dirs, fileNamesStr, numOfFiles);

        ZipOutputStream zout = null;
        try {
            File zipFile = new File(zippedLogDir.getPath() + "/" + fileName);
            // Rejects names that resolve outside the supportlogs folder or to the folder itself,
            // such as "../x.zip" or an empty name.
            if (!isInsideDir(zippedLogDir, zipFile, false)) {
                throw new IOException("Invalid file name " + fileName);
            }
            zout = new ZipOutputStream(new FileOutputStream(zipFile));
            // Canonical paths let the same file be written only once, even when several patterns
            // or directories match it.
            HashSet addedFiles = new HashSet();
            for (int i = 0; i < filesList.size(); i++) {
                File fileToAdd = (File) filesList.get(i);
                // Directories and missing or unreadable entries are skipped instead of failing the
                // zip.
                if (fileToAdd.exists() && fileToAdd.isFile() && fileToAdd.canRead()
                        && addedFiles.add(fileToAdd.getCanonicalPath())) {
                    addToZip(zout, ((File) filesList.get(i)).getPath());
                }
            }

            if (deletePCAPFromBin) {
                String pcapFileName = request.getParameter("pcapFileName");
                // The capture name is joined under the server home's bin folder. Only a path that
                // stays inside bin reaches deleteOldPCAP, which also requires a .pcap name.
                String pcapToDelete = SERVER_HOME + File.separator + "bin" + File.separator + pcapFileName;
                if (isInsideDir(new File(SERVER_HOME, "bin"), new File(pcapToDelete), false)) {
                    deleteOldPCAP(pcapToDelete);
                }
            }

        } finally {
            // Closing writes the zip's central directory, so it must also run when adding an entry
            // throws.
            if (zout != null) {
                zout.close();
            }
        }

        return fileName;
    }

    /**
     * Expands every comma-separated directory by every comma-separated pattern into File objects.
     * The list may hold duplicates and non-files, which the caller filters out.
     */
    private ArrayList getFileArrayList(String SERVER_HOME, 
    									String dirs, 
    									String fileNamesStr,
     									int numOfFiles) 
    {
    	ArrayList filesList = new ArrayList();
		String[] zipDirs = dirs.split(",");
		String[] fileNames = fileNamesStr.split(",");
		int dirCount = zipDirs.length;
		int fileCount = fileNames.length;
		String filterString = null;
		
		for(int d = 0; d < dirCount; d++){
			for(int f = 0; f < fileCount; f++) {
				boolean isFullPath = false;
				filterString = fileNames[f];
                String dir = zipDirs[d];
				// A pattern with a separator after its first character carries its own directory,
				// which replaces the ZIP_DIR entry. For example, "logs/server*.txt" becomes dir
				// "logs/" and pattern "server*.txt". A leading separator at index 0 does not
				// count.
				if(filterString.indexOf("\\") > 0)
				{
					isFullPath = true;
					dir = filterString.substring(0, filterString.lastIndexOf("\\") + 1);
					filterString = filterString.substring(filterString.lastIndexOf("\\") + 1);
				} else if(filterString.indexOf("/") > 0)
				{
					isFullPath = true;
					dir = filterString.substring(0, filterString.lastIndexOf("/") + 1);
					filterString = filterString.substring(filterString.lastIndexOf("/") + 1);
				}
				
				// a file name with its own path is only collected once, not per directory
				if(isFullPath && d > 0){
					continue;
				}
				// Every directory is relative to the server home. With allowBase true, the home
				// itself is accepted, but a directory that climbs out of it, such as "../other",
				// is dropped.
				dir = SERVER_HOME+dir;
				if(!isInsideDir(new File(SERVER_HOME), new File(dir), true)) {
					continue;
				}
				// With a positive NUM_FILES and no wildcard, the name acts as a prefix. For
				// example, "serverout0.txt" becomes the regex "serverout0.txt.*", and only the
				// newest NUM_FILES matches are kept.
				if(numOfFiles > 0 && filterString.indexOf("*") == -1) {
					if(filterString.indexOf(".") > 0){
						filterString += ".*";
						getSortedFileList(new File(dir), filterString, filesList, numOfFiles);
						continue;
					} else {
						filterString += ".*";
						getSortedFileList(new File(dir), filterString, filesList, numOfFiles);
						continue;
					}
				}
				// Otherwise "*" becomes the regex ".*", and other characters keep their regex
				// meaning. For example, "*.log" matches both "a.log" and "axlog", and every match
				// is kept regardless of NUM_FILES.
				filterString = filterString.replaceAll("[*]", ".*");
				if(filterString.trim().equals("")){
					filterString = ".*";
				}
				FilenameFilter fr = new SupportFilenameFilter(filterString);
				// listFiles returns null when dir cannot be listed as a directory, and then
				// nothing is added.
				File[] tempFls = new File(dir).listFiles(fr);
				if(tempFls != null) {
					for(int i=0; i<tempFls.length; i++) {
	    				filesList.add(tempFls[i]);
					}
				}
			}
		}

    	return filesList;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * check. The separator appended to the base stops "/srv/log" from accepting "/srv/logs2".
     * allowBase decides whether the base itself counts, and resolution errors count as outside.
     */
    private boolean isInsideDir(File base, File target, boolean allowBase) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (targetPath.equals(basePath)) {
                return allowBase;
            }
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds at most numOfFiles of the newest matches to filesList. Returns the full sorted array,
     * or null when the directory cannot be listed.
     */
    private File[] getSortedFileList(File dir, String fileNameFilter, ArrayList filesList, int numOfFiles) {
		FilenameFilter fr = new SupportFilenameFilter(fileNameFilter);
		File[] files = null;
		files = dir.listFiles(fr);

		if(files != null) {
			// newest files first
			Arrays.sort(files, new Comparator(){
					public int compare(Object tempFile1, Object tempFile2) {
						File f1 = (File)tempFile1;
						File f2 = (File)tempFile2;
						// Sorts descending by modification time; Long.compare avoids the overflow
						// that subtracting timestamps could cause.
						return Long.compare(f2.lastModified(), f1.lastModified());
					}
				});
			int fileCount = files.length;
			for(int i=0; i<fileCount && i<numOfFiles; i++) {
				filesList.add(files[i]);
			}
		}
		
		return files;
	}

    /**
     * String.matches needs the whole name to match the regex, so "server.*" must cover the entire
     * name. Names ending in .lck are excluded whatever the pattern is.
     */
    private class SupportFilenameFilter implements FilenameFilter {
    	private String fileNameFilter = ".*";

    	SupportFilenameFilter(String filterString) {
    		this.fileNameFilter = filterString;
    	}

    	public boolean accept(File dir, String name)
    	{
			return (name.matches(fileNameFilter) && !name.endsWith(".lck"));
    	}
    }
    
	/**
     * Adds the given file to the zip stream as an entry named after the file.
     */
    private void addToZip(ZipOutputStream zout, String fileName) throws Exception
    {
        File f = new File(fileName);
        if(f.exists())
        {
            try {
                // The entry first uses the bare file name. If putNextEntry rejects it, for example
                // as a duplicate of a same-named file from another directory, the absolute path is
                // used instead.
                zout.putNextEntry(new ZipEntry(f.getName()));
            } catch (ZipException ze) {
                zout.putNextEntry(new ZipEntry(f.getAbsolutePath()));
            }
            addFileContents(fileName, zout);
        }
    }
    
    /**
     * Adds the contents of the given directory, including subdirectories,
     * to the zip stream using their absolute paths as entry names.
     */
    private void zipRecursively(ZipOutputStream jos, String directory) throws Exception
    {
        File dir = new File(directory);
        File[] files = dir.listFiles();
        ZipEntry je = null;
        String fi = null;
        File file = null;
        for(int i = 0; i < files.length; i++)
        {
            file = files[i];
            fi = file.getAbsolutePath();
            if (file.isDirectory())
            {
                je = new ZipEntry(fi + File.separator);
                try
                {
                    jos.putNextEntry(je);
                }
                catch(IOException ioe)
                {
                    System.err.println(ioe);
                }
                zipRecursively(jos, file.getAbsolutePath());
            }
            else
            {
                je = new ZipEntry(fi);
                try
                {
                    jos.putNextEntry(je);
                }
                catch(IOException ioe)
                {
                	out.log(Level.INFO," Exception during zip log files for support log", ioe);
                }
                addFileContents(file.getAbsolutePath(), jos);

            }
        }
    }
    
    /**
     * Copies the file byte by byte through a buffered stream into the current zip entry. The entry
     * stays open until the next putNextEntry or close.
     */
    private void addFileContents(String fileName,OutputStream ous) throws Exception
    {

        File fi = new File(fileName);
        int i;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try
        {
            fis = new FileInputStream(fi);
            bis = new BufferedInputStream(fis);
            while((i = bis.read())!=-1)
            {
                ous.write(i);
            }
        }
        finally
        {
            if(fis!= null)
            {
                fis.close();
            }
            if(bis!= null)
            {
                bis.close();
            }
        }
    }
    

    private long getFileSize(File file, long totalsize) {
        if(file.isDirectory())
        {
            String entries[] = file.list();
            int maxlen = entries != null ? entries.length : 0;

            for(int i = 0; i < maxlen && totalsize <= 50 * 1024 * 1024; i++)
                totalsize = getFileSize(new File(file, entries[i]), totalsize);

        } else
        if(file.isFile())
            totalsize += file.length();
        return totalsize;
    }

    /*For Adding PacketCapture File to Support FIle*/

    private void getPacketCapture(HttpServletRequest request) throws Exception {
        // Parameters are added in the order QoSMonitor.getPacketCapture receives them: interface,
        // filter, file name, seconds, max packets.
        ArrayList<String> pcapParams = new ArrayList<String>();
        String ifName = request.getParameter("INTERFACE");
        String filterStr = request.getParameter("filterString");
        String pcapFileName = request.getParameter("pcapFileName");
        // A captureTime label missing from the table yields null, which is passed on as is.
        String timeVal = getSecsValue(request.getParameter("captureTime"));
        String maxCapturePkts = request.getParameter("maxPackets");
        pcapParams.add(ifName);
        pcapParams.add(filterStr);
        pcapParams.add(pcapFileName);
        pcapParams.add(timeVal);
        pcapParams.add(maxCapturePkts);

        out.log(Level.FINE, "Array list of params for creating a packet capture:-> {0}", new Object[]{pcapParams});

        QoSMonitor.getPacketCapture(pcapParams);
    }

    /**
     * Maps the fixed duration labels to seconds; for example, "2 Min" gives "120". Any other text,
     * including null, gives null.
     */
    private String getSecsValue(String timeVal) {
        HashMap<String, String> timeinSecs = new HashMap();
        timeinSecs.put("30 Secs", "30");
        timeinSecs.put("1 Min", "60");
        timeinSecs.put("2 Min", "120");
        timeinSecs.put("3 Min", "180");
        timeinSecs.put("4 Min", "240");
        timeinSecs.put("5 Min", "300");
        timeinSecs.put("10 Min", "600");
        timeinSecs.put("15 Min", "900");        
        return timeinSecs.get(timeVal);
    }

    /**
     * Deletes a file only if it exists and its name ends in .pcap. Any exception is logged, not
     * thrown, so zip creation goes on.
     */
    private void deleteOldPCAP(String oldPCAPToDelete) {
        try {
            File oldPCAP = new File(oldPCAPToDelete);
            String name = oldPCAP.getName();
            out.log(Level.FINE, "PCAP file Name is ({0})", name);
            if (oldPCAP.exists() && name.endsWith(".pcap")) {
                boolean status = oldPCAP.delete();
                out.log(Level.FINE, "PCAP file ({0}) deletion status {1}", new Object[]{name, new Boolean(status)});
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while deleting the older pcaps. : {0}", e);
        }
    }  
}
