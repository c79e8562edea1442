/*
 * Stand-in for the vendor framework's generator registry, keyed by generator name and seeded above
 * every value the table has held: its largest value and its auto-increment counter (which keeps
 * counting past deleted rows), over the table and its per-day copies <table>_yyMMdd, whose rows
 * take their keys from the table's generator.
 */
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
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
            try (Connection conn = RelationalAPI.getInstance().newConnection()) {
                List<String> tables = new ArrayList<String>();
                try (PreparedStatement ps = conn.prepareStatement("SELECT TABLE_NAME, AUTO_INCREMENT FROM information_schema.TABLES"
                        + " WHERE TABLE_SCHEMA = DATABASE() AND (TABLE_NAME = ? OR TABLE_NAME REGEXP ?)")) {
                    ps.setString(1, td.getTableName().toLowerCase());
                    ps.setString(2, "^" + td.getTableName().toLowerCase() + "_[0-9]{6}$");
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            tables.add(rs.getString(1));
                            max = Math.max(max, rs.getLong(2) - 1);
                        }
                    }
                }
                for (String table : tables) {
                    try (Statement st = conn.createStatement();
                         ResultSet rs = st.executeQuery("SELECT MAX(`" + cd.getColumnName() + "`) FROM `" + table + "`")) {
                        if (rs.next()) {
                            max = Math.max(max, rs.getLong(1));
                        }
                    }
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
