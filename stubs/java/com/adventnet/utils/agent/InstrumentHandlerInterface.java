/*
 * Stand-in for the vendor agent library's instrument interface: the values of a scalar group,
 * keyed by the Integer sub-id of each object, and their writing.
 */
package com.adventnet.utils.agent;

import com.adventnet.utilities.common.AgentException;

import java.util.Hashtable;
import java.util.Vector;

public interface InstrumentHandlerInterface
{
    /** Every value of the group, keyed by Integer sub-id. */
    Hashtable getAttributes() throws Exception;

    /** Writes the values (keyed by Integer sub-id) of the sub-ids listed, in list order. */
    void setAttributes(Hashtable values, Vector subIdList) throws AgentException;

    /** The sub-id setAttributes was writing when it failed. */
    Integer getFailedSubId();
}
