/*
 * Stand-in for the vendor agent library's row-status interface: a table row with an RFC 2579
 * RowStatus column (1 active, 2 notInService, 3 notReady, 4 createAndGo, 5 createAndWait,
 * 6 destroy), read and written by AgentUtil.validateAndSetRowStatus.
 */
package com.adventnet.utils.agent;

public interface RowStatusHandlerInterface
{
    /** The row's status, or null when none is set yet. */
    Integer getrowStatus();

    /** Sets the row's status; a value the row refuses leaves the old one. */
    void setrowStatus(Integer value);
}
