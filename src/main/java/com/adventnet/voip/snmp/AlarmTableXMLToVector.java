/*
 * Moves the agent's alarm table between an XML file and the AlarmTableRequestHandler. readFromFile
 * parses each row element into a Hashtable keyed by Integer column number plus the string key
 * "instance", and buffers these in the shared rows vector. addRowsToTable then hands each buffered
 * row to the handler. Rows read before a handler exists stay in the vector until
 * setTableRequestHandler supplies one, so either call order loads them. writeIntoFile works the
 * other way, rebuilding the whole file from the handler's table model. The three public methods
 * synchronize on the instance, which guards rows and handler.
 */
package com.adventnet.voip.snmp;

import com.adventnet.snmp.snmp2.agent.TableUpdateListener;
import com.adventnet.utils.agent.AgentTableModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the alarm table in a file (AlarmTable.xml under agentDir/xmlFiles/AdventNet-VQManager-MIB):
 * readFromFile loads the stored rows, setTableRequestHandler puts them into the handler's table, and
 * writeIntoFile (the handler's update listener) saves the table's rows again. The file holds one
 * row element per alarm:
 * <pre>
 * &lt;AlarmTable&gt;
 *   &lt;row instance="7"&gt;&lt;alarmID&gt;7&lt;/alarmID&gt;&lt;alarmProfile&gt;...&lt;/alarmProfile&gt;
 *     &lt;alarmCreatedTime&gt;07e9011e0f1e000a2b0000&lt;/alarmCreatedTime&gt; ... &lt;alarmRowStatus&gt;1&lt;/alarmRowStatus&gt;&lt;/row&gt;
 * &lt;/AlarmTable&gt;
 * </pre>
 * Integer columns are decimal, DateAndTime columns hexadecimal octets, text columns plain text.
 */
public class AlarmTableXMLToVector implements TableUpdateListener
{
    private static final Logger OUT = Logger.getLogger(AlarmTableXMLToVector.class.getName());

    /** Element names of columns 1 to 10. */
    static final String[] COLUMN_NAMES = {null, "alarmID", "alarmProfile", "alarmSeverity", "alarmMessage",
        "alarmCreatedTime", "alarmValue", "alarmStartPeriod", "alarmEndTime", "alarmtotalCalls", "alarmRowStatus"};
    /**
     * Columns parsed as decimal Integers on reading: alarmID, alarmSeverity, alarmtotalCalls and
     * alarmRowStatus; any column in neither array is kept as raw text.
     */
    private static final int[] INTEGER_COLUMNS = {1, 3, 9, 10};
    /**
     * DateAndTime columns, stored in the file as hexadecimal octets and read back into byte
     * arrays.
     */
    private static final int[] OCTET_COLUMNS = {5, 7, 8};

    private final File file;
    private final AdventNet_VQManager_Agent agent;
    /** The rows read from the file, each a Hashtable of column number -> value, plus "instance". */
    private final Vector rows = new Vector();
    /**
     * Null until setTableRequestHandler is called; while it is null, readFromFile only buffers
     * rows and writeIntoFile writes nothing.
     */
    private AlarmTableRequestHandler handler;

    public AlarmTableXMLToVector(String dir, String fileName, AdventNet_VQManager_Agent agent)
    {
        this.file = new File(dir, fileName);
        this.agent = agent;
    }

    public File getFile()
    {
        return file;
    }

    /**
     * Reads the rows stored in the file (none when it does not exist) and returns them. When the
     * handler is already set they go into its table at once. A file that cannot be parsed is kept
     * as AlarmTable.xml.bad and the exception is thrown.
     */
    public synchronized Vector readFromFile() throws Exception
    {
        // Clearing first makes a second read replace the buffer instead of appending to it; a
        // missing file returns an empty vector without touching the handler's table.
        rows.clear();
        if (!file.isFile()) {
            return rows;
        }
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity expansion is off and DOCTYPE declarations are rejected, so a file carrying a
            // DTD fails to parse and takes the .bad path below.
            dbf.setExpandEntityReferences(false);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(file);
        } catch (Exception e) {
            // The copy replaces any earlier .bad file and leaves the original in place; because
            // rows was already cleared, nothing is loaded when the exception is rethrown.
            File bad = new File(file.getPath() + ".bad");
            Files.copy(file.toPath(), bad.toPath(), StandardCopyOption.REPLACE_EXISTING);
            OUT.log(Level.WARNING, "Cannot read the alarm table " + file + "; kept as " + bad, e);
            throw e;
        }
        // getElementsByTagName searches every descendant, so row elements are collected at any
        // depth, in document order.
        NodeList rowNodes = doc.getDocumentElement().getElementsByTagName("row");
        for (int i = 0; i < rowNodes.getLength(); i++) {
            Element rowElement = (Element) rowNodes.item(i);
            // A row with a non-numeric integer or a malformed hex column is logged and skipped,
            // and the remaining rows still load.
            try {
                rows.addElement(readRow(rowElement));
            } catch (RuntimeException e) {
                OUT.log(Level.WARNING, "Skipping an unreadable row of " + file + ": " + e);
            }
        }
        OUT.log(Level.FINE, "{0} alarm rows read from {1}", new Object[]{Integer.valueOf(rows.size()), file});
        if (handler != null) {
            addRowsToTable();
        }
        return rows;
    }

    private static Hashtable readRow(Element rowElement)
    {
        Hashtable row = new Hashtable();
        // By the DOM rules a missing attribute yields the empty string, which is what the fallback
        // below tests for.
        row.put("instance", rowElement.getAttribute("instance"));
        for (Node n = rowElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // Unknown element names are ignored, so extra elements in a row do not stop it from
            // loading.
            int column = columnOf(n.getNodeName());
            if (column < 0) {
                continue;
            }
            String text = n.getTextContent();
            // Integer and octet text is trimmed, but text columns keep their whitespace as
            // written.
            if (contains(INTEGER_COLUMNS, column)) {
                row.put(Integer.valueOf(column), Integer.valueOf(text.trim()));
            } else if (contains(OCTET_COLUMNS, column)) {
                row.put(Integer.valueOf(column), fromHex(text.trim()));
            } else {
                row.put(Integer.valueOf(column), text);
            }
        }
        // For example, a row element with no instance attribute and containing alarmID 7 gets the
        // instance "7"; a row with neither is rejected.
        if (((String) row.get("instance")).length() == 0 && row.get(Integer.valueOf(1)) != null) {
            row.put("instance", String.valueOf(row.get(Integer.valueOf(1))));
        }
        if (((String) row.get("instance")).length() == 0) {
            throw new IllegalArgumentException("a row without instance and alarmID");
        }
        return row;
    }

    /** Gives the rows read from the file to the handler's table. */
    public synchronized void setTableRequestHandler(AlarmTableRequestHandler tableHandler)
    {
        // Setting the handler loads the buffered rows at once; calling this again offers the same
        // rows once more.
        this.handler = tableHandler;
        addRowsToTable();
    }

    private void addRowsToTable()
    {
        for (int i = 0; i < rows.size(); i++) {
            Hashtable row = (Hashtable) rows.elementAt(i);
            String instance = (String) row.get("instance");
            // A row stored without alarmRowStatus is added with status 1.
            Integer status = (Integer) row.get(Integer.valueOf(10));
            boolean added;
            try {
                // The arguments follow the instance and then columns 1 to 10 in order, with casts
                // matching the types readRow produced; a failing row is logged and skipped.
                added = handler.createAndAddAlarmEntry(instance,
                        (Integer) row.get(Integer.valueOf(1)),
                        (String) row.get(Integer.valueOf(2)),
                        (Integer) row.get(Integer.valueOf(3)),
                        (String) row.get(Integer.valueOf(4)),
                        (byte[]) row.get(Integer.valueOf(5)),
                        (String) row.get(Integer.valueOf(6)),
                        (byte[]) row.get(Integer.valueOf(7)),
                        (byte[]) row.get(Integer.valueOf(8)),
                        (Integer) row.get(Integer.valueOf(9)),
                        status == null ? Integer.valueOf(1) : status);
            } catch (RuntimeException e) {
                OUT.log(Level.WARNING, "Skipping alarm row " + instance + " of " + file + ": " + e);
                continue;
            }
            if (!added) {
                OUT.log(Level.FINE, "Alarm row {0} is already in the table", instance);
            }
        }
    }

    /** Saves every row of the handler's table to the file (through a temporary file). */
    public synchronized void writeIntoFile()
    {
        // With no handler there is no table to save, so no file is written.
        if (handler == null) {
            return;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("AlarmTable");
            doc.appendChild(root);
            AgentTableModel model = handler.getTableModel();
            int count = 0;
            // Walks the table model from its first entry, stepping by each entry's instance OID
            // until getNext returns null.
            for (AlarmEntry e = (AlarmEntry) model.getFirstEntry(); e != null; e = (AlarmEntry) model.getNext(e.getInstanceOID())) {
                Element row = doc.createElement("row");
                row.setAttribute("instance", com.adventnet.utils.agent.utils.intArrayToString(e.getInstanceOID()));
                Hashtable values = e.getAttributes();
                for (int column = 1; column < COLUMN_NAMES.length; column++) {
                    Object value = values.get(Integer.valueOf(column));
                    // Null columns are left out, so reading the file back leaves them absent.
                    if (value == null) {
                        continue;
                    }
                    Element cell = doc.createElement(COLUMN_NAMES[column]);
                    // Byte arrays become hex text, e.g. {7, -23} becomes "07e9"; every other value
                    // becomes its string form with the characters XML cannot hold removed.
                    cell.setTextContent(value instanceof byte[] ? toHex((byte[]) value) : xmlText(String.valueOf(value)));
                    row.appendChild(cell);
                }
                root.appendChild(row);
                count++;
            }
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The document is written to a temporary file and then moved over the real one in one
            // step, so an interrupted write leaves the previous file as it was.
            File tmp = new File(dir, file.getName() + ".tmp");
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            try (OutputStream out = new FileOutputStream(tmp)) {
                t.transform(new DOMSource(doc), new StreamResult(out));
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            OUT.log(Level.FINE, "{0} alarm rows written to {1}", new Object[]{Integer.valueOf(count), file});
        } catch (Exception e) {
            // Errors are logged, not thrown, so saving the table never fails its caller.
            OUT.log(Level.WARNING, "Cannot write the alarm table to " + file, e);
        }
    }

    /**
     * Returns -1 for an unknown element name; index 0 is skipped because it holds null.
     */
    private static int columnOf(String name)
    {
        for (int i = 1; i < COLUMN_NAMES.length; i++) {
            if (COLUMN_NAMES[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean contains(int[] array, int value)
    {
        for (int v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /** The text without the characters XML 1.0 cannot hold. */
    private static String xmlText(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Keeps tab, LF and CR plus every char from 0x20 upward except U+FFFE and U+FFFF; all
            // other control characters are dropped.
            if (c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c != 0xfffe && c != 0xffff)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String toHex(byte[] octets)
    {
        StringBuilder sb = new StringBuilder(octets.length * 2);
        for (byte b : octets) {
            // For example, byte -23 (0xe9) gives the high nibble 14, written 'e', and the low
            // nibble 9, written '9'; forDigit produces lowercase letters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    static byte[] fromHex(String hex)
    {
        // Each pair of characters is parsed in base 16, so "07e9" gives {7, -23}; non-hex
        // characters throw NumberFormatException, and an empty string gives an empty array.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + hex);
        }
        byte[] octets = new byte[hex.length() / 2];
        for (int i = 0; i < octets.length; i++) {
            octets[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return octets;
    }
}
