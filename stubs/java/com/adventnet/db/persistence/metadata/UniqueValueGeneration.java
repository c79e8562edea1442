/*
 * Stand-in for the vendor framework's key generation setting: the generator that fills a column.
 */
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration
{
    private String generatorName;
    private String nameColumn;

    public String getGeneratorName() { return generatorName; }
    public void setGeneratorName(String generatorName) { this.generatorName = generatorName; }
    public String getNameColumn() { return nameColumn; }
    public void setNameColumn(String nameColumn) { this.nameColumn = nameColumn; }
}
