/*
 * Constants naming the "Registrar" table and its five columns, each paired with its position
 * counting from 1.
 */
package com.adventnet.voip;

public final class REGISTRAR
{
    private REGISTRAR() {}
    
    public static final String TABLE = "Registrar";
    /**
     * REGISTRARID at position 1 is also the name of column 3 in Registrations.
     */
    public static final String REGISTRARID = "REGISTRARID";
    public static final int REGISTRARID_IDX = 1;
    public static final String URL = "URL";
    public static final int URL_IDX = 2;
    public static final String DOMAINNAME = "DOMAINNAME";
    public static final int DOMAINNAME_IDX = 3;
    public static final String IPADDRESS = "IPADDRESS";
    public static final int IPADDRESS_IDX = 4;
    public static final String PORT = "PORT";
    public static final int PORT_IDX = 5;
}
