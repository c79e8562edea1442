/*
 * Constants naming the "RegisteredContacts" table and its seven columns, each paired with its
 * position counting from 1 in declaration order.
 */
package com.adventnet.voip;

public final class REGISTEREDCONTACTS
{
    private REGISTEREDCONTACTS() {}
    
    public static final String TABLE = "RegisteredContacts";
    public static final String REGCONTACTID = "REGCONTACTID";
    public static final int REGCONTACTID_IDX = 1;
    /**
     * REGPHONEID at position 2 has the same column name as the first column of RegisteredIPPhones
     * and the fourth column of Registrations.
     */
    public static final String REGPHONEID = "REGPHONEID";
    public static final int REGPHONEID_IDX = 2;
    public static final String URL = "URL";
    public static final int URL_IDX = 3;
    public static final String NAME = "NAME";
    public static final int NAME_IDX = 4;
    public static final String EXPIRES = "EXPIRES";
    public static final int EXPIRES_IDX = 5;
    public static final String ALLOWEDMETHODS = "ALLOWEDMETHODS";
    public static final int ALLOWEDMETHODS_IDX = 6;
    public static final String ALLOWEDEVENTS = "ALLOWEDEVENTS";
    public static final int ALLOWEDEVENTS_IDX = 7;
}
