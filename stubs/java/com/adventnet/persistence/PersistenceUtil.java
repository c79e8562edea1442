/*
 * Stand-in for the vendor framework's persistence helpers.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Repeatedly takes the first pending table whose foreign keys name no other pending table, or the
 * first pending one when a cycle leaves none.
 */
public class PersistenceUtil
{
    private PersistenceUtil() { }

    /** The table names in foreign-key order: a table comes after the tables it refers to. */
    public static List sortTables(List tableNames)
    {
        ArrayList<String> sorted = new ArrayList<String>();
        List<String> pending = new ArrayList<String>();
        for (Object o : tableNames) {
            pending.add((String) o);
        }
        while (!pending.isEmpty()) {
            String next = null;
            for (String t : pending) {
                if (!refersToPending(t, pending)) {
                    next = t;
                    break;
                }
            }
            if (next == null) {
                next = pending.get(0);
            }
            pending.remove(next);
            sorted.add(next);
        }
        return sorted;
    }

    private static boolean refersToPending(String table, List<String> pending)
    {
        TableDefinition td = MetaDataUtil.getDefinition(table);
        if (td == null) {
            return false;
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            for (String p : pending) {
                if (!p.equalsIgnoreCase(table) && p.equalsIgnoreCase(fk.getMasterTableName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
