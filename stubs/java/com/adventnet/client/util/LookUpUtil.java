/*
 * Stand-in for the vendor web framework's look-up helper: the persistence beans of the registry
 * (BeanUtil "Persistence" and "CachedPersistence"). A failed look-up is an IllegalStateException.
 */
package com.adventnet.client.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;

public class LookUpUtil
{
    private LookUpUtil() { }

    public static Persistence getPersistence()
    {
        return (Persistence) lookup("Persistence");
    }

    public static ReadOnlyPersistence getCachedPersistence()
    {
        return (ReadOnlyPersistence) lookup("CachedPersistence");
    }

    private static Object lookup(String name)
    {
        try {
            return BeanUtil.lookup(name);
        } catch (Exception e) {
            throw new IllegalStateException("No bean " + name + ": " + e.getMessage(), e);
        }
    }
}
