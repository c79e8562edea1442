/*
 * Holds the VQDynTblDeleteColumn table name and its three columns with positions 1 to 3;
 * DYNAMICTABLEID has the same name string as VQDYNAMICTABLE's column.
 */
package com.adventnet.voip;

public final class VQDYNTBLDELETECOLUMN
{
	private VQDYNTBLDELETECOLUMN()
	{
	}

	public final static String TABLE="VQDynTblDeleteColumn";

	public final static String DELETECOLUMNID="DELETECOLUMNID";
	public final static int DELETECOLUMNID_IDX=1;

	public final static String DYNAMICTABLEID="DYNAMICTABLEID";
	public final static int DYNAMICTABLEID_IDX=2;

	public final static String DELETECOLUMNNAME="DELETECOLUMNNAME";
	public final static int DELETECOLUMNNAME_IDX=3;

}
