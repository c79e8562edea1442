/*
 * Stand-in for the vendor framework's service registry: the start registers each service it
 * brings up under its name, and callers look it up by that name.
 */
package com.adventnet.mfw.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceUtil
{
    private static final Map<String, Service> SERVICES = new ConcurrentHashMap<String, Service>();

    private ServiceUtil() { }

    /** Registers service under name, replacing any service registered under that name before. */
    public static void register(String name, Service service)
    {
        if (name == null || service == null) {
            throw new IllegalArgumentException("Service name and service must not be null");
        }
        SERVICES.put(name, service);
    }

    /** Returns the service registered under name; throws when there is none. */
    public static Service lookup(String name) throws Exception
    {
        Service service = name == null ? null : SERVICES.get(name);
        if (service == null) {
            throw new Exception("No service named " + name);
        }
        return service;
    }
}
