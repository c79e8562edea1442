/*
 * Stand-in for the vendor framework's column metadata. The data type is one of the framework's
 * type names (INTEGER, TINYINT, BIGINT, FLOAT, DOUBLE, BOOLEAN, CHAR, TIMESTAMP, DATE, BLOB); the
 * default value is typed to match it.
 */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition
{
    private String tableName;
    private String columnName;
    private String description;
    private String displayName;
    private String dataType;
    private int sqlType;
    private int maxLength = -1;
    private Object defaultValue;
    private Object allowedValues;
    private boolean nullable = true;
    private String constraints;
    private boolean unique;
    private boolean key;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public String getColumnName() { return columnName; }
    public void setColumnName(String columnName) { this.columnName = columnName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }
    public int getSQLType() { return sqlType; }
    public void setSQLType(int sqlType) { this.sqlType = sqlType; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
    public Object getAllowedValues() { return allowedValues; }
    public void setAllowedValues(Object allowedValues) { this.allowedValues = allowedValues; }
    public boolean isNullable() { return nullable; }
    public void setNullable(boolean nullable) { this.nullable = nullable; }
    public String getConstraints() { return constraints; }
    public void setConstraints(String constraints) { this.constraints = constraints; }
    public boolean isUnique() { return unique; }
    public void setUnique(boolean unique) { this.unique = unique; }
    public boolean isKey() { return key; }
    public void setKey(boolean key) { this.key = key; }
    public UniqueValueGeneration getUniqueValueGeneration() { return uniqueValueGeneration; }
    public void setUniqueValueGeneration(UniqueValueGeneration uvg) { this.uniqueValueGeneration = uvg; }
}
