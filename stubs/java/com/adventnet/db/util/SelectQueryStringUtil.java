/*
 * Stand-in for the vendor framework's store of SQL string templates: SQL texts kept under a key,
 * with ${name} variables that the caller fills. The templates are those of the table views' file
 * (TableViewConfig: <template name="key">), e.g. the "<CVNAME>_Count" templates that count the
 * rows of an SQL view.
 */
package com.adventnet.db.util;

import com.adventnet.client.components.table.web.TableViewConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectQueryStringUtil
{
    /** A ${variable}: anything up to the closing brace. */
    public static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private SelectQueryStringUtil() { }

    /** Whether a template is kept under this key. */
    public static boolean containsKey(String key)
    {
        return TableViewConfig.getTemplate(key) != null;
    }

    /** The template's text, or null when there is none. */
    public static String getSQLString(String key)
    {
        return TableViewConfig.getTemplate(key);
    }

    /** The names of the template's variables, each once, in the order they first appear. */
    public static String[] getTemplatesForKey(String key)
    {
        String sql = TableViewConfig.getTemplate(key);
        if (sql == null) {
            return new String[0];
        }
        return getVariables(sql).toArray(new String[0]);
    }

    /** The variables of an SQL text, each once, in the order they first appear. */
    public static List<String> getVariables(String sql)
    {
        Set<String> names = new LinkedHashSet<String>();
        Matcher m = VARIABLE.matcher(sql);
        while (m.find()) {
            names.add(m.group(1));
        }
        return new ArrayList<String>(names);
    }

    /**
     * The template with every ${variable} replaced by the map's value for it (String.valueOf); a
     * variable the map lacks, or maps to null, becomes empty text. Null when there is no template.
     */
    public static String replaceAllTemplatesForKey(String key, Map templates)
    {
        String sql = TableViewConfig.getTemplate(key);
        if (sql == null) {
            return null;
        }
        return replaceAll(sql, templates, false);
    }

    /**
     * Replaces the variables of an SQL text by the map's values. With keepMissing, a variable the
     * map does not hold stays as it is (for a later pass).
     */
    public static String replaceAll(String sql, Map values, boolean keepMissing)
    {
        Matcher m = VARIABLE.matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String rep;
            if (values != null && values.containsKey(name)) {
                Object v = values.get(name);
                rep = v == null ? "" : String.valueOf(v);
            } else {
                rep = keepMissing ? m.group() : "";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
