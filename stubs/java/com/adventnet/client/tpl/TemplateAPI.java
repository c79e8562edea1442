/*
 * Stand-in for the vendor web framework's template API: text templates with ${name} variables, the
 * variable handlers that resolve ${HandlerName:argument} variables, and XML templates that yield a
 * data object.
 *
 * An XML template is a root element whose child elements are rows: the element name is the table,
 * each attribute a column (by name) and its value the column's value after substitution; columns
 * not named keep their defaults. An attribute value "${ref:Table.COLUMN}" takes that column of the
 * nearest earlier row of that table (a generated key is shared, so it is filled when added), and
 * "${lookup:Table.COLUMN:KEY=Variable}" that column of the stored row whose KEY column holds the
 * variable's value:
 *
 *   <data-object>
 *     <ViewConfiguration VIEWNAME="${ViewName}" TITLE="${Title}"/>
 *     <AdditionalViewParams VIEWNAME="${ref:ViewConfiguration.VIEWNAME}" PARAMNAME="DayOrHour"
 *                           PARAMVALUE="${DayOrHour}"/>
 *   </data-object>
 */
package com.adventnet.client.tpl;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateAPI
{
    /** Resolves the variables of one handler: ${HandlerName:argument}. */
    public interface VariableHandler
    {
        /**
         * The value of the variable: variableName is the argument after the colon, or, when that is
         * empty, the name the template value stands for (e.g. the report parameter "starttime");
         * variablePosition the 0-based position of the variable in its text; handlerContext what
         * the caller of the substitution passed.
         */
        String getVariableValue(String variableName, int variablePosition, Object handlerContext) throws Exception;
    }

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");
    private static final Map<String, VariableHandler> HANDLERS = new ConcurrentHashMap<String, VariableHandler>();

    private TemplateAPI() { }

    public static void registerVariableHandler(String handlerName, VariableHandler handler)
    {
        HANDLERS.put(handlerName, handler);
    }

    public static VariableHandler getVariableHandler(String handlerName)
    {
        return HANDLERS.get(handlerName);
    }

    /**
     * Replaces the variables of the text: ${name} by the value in variables (a name without a value
     * is left as it is), ${Handler:arg} by the registered handler's answer (an unknown handler is
     * an error). A text that is a single variable whose value is null gives null.
     */
    public static String replaceVariables(String text, Map variables, String name, Object handlerContext)
            throws Exception
    {
        if (text == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        int position = 0;
        boolean whole = false;
        Object single = null;
        while (m.find()) {
            String var = m.group(1);
            String value;
            int colon = var.indexOf(':');
            if (colon > 0 && !var.startsWith("ref:")) {
                String handlerName = var.substring(0, colon);
                VariableHandler h = HANDLERS.get(handlerName);
                if (h == null) {
                    throw new Exception("No variable handler named " + handlerName);
                }
                String arg = var.substring(colon + 1);
                value = h.getVariableValue(arg.length() > 0 ? arg : name, position, handlerContext);
            } else if (variables != null && variables.containsKey(var)) {
                Object v = variables.get(var);
                value = v == null ? null : String.valueOf(v);
            } else {
                value = m.group();
            }
            if (m.start() == 0 && m.end() == text.length()) {
                whole = true;
                single = value;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
            position++;
        }
        m.appendTail(sb);
        if (whole) {
            return (String) single;
        }
        return sb.toString();
    }

    /**
     * Reads the XML template (relativeToHome: a relative path is taken from ${server.home}, default
     * "..") and returns its rows, with the variables replaced, as a data object of rows to add.
     */
    public static DataObject getAsDataObject(String templatePath, boolean relativeToHome, Object handlerContext,
            Map variables) throws Exception
    {
        File f = new File(templatePath);
        if (relativeToHome && !f.isAbsolute()) {
            f = new File(System.getProperty("server.home", ".."), templatePath);
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        WritableDataObject dobj = new WritableDataObject();
        List<Row> rows = new ArrayList<Row>();
        NodeList children = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element el = (Element) n;
            Row row = new Row(el.getTagName());
            NamedNodeMap attrs = el.getAttributes();
            for (int a = 0; a < attrs.getLength(); a++) {
                Node attr = attrs.item(a);
                String raw = attr.getNodeValue();
                if (raw.startsWith("${ref:") && raw.endsWith("}")) {
                    row.set(attr.getNodeName(), reference(rows, raw.substring(6, raw.length() - 1)));
                } else if (raw.startsWith("${lookup:") && raw.endsWith("}")) {
                    row.set(attr.getNodeName(), lookup(raw.substring(9, raw.length() - 1), variables));
                } else {
                    row.set(attr.getNodeName(), replaceVariables(raw, variables, attr.getNodeName(), handlerContext));
                }
            }
            rows.add(row);
            dobj.addRow(row);
        }
        return dobj;
    }

    /** "Table.COLUMN:KEY=Variable": COLUMN of the stored Table row whose KEY is the variable's value. */
    private static Object lookup(String spec, Map variables) throws Exception
    {
        String[] parts = spec.split("[.:=]");
        if (parts.length != 4) {
            throw new Exception("A lookup must be Table.COLUMN:KEY=Variable: " + spec);
        }
        Object key = variables == null ? null : variables.get(parts[3]);
        Row found = LookUpUtil.getPersistence().get(parts[0], new Criteria(new Column(parts[0], parts[2]), key, 0)).getRow(parts[0]);
        if (found == null) {
            throw new Exception("No " + parts[0] + " row with " + parts[2] + " = " + key);
        }
        return found.get(parts[1]);
    }

    private static Object reference(List<Row> rows, String ref) throws Exception
    {
        int dot = ref.indexOf('.');
        if (dot < 1) {
            throw new Exception("A reference must be Table.COLUMN: " + ref);
        }
        String table = ref.substring(0, dot);
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).getTableName().equalsIgnoreCase(table)) {
                return rows.get(i).get(ref.substring(dot + 1));
            }
        }
        throw new Exception("No earlier " + table + " row for the reference " + ref);
    }
}
