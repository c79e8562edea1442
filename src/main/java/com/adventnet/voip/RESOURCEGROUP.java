/*
 * Constants naming the "ResourceGroup" table and its three columns, GROUPID, GROUPNAME and
 * CREATEDTIME, each paired with its position counting from 1.
 */
package com.adventnet.voip;

public final class RESOURCEGROUP
{
    private RESOURCEGROUP() {}
    
    public static final String TABLE = "ResourceGroup";
    public static final String GROUPID = "GROUPID";
    public static final int GROUPID_IDX = 1;
    public static final String GROUPNAME = "GROUPNAME";
    public static final int GROUPNAME_IDX = 2;
    public static final String CREATEDTIME = "CREATEDTIME";
    public static final int CREATEDTIME_IDX = 3;
}
