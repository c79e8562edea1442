/*
 * Stand-in for the vendor web framework's view model (ViewContext.getModel()): what one view is made
 * of, as the view registry (WEB-INF/views.xml) declares it: the controller class, the page, the
 * title, the layout tab, the role a user needs, and the additional view parameters and feature
 * parameters. getViewConfiguration() gives the parameters as a data object (AdditionalViewParams:
 * column 2 name, column 4 value; FeatureParams: column 2 name, column 3 value), joined with the
 * ViewConfiguration row the database holds for the view and the rows that refer to it (views the
 * code stores itself, such as custom reports).
 */
package com.adventnet.client.view.web;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ViewDefinition
{
    private static final Logger LOGGER = Logger.getLogger(ViewDefinition.class.getName());

    private final String name;
    private final String controllerClass;
    private final String jsp;
    private final String title;
    private final String tab;
    private final String role;
    private final Map<String, String> additionalParams = new LinkedHashMap<String, String>();
    private final Map<String, String> featureParams = new LinkedHashMap<String, String>();
    private DataObject configuration;

    public ViewDefinition(String name, String controllerClass, String jsp, String title, String tab, String role)
    {
        this.name = name;
        this.controllerClass = controllerClass == null ? DefaultViewController.class.getName() : controllerClass;
        this.jsp = jsp;
        this.title = title;
        this.tab = tab;
        this.role = role;
    }

    /** The same definition under another name (a view matched by a name pattern). */
    ViewDefinition forName(String viewName)
    {
        ViewDefinition vd = new ViewDefinition(viewName, controllerClass, jsp, title, tab, role);
        vd.additionalParams.putAll(additionalParams);
        vd.featureParams.putAll(featureParams);
        return vd;
    }

    public String getName() { return name; }
    public String getControllerClass() { return controllerClass; }
    public String getJsp() { return jsp; }
    public String getTitle() { return title; }
    public String getTab() { return tab; }

    /** The role a user needs to show the view or post its form, or null when any user may. */
    public String getRole() { return role; }

    public void addAdditionalParam(String param, String value) { additionalParams.put(param, value); }
    public void addFeatureParam(String param, String value) { featureParams.put(param, value); }
    public Map<String, String> getAdditionalParams() { return Collections.unmodifiableMap(additionalParams); }
    public Map<String, String> getFeatureParams() { return Collections.unmodifiableMap(featureParams); }

    /** A new instance of the view's controller: instances are not shared between requests. */
    public DefaultViewController newController() throws Exception
    {
        Class<?> c = Class.forName(controllerClass, true, Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : ViewDefinition.class.getClassLoader());
        return (DefaultViewController) c.getDeclaredConstructor().newInstance();
    }

    /**
     * The view's configuration: the ViewConfiguration row the database holds under this view name
     * with every row that refers to it, plus the parameters of the registry, which come first so
     * that they win over stored ones of the same name. Built once per instance (a view
     * context holds its own instance for one request).
     */
    public synchronized DataObject getViewConfiguration()
    {
        if (configuration == null) {
            configuration = buildConfiguration();
        }
        return configuration;
    }

    private DataObject buildConfiguration()
    {
        WritableDataObject dobj = new WritableDataObject();
        try {
            addParamRows(dobj, "AdditionalViewParams", additionalParams, 4);
            addParamRows(dobj, "FeatureParams", featureParams, 3);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot build the parameters of the view " + name, e);
        }
        try {
            DataObject stored = readStored();
            if (stored != null) {
                dobj.append(stored);
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No stored configuration for the view " + name, e);
        }
        dobj.clearOperations();
        return dobj;
    }

    private void addParamRows(WritableDataObject dobj, String table, Map<String, String> params, int valueColumn)
            throws Exception
    {
        if (params.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            Row row = new Row(table);
            row.set(2, e.getKey());
            row.set(valueColumn, e.getValue());
            dobj.addRow(row);
        }
    }

    private DataObject readStored() throws Exception
    {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName("ViewConfiguration");
        if (td == null || td.getColumnIndex("VIEWNAME") < 1) {
            return null;
        }
        ReadOnlyPersistence per = (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
        Criteria crit = new Criteria(new Column("ViewConfiguration", "VIEWNAME"), name, 0);
        DataObject stored = per.getForPersonality("ViewConfiguration", crit);
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        return stored;
    }

    @Override
    public String toString()
    {
        return "View " + name + " (" + controllerClass + ", " + jsp + ")";
    }
}
