/*
 * Stand-in for the vendor framework's placeholder of a generated key: it stands in a Row until the
 * key is generated, and can be shared by other rows that refer to the key.
 */
package com.adventnet.persistence.internal;

public class UniqueValueHolder
{
    private String generatorName;
    private String tableName;
    private Object value;
    private boolean generated;

    public String getGeneratorName() { return generatorName; }
    public void setGeneratorName(String generatorName) { this.generatorName = generatorName; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public boolean isGenerated() { return generated; }
    public void setGenerated(boolean generated) { this.generated = generated; }

    @Override
    public String toString()
    {
        return generated ? String.valueOf(value) : "<UVH " + generatorName + ">";
    }
}
