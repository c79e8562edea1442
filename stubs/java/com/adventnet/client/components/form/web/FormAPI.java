/*
 * Stand-in for the vendor web framework's form helper: fills a row from the posted form, one request
 * parameter per column, named after the column (exact name, else any case).
 */
package com.adventnet.client.components.form.web;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.Row;

import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class FormAPI
{
    private FormAPI() { }

    /**
     * Sets every column of the row whose parameter was posted. A check box value ("on", "yes",
     * "checked", "true", "1") gives true for a BOOLEAN column, anything else false; an empty value
     * gives null for a column that is not text. Columns whose parameter is absent keep their value,
     * unless clearAbsent is true: then they are set to null (BOOLEAN ones to false, as an unchecked
     * check box posts nothing).
     */
    public static void fillRow(Row row, HttpServletRequest request, boolean clearAbsent)
    {
        TableDefinition td = MetaDataUtil.getDefinition(row.getTableName());
        List<String> columns = row.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            String type = td.getColumnType(column);
            String value = parameter(request, column);
            if (value == null) {
                if (clearAbsent) {
                    row.set(i + 1, "BOOLEAN".equals(type) ? Boolean.FALSE : null);
                }
                continue;
            }
            if ("BOOLEAN".equals(type)) {
                String v = value.trim().toLowerCase();
                row.set(i + 1, Boolean.valueOf(v.equals("on") || v.equals("yes") || v.equals("checked")
                        || v.equals("true") || v.equals("1")));
            } else if (value.trim().length() == 0 && !isText(type)) {
                row.set(i + 1, null);
            } else {
                row.set(i + 1, isText(type) ? value : value.trim());
            }
        }
    }

    private static boolean isText(String type)
    {
        return type == null || type.equals("CHAR") || type.contains("CHAR") || type.contains("TEXT")
                || type.equals("SCHAR") || type.equals("NCHAR");
    }

    private static String parameter(HttpServletRequest request, String column)
    {
        String v = request.getParameter(column);
        if (v != null) {
            return v;
        }
        for (Enumeration<?> en = request.getParameterNames(); en.hasMoreElements();) {
            String p = (String) en.nextElement();
            if (p.equalsIgnoreCase(column)) {
                return request.getParameter(p);
            }
        }
        return null;
    }
}
