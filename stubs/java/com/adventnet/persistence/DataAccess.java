/*
 * Stand-in for the vendor framework's static data access: key generation, the JTA transaction
 * manager, and creating and dropping tables at run time (CREATE TABLE from a TableDefinition,
 * registered in the metadata and in TableDetails).
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.persistence.internal.ThreadTransactionManager;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.transaction.TransactionManager;

/**
 * Static helpers for reads, key generation, transactions and table creation. Reads go to the
 * PersistenceBean singleton, and the transaction manager comes from ThreadTransactionManager.
 * generateValues gives each row placeholder that is not yet generated the next value of its named
 * sequence generator; when that generator is not registered yet, it first sets up the generators
 * from the table's definition. createTable builds a MariaDB CREATE TABLE IF NOT EXISTS statement
 * with backtick-quoted names and writes a TableDetails entry with INSERT IGNORE. It then removes
 * the definition MetaDataUtil holds, reads it again, and throws when none comes back. dropTable
 * undoes both steps and removes the sequence generators of the table's columns.
 */
public class DataAccess
{
    private DataAccess() { }

    public static TransactionManager getTransactionManager()
    {
        return ThreadTransactionManager.getInstance();
    }

    public static DataObject constructDataObject() { return new WritableDataObject(); }

    public static DataObject get(SelectQuery query) throws DataAccessException
    {
        return PersistenceBean.getInstance().get(query);
    }

    /** Generates a value into each placeholder of the row that has none yet. */
    public static void generateValues(Row row) throws DataAccessException
    {
        for (Object v : row.getValues()) {
            if (!(v instanceof UniqueValueHolder) || ((UniqueValueHolder) v).isGenerated()) {
                continue;
            }
            UniqueValueHolder h = (UniqueValueHolder) v;
            SequenceGenerator gen = SequenceGeneratorRepository.get(h.getGeneratorName());
            if (gen == null) {
                try {
                    SequenceGeneratorRepository.initGeneratorValues(MetaDataUtil.getDefinition(h.getTableName()));
                } catch (SQLException e) {
                    throw new DataAccessException("Cannot start the generator " + h.getGeneratorName(), e);
                }
                gen = SequenceGeneratorRepository.get(h.getGeneratorName());
            }
            h.setValue(gen.nextValue());
            h.setGenerated(true);
        }
    }

    public static void createTable(String moduleName, TableDefinition td) throws DataAccessException
    {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `").append(td.getTableName()).append("` (");
        List<ColumnDefinition> cols = td.getColumnList();
        for (int i = 0; i < cols.size(); i++) {
            ColumnDefinition cd = cols.get(i);
            sql.append(i > 0 ? ", " : "").append('`').append(cd.getColumnName()).append("` ").append(sqlType(cd));
            if (!cd.isNullable()) {
                sql.append(" NOT NULL");
            }
            if (cd.getUniqueValueGeneration() != null) {
                sql.append(" AUTO_INCREMENT");
            } else if (cd.getDefaultValue() != null) {
                sql.append(" DEFAULT ").append(Criteria.literal(cd.getDefaultValue()));
            }
        }
        if (td.getPrimaryKey() != null && !td.getPrimaryKey().getColumnList().isEmpty()) {
            sql.append(", PRIMARY KEY ").append(columnList(td.getPrimaryKey().getColumnList()));
        }
        for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
            sql.append(", UNIQUE KEY `").append(uk.getName()).append("` ").append(columnList(uk.getColumns()));
        }
        for (IndexDefinition idx : td.getIndexes()) {
            sql.append(", KEY `").append(idx.getName()).append("` ").append(columnList(idx.getColumns()));
        }
        sql.append(')');
        try (Connection conn = RelationalAPI.getInstance().newConnection()) {
            try (Statement st = conn.createStatement()) {
                st.execute(sql.toString());
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT IGNORE INTO TableDetails (TABLE_NAME, DISPLAY_NAME, DESCRIPTION, MODULE_NAME) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, td.getTableName());
                ps.setString(2, td.getDisplayName());
                ps.setString(3, td.getDescription());
                ps.setString(4, moduleName);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot create the table " + td.getTableName() + ": " + e.getMessage(), e);
        }
        MetaDataUtil.removeTableDefinition(td.getTableName());
        if (MetaDataUtil.getDefinition(td.getTableName()) == null) {
            throw new DataAccessException("The table " + td.getTableName() + " was not created");
        }
    }

    public static void dropTable(String tableName) throws DataAccessException
    {
        TableDefinition td = MetaDataUtil.getDefinition(tableName);
        try (Connection conn = RelationalAPI.getInstance().newConnection()) {
            try (Statement st = conn.createStatement()) {
                st.execute("DROP TABLE IF EXISTS `" + tableName + "`");
            }
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM TableDetails WHERE TABLE_NAME = ?")) {
                ps.setString(1, tableName);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot drop the table " + tableName + ": " + e.getMessage(), e);
        }
        MetaDataUtil.removeTableDefinition(tableName);
        if (td != null) {
            for (ColumnDefinition cd : td.getColumnList()) {
                if (cd.getUniqueValueGeneration() != null) {
                    SequenceGeneratorRepository.remove(cd.getUniqueValueGeneration().getGeneratorName());
                }
            }
        }
    }

    private static String columnList(List<String> cols)
    {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < cols.size(); i++) {
            sb.append(i > 0 ? ", " : "").append('`').append(cols.get(i)).append('`');
        }
        return sb.append(')').toString();
    }

    private static String sqlType(ColumnDefinition cd)
    {
        String type = cd.getDataType() == null ? "CHAR" : cd.getDataType();
        switch (type) {
            case "BOOLEAN": return "TINYINT(1)";
            case "TINYINT": return "TINYINT";
            case "INTEGER": return "INT";
            case "BIGINT": return "BIGINT";
            case "FLOAT": return "FLOAT";
            case "DOUBLE": return "DOUBLE";
            case "TIMESTAMP": return "DATETIME";
            case "DATE": return "DATE";
            case "BLOB": return "BLOB";
            default:
                int len = cd.getMaxLength();
                if (len <= 0) {
                    return "VARCHAR(255)";
                }
                return len < 65535 ? "VARCHAR(" + len + ")" : len == 65535 ? "TEXT" : "MEDIUMTEXT";
        }
    }
}
