/*
 * Names the VQDynamicTable table and its four columns, each a String equal to its identifier
 * paired with a 1-based int position running from 1 to 4.
 */
package com.adventnet.voip;

public final class VQDYNAMICTABLE
{
	private VQDYNAMICTABLE()
	{
	}

	public final static String TABLE="VQDynamicTable";

	public final static String DYNAMICTABLEID="DYNAMICTABLEID";
	public final static int DYNAMICTABLEID_IDX=1;

	public final static String DYNAMICTABLENAME="DYNAMICTABLENAME";
	public final static int DYNAMICTABLENAME_IDX=2;

	public final static String TEMPLATETABLENAME="TEMPLATETABLENAME";
	public final static int TEMPLATETABLENAME_IDX=3;

	public final static String TABLETYPE="TABLETYPE";
	public final static int TABLETYPE_IDX=4;

}
