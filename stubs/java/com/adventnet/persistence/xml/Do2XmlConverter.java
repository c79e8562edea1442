/*
 * Stand-in for the vendor framework's data-object export: writes the rows of a data object to an
 * XML file, one element per row named after its table, one attribute per column.
 */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the data object's rows to fileName as indented XML: a root "data" element, one child per
 * row named after its table, one attribute per non-null column.
 */
public class Do2XmlConverter
{
    private Do2XmlConverter() { }

    public static void transform(DataObject dobj, String fileName) throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("data");
        doc.appendChild(root);
        for (Object t : dobj.getTableNames()) {
            for (Iterator it = dobj.getRows((String) t); it.hasNext();) {
                Row row = (Row) it.next();
                Element e = doc.createElement(row.getTableName());
                List<String> cols = row.getColumns();
                for (int i = 0; i < cols.size(); i++) {
                    Object v = row.get(i + 1);
                    if (v != null) {
                        e.setAttribute(cols.get(i), v.toString());
                    }
                }
                root.appendChild(e);
            }
        }
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.INDENT, "yes");
        tf.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
    }
}
