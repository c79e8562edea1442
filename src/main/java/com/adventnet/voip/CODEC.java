/*
 * Defines the Codec table name and thirteen column names, each paired with a consecutive 1-based
 * index from CODECID at 1 to SPECIFICATION at 13.
 */
package com.adventnet.voip;

public final class CODEC
{
	/**
	 * As in the other holders here, the private constructor keeps the class from being
	 * instantiated, leaving only its static constants to use.
	 */
	private CODEC() {}
	public static final String TABLE = "Codec";
	public static final String CODECID = "CODECID";
	public static final int CODECID_IDX = 1;
	public static final String NAME = "NAME";
	public static final int NAME_IDX = 2;
	public static final String PAYLOADTYPE = "PAYLOADTYPE";
	public static final int PAYLOADTYPE_IDX = 3;
	/**
	 * Columns 3 to 9 follow NAME in declaration order through NOOFCHANNELS, and ENCDELAYFACTOR,
	 * EQUIPIMPAIRMENT and PACKLOSSROBUSTNESS at 10 to 12 come before SPECIFICATION.
	 */
	public static final String BITSPERSAMPLE = "BITSPERSAMPLE";
	public static final int BITSPERSAMPLE_IDX = 4;
	public static final String SAMPLINGRATE = "SAMPLINGRATE";
	public static final int SAMPLINGRATE_IDX = 5;
	public static final String FRAMESIZE = "FRAMESIZE";
	public static final int FRAMESIZE_IDX = 6;
	public static final String PACKETSIZE = "PACKETSIZE";
	public static final int PACKETSIZE_IDX = 7;
	public static final String RTPCLOCKRATE = "RTPCLOCKRATE";
	public static final int RTPCLOCKRATE_IDX = 8;
	public static final String NOOFCHANNELS = "NOOFCHANNELS";
	public static final int NOOFCHANNELS_IDX = 9;
	public static final String ENCDELAYFACTOR = "ENCDELAYFACTOR";
	public static final int ENCDELAYFACTOR_IDX = 10;
	public static final String EQUIPIMPAIRMENT = "EQUIPIMPAIRMENT";
	public static final int EQUIPIMPAIRMENT_IDX = 11;
	public static final String PACKLOSSROBUSTNESS = "PACKLOSSROBUSTNESS";
	public static final int PACKLOSSROBUSTNESS_IDX = 12;
	public static final String SPECIFICATION = "SPECIFICATION";
	public static final int SPECIFICATION_IDX = 13;
}
