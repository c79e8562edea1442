/*
 * Times a block of work: the clock starts at construction or at resetStartTime, and printTime logs
 * the elapsed milliseconds only when the static printInfo flag is on.
 */
package com.adventnet.voip.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class VQPerformanceLog {

	private static final Logger LOGGER = Logger.getLogger(VQPerformanceLog.class.getName());
	private long starttime = System.currentTimeMillis();
	/**
	 * Shared by all instances; off by default, which silences every printTime call.
	 */
	public static boolean printInfo = false;

	public void resetStartTime(){
		starttime = System.currentTimeMillis();
	}

	/**
	 * Does not reset the start, so repeated calls report time elapsed since the same start; it
	 * logs at SEVERE.
	 */
	public void printTime(String task){
		long endtime = System.currentTimeMillis();
		if(printInfo){
			LOGGER.log(Level.SEVERE, task+" time taken is "+(endtime - starttime)+" ms ");
		}
	}
}
