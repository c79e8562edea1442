/*
 * Stand-in for the vendor framework's metadata registry. Table definitions are read back from the
 * live MariaDB schema (information_schema) the first time a table is asked for; the mixed-case
 * table names come from the TableDetails table, since lower_case_table_names=1 lowercases them in
 * the catalogue. Tables created or dropped through DataAccess are registered here.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil
{
    private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<String, TableDefinition>();

    private MetaDataUtil() { }

    /** The table's definition, or null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException
    {
        if (tableName == null) {
            return null;
        }
        TableDefinition td = DEFINITIONS.get(tableName.toLowerCase());
        if (td != null) {
            return td;
        }
        try (Connection conn = RelationalAPI.getInstance().newConnection()) {
            td = load(conn, tableName);
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read the definition of " + tableName, e);
        }
        if (td != null) {
            DEFINITIONS.put(tableName.toLowerCase(), td);
        }
        return td;
    }

    /** Like getTableDefinitionByName, with a lookup failure taken as an unknown table. */
    public static TableDefinition getDefinition(String tableName)
    {
        try {
            return getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void addTableDefinition(TableDefinition td) { DEFINITIONS.put(td.getTableName().toLowerCase(), td); }

    public static void removeTableDefinition(String tableName) { DEFINITIONS.remove(tableName.toLowerCase()); }

    /** Of two tables, the one the other refers to by a foreign key; null when neither does. */
    public static String getMasterTableName(String table1, String table2) throws MetaDataException
    {
        if (!getForeignKeys(table1, table2).isEmpty()) {
            return getTableDefinitionByName(table1).getTableName();
        }
        if (!getForeignKeys(table2, table1).isEmpty()) {
            return getTableDefinitionByName(table2).getTableName();
        }
        return null;
    }

    /** Of two tables, the one that refers to the other by a foreign key; null when neither does. */
    public static String getSlaveTableName(String table1, String table2) throws MetaDataException
    {
        String master = getMasterTableName(table1, table2);
        if (master == null) {
            return null;
        }
        return master.equalsIgnoreCase(table1) ? getTableDefinitionByName(table2).getTableName()
                : getTableDefinitionByName(table1).getTableName();
    }

    /** The foreign keys of the slave table that refer to the master table. */
    public static List<ForeignKeyDefinition> getForeignKeys(String masterTable, String slaveTable) throws MetaDataException
    {
        List<ForeignKeyDefinition> fks = new ArrayList<ForeignKeyDefinition>();
        TableDefinition slave = getTableDefinitionByName(slaveTable);
        if (slave == null) {
            return fks;
        }
        for (ForeignKeyDefinition fk : slave.getForeignKeyList()) {
            if (fk.getMasterTableName().equalsIgnoreCase(masterTable)) {
                fks.add(fk);
            }
        }
        return fks;
    }

    // ---------------------------------------------------------------- reading the catalogue

    private static TableDefinition load(Connection conn, String tableName) throws SQLException
    {
        String schema = RelationalAPI.getInstance().getDatabaseName();
        String lower = tableName.toLowerCase();
        TableDefinition td = new TableDefinition();
        td.setTableName(mixedCaseName(conn, tableName));
        try (PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, COLUMN_TYPE, "
                + "CHARACTER_MAXIMUM_LENGTH, IS_NULLABLE, COLUMN_DEFAULT, EXTRA FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, schema);
            ps.setString(2, lower);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ColumnDefinition cd = new ColumnDefinition();
                    cd.setTableName(td.getTableName());
                    cd.setColumnName(rs.getString(1));
                    String type = dataType(rs.getString(2), rs.getString(3));
                    cd.setDataType(type);
                    cd.setSQLType(sqlType(type));
                    long len = rs.getLong(4);
                    cd.setMaxLength(rs.wasNull() ? -1 : (int) Math.min(len, Integer.MAX_VALUE));
                    cd.setNullable("YES".equals(rs.getString(5)));
                    cd.setDefaultValue(defaultValue(rs.getString(6), type));
                    if (rs.getString(7) != null && rs.getString(7).toLowerCase().contains("auto_increment")) {
                        UniqueValueGeneration uvg = new UniqueValueGeneration();
                        uvg.setGeneratorName(td.getTableName() + "_" + cd.getColumnName());
                        cd.setUniqueValueGeneration(uvg);
                    }
                    td.addColumnDefinition(cd);
                }
            }
        }
        if (td.getColumnList().isEmpty()) {
            return null;
        }
        Map<String, List<String>> indexes = new LinkedHashMap<String, List<String>>();
        Map<String, Boolean> unique = new LinkedHashMap<String, Boolean>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT INDEX_NAME, NON_UNIQUE, COLUMN_NAME FROM "
                + "information_schema.STATISTICS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY INDEX_NAME, SEQ_IN_INDEX")) {
            ps.setString(1, schema);
            ps.setString(2, lower);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    indexes.computeIfAbsent(name, k -> new ArrayList<String>()).add(rs.getString(3));
                    unique.put(name, rs.getInt(2) == 0);
                }
            }
        }
        for (Map.Entry<String, List<String>> e : indexes.entrySet()) {
            if (e.getKey().equals("PRIMARY")) {
                PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                pk.setName(td.getTableName() + "_PK");
                pk.setTableName(td.getTableName());
                for (String c : e.getValue()) {
                    pk.addColumnName(c);
                    td.getColumnDefinitionByName(c).setKey(true);
                }
                td.setPrimaryKey(pk);
            } else if (unique.get(e.getKey())) {
                UniqueKeyDefinition uk = new UniqueKeyDefinition();
                uk.setName(e.getKey());
                for (String c : e.getValue()) {
                    uk.addColumn(c);
                }
                if (e.getValue().size() == 1) {
                    td.getColumnDefinitionByName(e.getValue().get(0)).setUnique(true);
                }
                td.addUniqueKey(uk);
            } else {
                IndexDefinition idx = new IndexDefinition();
                idx.setName(e.getKey());
                for (String c : e.getValue()) {
                    idx.addColumn(c);
                }
                td.addIndex(idx);
            }
        }
        if (td.getPrimaryKey() == null) {
            td.setPrimaryKey(new PrimaryKeyDefinition());
        }
        Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<String, ForeignKeyDefinition>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT CONSTRAINT_NAME, COLUMN_NAME, REFERENCED_TABLE_NAME, "
                + "REFERENCED_COLUMN_NAME FROM information_schema.KEY_COLUMN_USAGE WHERE TABLE_SCHEMA = ? AND "
                + "TABLE_NAME = ? AND REFERENCED_TABLE_NAME IS NOT NULL ORDER BY CONSTRAINT_NAME, ORDINAL_POSITION")) {
            ps.setString(1, schema);
            ps.setString(2, lower);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ForeignKeyDefinition fk = fks.get(rs.getString(1));
                    if (fk == null) {
                        fk = new ForeignKeyDefinition();
                        fk.setName(rs.getString(1));
                        fk.setSlaveTableName(td.getTableName());
                        fk.setMasterTableName(mixedCaseName(conn, rs.getString(3)));
                        fks.put(rs.getString(1), fk);
                    }
                    fk.getFkColumns().add(rs.getString(2));
                    fk.getFkRefColumns().add(rs.getString(4));
                }
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT CONSTRAINT_NAME, DELETE_RULE FROM "
                + "information_schema.REFERENTIAL_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = ? AND TABLE_NAME = ?")) {
            ps.setString(1, schema);
            ps.setString(2, lower);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ForeignKeyDefinition fk = fks.get(rs.getString(1));
                    if (fk != null) {
                        String rule = rs.getString(2);
                        fk.setConstraints("CASCADE".equals(rule) ? ForeignKeyDefinition.ON_DELETE_CASCADE
                                : "SET NULL".equals(rule) ? ForeignKeyDefinition.ON_DELETE_SET_NULL
                                : ForeignKeyDefinition.ON_DELETE_RESTRICT);
                    }
                }
            }
        }
        for (ForeignKeyDefinition fk : fks.values()) {
            td.addForeignKey(fk);
        }
        return td;
    }

    private static String mixedCaseName(Connection conn, String tableName) throws SQLException
    {
        try (PreparedStatement ps = conn.prepareStatement("SELECT TABLE_NAME FROM TableDetails WHERE TABLE_NAME = ?")) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : tableName;
            }
        }
    }

    private static String dataType(String dataType, String columnType)
    {
        String t = dataType.toLowerCase();
        if (t.equals("tinyint")) {
            return columnType.toLowerCase().startsWith("tinyint(1)") ? "BOOLEAN" : "TINYINT";
        }
        if (t.equals("smallint") || t.equals("mediumint") || t.equals("int") || t.equals("integer")) {
            return "INTEGER";
        }
        if (t.equals("bigint")) {
            return "BIGINT";
        }
        if (t.equals("float")) {
            return "FLOAT";
        }
        if (t.equals("double") || t.equals("decimal") || t.equals("real")) {
            return "DOUBLE";
        }
        if (t.equals("datetime") || t.equals("timestamp")) {
            return "TIMESTAMP";
        }
        if (t.equals("date")) {
            return "DATE";
        }
        if (t.endsWith("blob") || t.endsWith("binary")) {
            return "BLOB";
        }
        return "CHAR";
    }

    private static int sqlType(String type)
    {
        switch (type) {
            case "BOOLEAN": return Types.BOOLEAN;
            case "TINYINT": return Types.TINYINT;
            case "INTEGER": return Types.INTEGER;
            case "BIGINT": return Types.BIGINT;
            case "FLOAT": return Types.FLOAT;
            case "DOUBLE": return Types.DOUBLE;
            case "TIMESTAMP": return Types.TIMESTAMP;
            case "DATE": return Types.DATE;
            case "BLOB": return Types.BLOB;
            default: return Types.VARCHAR;
        }
    }

    private static Object defaultValue(String literal, String type)
    {
        if (literal == null || literal.equalsIgnoreCase("NULL")) {
            return null;
        }
        String v = literal;
        if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
            v = v.substring(1, v.length() - 1).replace("''", "'");
        }
        if (type.equals("TIMESTAMP") && v.toLowerCase().startsWith("current_timestamp")) {
            return null;
        }
        return convert(v, type);
    }

    /** A value converted to the Java class of a framework data type. */
    public static Object convert(Object value, String type)
    {
        if (value == null || type == null) {
            return value;
        }
        try {
            switch (type) {
                case "BOOLEAN":
                    if (value instanceof Boolean) {
                        return value;
                    }
                    if (value instanceof Number) {
                        return ((Number) value).intValue() != 0;
                    }
                    String s = value.toString().trim();
                    return s.equalsIgnoreCase("true") || s.equals("1");
                case "TINYINT":
                case "INTEGER":
                    if (value instanceof Integer) {
                        return value;
                    }
                    return value instanceof Number ? Integer.valueOf(((Number) value).intValue())
                            : value instanceof Boolean ? Integer.valueOf((Boolean) value ? 1 : 0)
                            : Integer.valueOf(new BigDecimal(value.toString().trim()).intValue());
                case "BIGINT":
                    if (value instanceof Long) {
                        return value;
                    }
                    return value instanceof Number ? Long.valueOf(((Number) value).longValue())
                            : value instanceof java.util.Date ? Long.valueOf(((java.util.Date) value).getTime())
                            : Long.valueOf(new BigDecimal(value.toString().trim()).longValue());
                case "FLOAT":
                    if (value instanceof Float) {
                        return value;
                    }
                    return value instanceof Number ? Float.valueOf(((Number) value).floatValue())
                            : Float.valueOf(value.toString().trim());
                case "DOUBLE":
                    if (value instanceof Double) {
                        return value;
                    }
                    return value instanceof Number ? Double.valueOf(((Number) value).doubleValue())
                            : Double.valueOf(value.toString().trim());
                case "TIMESTAMP":
                    if (value instanceof java.sql.Timestamp) {
                        return value;
                    }
                    if (value instanceof java.util.Date) {
                        return new java.sql.Timestamp(((java.util.Date) value).getTime());
                    }
                    if (value instanceof Number) {
                        return new java.sql.Timestamp(((Number) value).longValue());
                    }
                    if (value instanceof java.time.LocalDateTime) {
                        return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
                    }
                    return java.sql.Timestamp.valueOf(value.toString().trim());
                case "DATE":
                    if (value instanceof java.sql.Date) {
                        return value;
                    }
                    if (value instanceof java.util.Date) {
                        return new java.sql.Date(((java.util.Date) value).getTime());
                    }
                    if (value instanceof java.time.LocalDate) {
                        return java.sql.Date.valueOf((java.time.LocalDate) value);
                    }
                    return java.sql.Date.valueOf(value.toString().trim());
                case "CHAR":
                    return value instanceof String ? value : value.toString();
                default:
                    return value;
            }
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
