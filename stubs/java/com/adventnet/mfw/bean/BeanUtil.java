/*
 * Stand-in for the vendor framework's bean registry: "Persistence" and "CachedPersistence" are the
 * database-backed persistence; other beans are registered by the start.
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.PersistenceBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil
{
    private static final Map<String, Object> BEANS = new ConcurrentHashMap<String, Object>();

    private BeanUtil() { }

    public static Object lookup(String name) throws Exception
    {
        if (name.equals("Persistence") || name.equals("CachedPersistence")) {
            return PersistenceBean.getInstance();
        }
        Object bean = BEANS.get(name);
        if (bean == null) {
            throw new Exception("No bean named " + name);
        }
        return bean;
    }

    public static void register(String name, Object bean)
    {
        BEANS.put(name, bean);
    }
}
