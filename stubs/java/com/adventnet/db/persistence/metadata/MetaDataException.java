/*
 * Stand-in for the vendor framework's metadata exception.
 */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception
{
    public MetaDataException(String message) { super(message); }
    public MetaDataException(String message, Throwable cause) { super(message, cause); }
}
