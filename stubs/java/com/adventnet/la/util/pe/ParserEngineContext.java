/*
 * Stand-in for the vendor log-parser engine's context: loads the log formats from the rules file
 * (conf/VoIP/CDRParserRules.xml) with the JDK's DOM parser and creates each format's handlers by
 * reflection.
 *
 * Rules file layout (formats are tried in file order; an index is a format's position, 0-based):
 *   <CDRParserRules>
 *     <LogFormat id="1" name="...">
 *       <Pattern>regular expression matched against the whole line</Pattern>
 *       <Fields><Field name="..."/>...</Fields>          one per capturing group, in group order
 *       <Constants><Constant name="$DIRECTIVE{FIELD}" value="..."/>...</Constants>
 *       <Handlers><Handler class="fully.qualified.Name"/>...</Handlers>
 *     </LogFormat>
 *     ...
 *   </CDRParserRules>
 */
package com.adventnet.la.util.pe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ParserEngineContext
{
    private static final Logger LOGGER = Logger.getLogger(ParserEngineContext.class.getName());

    private final List<LogFormat> formats;

    /**
     * Loads the formats of the rules file. A relative path is resolved against the working
     * directory; when no file is there, against <server.home>/bin (the server's working directory)
     * and then against bin/ under the working directory.
     *
     * @param rulesFile path of the rules file
     * @throws IllegalStateException when the file is missing or a format in it is invalid
     */
    public ParserEngineContext(String rulesFile)
    {
        File file = locate(rulesFile);
        try {
            formats = load(file);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the CDR parser rules " + file + ": " + e, e);
        }
        LOGGER.log(Level.INFO, "Loaded {0} log formats from {1}", new Object[]{formats.size(), file});
    }

    /**
     * @param index a format index as returned by FormatIdentifier
     * @return the format at that index
     * @throws IndexOutOfBoundsException when there is no such format
     */
    public LogFormat getLogFormat(int index)
    {
        return formats.get(index);
    }

    int getFormatCount()
    {
        return formats.size();
    }

    private static File locate(String rulesFile)
    {
        if (rulesFile == null) {
            throw new IllegalStateException("No CDR parser rules file given");
        }
        File file = new File(rulesFile);
        if (file.isFile() || file.isAbsolute()) {
            if (!file.isFile()) {
                throw new IllegalStateException("CDR parser rules file not found: " + file);
            }
            return file;
        }
        // The path is meant for the server's working directory, <server.home>/bin. When the process
        // runs elsewhere, resolve it from <server.home>/bin, or from bin/ under the working
        // directory when that is the server's home.
        List<File> tried = new ArrayList<File>();
        tried.add(file.getAbsoluteFile());
        String home = System.getProperty("server.home");
        if (home != null) {
            tried.add(fromBin(new File(home), rulesFile));
        }
        tried.add(fromBin(new File(System.getProperty("user.dir")), rulesFile));
        for (File candidate : tried) {
            if (candidate.isFile()) {
                return candidate;
            }
        }
        throw new IllegalStateException("CDR parser rules file not found; tried " + tried);
    }

    private static File fromBin(File home, String rulesFile)
    {
        return new File(home, "bin").toPath().resolve(rulesFile).normalize().toAbsolutePath().toFile();
    }

    private List<LogFormat> load(File file) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        factory.setCoalescing(true);
        factory.setIgnoringComments(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Parse errors are reported through the exception alone, not printed to stderr too.
        builder.setErrorHandler(new DefaultHandler()
        {
            public void error(SAXParseException e) throws SAXException
            {
                throw e;
            }
        });
        Document doc = builder.parse(file);

        List<LogFormat> result = new ArrayList<LogFormat>();
        Set<String> ids = new HashSet<String>();
        for (Element formatElem : children(doc.getDocumentElement(), "LogFormat")) {
            LogFormat format = readFormat(formatElem);
            if (!ids.add(format.getID())) {
                throw new IllegalStateException("Duplicate log format id " + format.getID() + " in " + file);
            }
            result.add(format);
        }
        if (result.isEmpty()) {
            throw new IllegalStateException("No LogFormat in " + file);
        }
        return result;
    }

    private LogFormat readFormat(Element elem)
    {
        String id = elem.getAttribute("id").trim();
        try {
            Integer.parseInt(id);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("LogFormat id must be an integer: \"" + id + "\"");
        }
        String name = elem.getAttribute("name");
        String where = "log format " + id;

        List<Element> patternElems = children(elem, "Pattern");
        if (patternElems.size() != 1) {
            throw new IllegalStateException(where + ": exactly one Pattern expected");
        }
        String regex = patternElems.get(0).getTextContent().trim();
        Pattern pattern;
        try {
            pattern = Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw new IllegalStateException(where + ": bad pattern: " + e.getMessage(), e);
        }

        List<String> fields = new ArrayList<String>();
        for (Element fieldsElem : children(elem, "Fields")) {
            for (Element f : children(fieldsElem, "Field")) {
                String fieldName = f.getAttribute("name").trim();
                if (fieldName.isEmpty()) {
                    throw new IllegalStateException(where + ": Field without a name");
                }
                fields.add(fieldName);
            }
        }
        int groups = pattern.matcher("").groupCount();
        if (groups != fields.size()) {
            throw new IllegalStateException(where + ": the pattern has " + groups
                    + " capturing groups but " + fields.size() + " fields are named");
        }

        Map<String, String> constants = new LinkedHashMap<String, String>();
        for (Element constsElem : children(elem, "Constants")) {
            for (Element c : children(constsElem, "Constant")) {
                String key = c.getAttribute("name");
                if (key.isEmpty()) {
                    throw new IllegalStateException(where + ": Constant without a name");
                }
                constants.put(key, c.getAttribute("value"));
            }
        }

        List<ParserEngineHandler> handlers = new ArrayList<ParserEngineHandler>();
        for (Element handlersElem : children(elem, "Handlers")) {
            for (Element h : children(handlersElem, "Handler")) {
                handlers.add(createHandler(where, h.getAttribute("class").trim()));
            }
        }
        return new LogFormat(id, name.isEmpty() ? null : name, pattern, fields, constants, handlers);
    }

    private static ParserEngineHandler createHandler(String where, String className)
    {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = ParserEngineContext.class.getClassLoader();
            }
            Class<?> cls = Class.forName(className, true, loader);
            if (!ParserEngineHandler.class.isAssignableFrom(cls)) {
                throw new IllegalStateException(where + ": " + className + " is not a ParserEngineHandler");
            }
            return (ParserEngineHandler) cls.getConstructor().newInstance();
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(where + ": unable to create handler " + className + ": " + e, e);
        }
    }

    private static List<Element> children(Element parent, String tag)
    {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
