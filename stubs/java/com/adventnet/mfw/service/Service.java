/*
 * Stand-in for the vendor framework's service contract: a long-lived part of the server that the
 * start creates, starts, and at shutdown stops and destroys.
 */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service
{
    /** Called once before start, with the service's definition (may be an empty DataObject). */
    void create(DataObject serviceDefinition) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
