/*
 * Stand-in for the vendor framework's generator registry, keyed by generator name and seeded from
 * the largest value in the table.
 */
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SequenceGeneratorRepository
{
    private static final Map<String, SequenceGenerator> GENERATORS = new ConcurrentHashMap<String, SequenceGenerator>();

    private SequenceGeneratorRepository() { }

    public static SequenceGenerator get(String generatorName)
    {
        return GENERATORS.get(generatorName);
    }

    /** Creates the generators of the table's generated columns that are not registered yet. */
    public static synchronized void initGeneratorValues(TableDefinition td) throws SQLException
    {
        for (ColumnDefinition cd : td.getColumnList()) {
            if (cd.getUniqueValueGeneration() == null) {
                continue;
            }
            String name = cd.getUniqueValueGeneration().getGeneratorName();
            if (GENERATORS.containsKey(name)) {
                continue;
            }
            long max = 0;
            try (Connection conn = RelationalAPI.getInstance().newConnection();
                 Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT MAX(`" + cd.getColumnName() + "`) FROM `" + td.getTableName() + "`")) {
                if (rs.next()) {
                    max = rs.getLong(1);
                }
            }
            GENERATORS.put(name, new SequenceGenerator(name, max, !"BIGINT".equals(cd.getDataType())));
        }
    }

    public static void remove(String generatorName)
    {
        GENERATORS.remove(generatorName);
    }
}
