/*
 * Part of the stand-in for the vendor web framework: the view registry. The vendor kept its views
 * in its own configuration; here they are read from one XML file, WEB-INF/views.xml of the web
 * application (${server.dir}/webapps/ROOT by default), re-read when the file changes:
 *
 *   <views root="Home">
 *     <view name="CacheSettings" controller="a.b.CacheSettingsViewController"
 *           jsp="/jsp/admin/CacheSettings.jsp" title="Cache Settings" tab="Admin"
 *           role="Administrator">
 *       <param name="limit" value="10"/>        (AdditionalViewParams)
 *       <feature name="charttype" value="pie"/>  (FeatureParams)
 *     </view>
 *     <view name="SQL_*" controller="..."/>      (a trailing or leading * matches a name pattern)
 *   </views>
 *
 * A view name that is not registered still gets a definition with the default controller and no
 * page, so that views used only to keep state (VoIPMain, Reports, ...) always resolve.
 */
package com.adventnet.client.view.web;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ViewRegistry
{
    private static final Logger LOGGER = Logger.getLogger(ViewRegistry.class.getName());

    private static File file;
    private static long loadedStamp = -1;
    private static Map<String, ViewDefinition> views = new LinkedHashMap<String, ViewDefinition>();
    private static List<ViewDefinition> patterns = new ArrayList<ViewDefinition>();
    private static String rootView = "Home";

    private ViewRegistry() { }

    /** Reads the registry of the web application that this servlet context serves. */
    public static synchronized void init(ServletContext sc)
    {
        String path = sc.getRealPath("/WEB-INF/views.xml");
        if (path != null) {
            file = new File(path);
            loadedStamp = -1;
        }
    }

    private static File registryFile()
    {
        if (file == null) {
            String dir = System.getProperty("server.dir", "..");
            file = new File(dir, "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF"
                    + File.separator + "views.xml");
        }
        return file;
    }

    private static synchronized void reloadIfChanged()
    {
        File f = registryFile();
        long stamp = f.exists() ? f.lastModified() : 0;
        if (stamp == loadedStamp) {
            return;
        }
        Map<String, ViewDefinition> newViews = new LinkedHashMap<String, ViewDefinition>();
        List<ViewDefinition> newPatterns = new ArrayList<ViewDefinition>();
        String newRoot = "Home";
        if (stamp != 0) {
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
                Element rootEl = doc.getDocumentElement();
                if (rootEl.getAttribute("root").length() > 0) {
                    newRoot = rootEl.getAttribute("root");
                }
                NodeList nl = rootEl.getElementsByTagName("view");
                for (int i = 0; i < nl.getLength(); i++) {
                    ViewDefinition vd = parse((Element) nl.item(i));
                    if (vd.getName().startsWith("*") || vd.getName().endsWith("*")) {
                        newPatterns.add(vd);
                    } else {
                        newViews.put(vd.getName(), vd);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Cannot read the view registry " + f, e);
                return;
            }
        } else {
            LOGGER.log(Level.WARNING, "No view registry at {0}", f);
        }
        views = newViews;
        patterns = newPatterns;
        rootView = newRoot;
        loadedStamp = stamp;
    }

    private static ViewDefinition parse(Element el)
    {
        ViewDefinition vd = new ViewDefinition(el.getAttribute("name"), attr(el, "controller"), attr(el, "jsp"),
                attr(el, "title"), attr(el, "tab"), attr(el, "role"));
        NodeList children = el.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element c = (Element) n;
            if (c.getTagName().equals("param")) {
                vd.addAdditionalParam(c.getAttribute("name"), c.getAttribute("value"));
            } else if (c.getTagName().equals("feature")) {
                vd.addFeatureParam(c.getAttribute("name"), c.getAttribute("value"));
            }
        }
        return vd;
    }

    private static String attr(Element el, String name)
    {
        String v = el.getAttribute(name);
        return v.length() == 0 ? null : v;
    }

    /** The registered definition of the view, or null when neither a name nor a pattern matches. */
    public static ViewDefinition getRegisteredDefinition(String viewName)
    {
        reloadIfChanged();
        ViewDefinition vd = views.get(viewName);
        if (vd != null) {
            return vd;
        }
        for (ViewDefinition p : patterns) {
            String pn = p.getName();
            if (pn.endsWith("*") && viewName.startsWith(pn.substring(0, pn.length() - 1))) {
                return p.forName(viewName);
            }
            if (pn.startsWith("*") && viewName.endsWith(pn.substring(1))) {
                return p.forName(viewName);
            }
        }
        return null;
    }

    /** The view's definition: the registered one, else a page-less one with the default controller. */
    public static ViewDefinition getDefinition(String viewName)
    {
        ViewDefinition vd = getRegisteredDefinition(viewName);
        return vd != null ? vd : new ViewDefinition(viewName, null, null, viewName, null, null);
    }

    public static String getRootViewName()
    {
        reloadIfChanged();
        return rootView;
    }
}
