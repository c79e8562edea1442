/*
 * Gives files from an FTP listing and local java.io.File entries one common shape: name, size,
 * directory flag and last-modified time. The two static getVQMFile methods copy those fields for
 * each entry, and only the FTP version sets ftpFile to true. Stored times are cut to whole
 * seconds, so entries from either source can be compared directly.
 */
package com.adventnet.voip.server.util;

import com.enterprisedt.net.ftp.FTPFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VQMFile {
	private boolean dir = false;
	private String name = null;
	private Date lastModified = null;
	private long size;
	private boolean ftpFile = false;

	public boolean isDir() {
		return dir;
	}

	public void setDir(boolean dir) {
		this.dir = dir;
	}

	public boolean isFtpFile() {
		return ftpFile;
	}

	public void setFtpFile(boolean ftpFile) {
		this.ftpFile = ftpFile;
	}

	public Date getLastModified() {
		return lastModified;
	}

	/**
	 * Drops the milliseconds, so 10:00:05.750 is stored as 10:00:05.000; a null date throws
	 * NullPointerException from Calendar.setTime.
	 */
	public void setLastModified(final Date lastModified) {
		final Calendar lastModCal = Calendar.getInstance();
		lastModCal.setTime(lastModified);
		lastModCal.set(Calendar.MILLISECOND, 0);
		this.lastModified = lastModCal.getTime();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Output order matches the input array, and an empty array gives an empty list.
	 */
	public static List<VQMFile> getVQMFile(final FTPFile[] ftpFile) {
		final List<VQMFile> vqmFile = new ArrayList<VQMFile>();
		int i = 0;
		for (final FTPFile tempFTPFile : ftpFile) {
			final VQMFile tempVQMFile = new VQMFile();
			tempVQMFile.setName(tempFTPFile.getName());
			tempVQMFile.setSize(tempFTPFile.size());
			tempVQMFile.setDir(tempFTPFile.isDir());
			tempVQMFile.setLastModified(tempFTPFile.lastModified());
			tempVQMFile.setFtpFile(true);
			vqmFile.add(tempVQMFile);
			i++;
		}
		return vqmFile;
	}

	/**
	 * ftpFile stays false; the long millisecond value from File is wrapped in a Date, then
	 * truncated by setLastModified.
	 */
	public static List<VQMFile> getVQMFile(final File[] localFile) {
		final List<VQMFile> vqmFile = new ArrayList<VQMFile>();
		int i = 0;
		for (final File tempFTPFile : localFile) {
			final VQMFile tempVQMFile = new VQMFile();
			tempVQMFile.setName(tempFTPFile.getName());
			tempVQMFile.setSize(tempFTPFile.length());
			tempVQMFile.setDir(tempFTPFile.isDirectory());
			tempVQMFile.setLastModified(new Date(tempFTPFile.lastModified()));
			vqmFile.add(tempVQMFile);
			i++;
		}
		return vqmFile;
	}

	@Override
	public String toString(){
		return getName() + " file DIR: "+isDir() +" the modifiedTime : "+lastModified+"SIZE : "+size;
	}

	/**
	 * Keeps list order and duplicates.
	 */
	public static List<String> getFileNameList(final List<VQMFile> filList){
		final List<String> fileNameList = new ArrayList<String>();
		for(final VQMFile vqmFile : filList){
			fileNameList.add(vqmFile.getName());
		}
		return fileNameList;
	}
}
