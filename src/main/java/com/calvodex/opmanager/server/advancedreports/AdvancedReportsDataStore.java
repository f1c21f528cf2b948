/*
 * Loads the advanced report module definitions from the XML resource on the first getInstance call
 * and serves them by module id. load parses the document, and readModule turns each top-level
 * module element into a Module. readComponent turns each component element into a Component with
 * its columns. Both read through children, which picks direct child elements by tag, and
 * attribute, which tells absent attributes from empty ones. A missing resource or any parse or
 * number error leaves the store with no modules instead of failing getInstance.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The modules of the advanced reports, read once from the class path resource
 * conf/opmanager/advancedreports.xml. A module element holds its base query, base columns,
 * component groups and components; a component element holds its columns, and a column its
 * filter values.
 */
public class AdvancedReportsDataStore {

    private static final String DATA_RESOURCE = "conf/opmanager/advancedreports.xml";
    /**
     * volatile makes the instance written under the lock visible to threads that read it unlocked
     * in getInstance.
     */
    private static volatile AdvancedReportsDataStore instance;

    private final Map<Integer, Module> modules;

    private AdvancedReportsDataStore(Map<Integer, Module> modules) {
        this.modules = modules;
    }

    public static AdvancedReportsDataStore getInstance() {
        // The outer check skips the lock once the store exists; the inner one, under the class
        // lock, stops two threads that both saw null from loading twice. Because load returns a
        // map even when reading fails, the store is set on the first call and a failed read is
        // never retried.
        if (instance == null) {
            synchronized (AdvancedReportsDataStore.class) {
                if (instance == null) {
                    instance = new AdvancedReportsDataStore(load());
                }
            }
        }
        return instance;
    }

    public Map<Integer, Module> getModulesData() {
        return modules;
    }

    /** The module with the id, or null. */
    public Module getModuleData(int moduleId) {
        return modules.get(moduleId);
    }

    private static Map<Integer, Module> load() {
        Map<Integer, Module> modules = new LinkedHashMap<Integer, Module>();
        try (InputStream in = AdvancedReportsDataStore.class.getClassLoader().getResourceAsStream(DATA_RESOURCE)) {
            if (in == null) {
                OpManagerLogger.printLog(1, DATA_RESOURCE + " is not on the class path; no advanced report modules");
                return modules;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature on, a document with a DOCTYPE declaration fails to parse, and a
            // parser lacking the feature throws here; both reach the catch and give no modules.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            for (Element moduleElement : children(builder.parse(in).getDocumentElement(), "module")) {
                Module module = readModule(moduleElement);
                // A later module with the same id replaces the earlier one but keeps its place in
                // the LinkedHashMap order.
                modules.put(module.id, module);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Unable to read the advanced report modules from " + DATA_RESOURCE, e);
            // Modules read before the error are dropped, so the store holds either all modules or
            // none.
            modules.clear();
        }
        return Collections.unmodifiableMap(modules);
    }

    private static Module readModule(Element element) {
        Module module = new Module();
        // getAttribute gives "" for an absent attribute, so a missing or non-numeric id throws
        // NumberFormatException and fails the whole load.
        module.id = Integer.parseInt(element.getAttribute("id"));
        module.displayName = element.getAttribute("displayName");
        module.basetable = element.getAttribute("basetable");
        // These are null when absent, while displayName and basetable above are "" then.
        module.moNameColumn = attribute(element, "moNameColumn");
        module.defaultConditionColumn = attribute(element, "defaultConditionColumn");
        module.defaultConditionValue = attribute(element, "defaultConditionValue");
        for (Element child : children(element, "baseQuery")) {
            // With several baseQuery or defaultConditionSQL elements, the last one wins.
            module.baseQuery = child.getTextContent().trim();
        }
        for (Element child : children(element, "defaultConditionSQL")) {
            module.defaultConditionSQL = child.getTextContent().trim();
        }
        for (Element child : children(element, "baseColumn")) {
            module.baseColumns.add(child.getTextContent().trim());
        }
        for (Element child : children(element, "group")) {
            // Each group needs an integer sequence; a repeated group name overwrites both its
            // sequence and its key.
            module.parentComponentSequence.put(child.getAttribute("name"), Integer.parseInt(child.getAttribute("sequence")));
            module.parentComponentSequenceKey.put(child.getAttribute("name"), child.getAttribute("key"));
        }
        for (Element child : children(element, "component")) {
            Component component = readComponent(child);
            module.componentData.put(component.id, component);
        }
        return module;
    }

    private static Component readComponent(Element element) {
        Component component = new Component();
        component.id = Integer.parseInt(element.getAttribute("id"));
        component.sourceTable = element.getAttribute("sourceTable");
        component.componentType = element.getAttribute("componentType");
        component.componentTypeTranslationKey = element.getAttribute("translationKey");
        component.parentComponentName = attribute(element, "group");
        component.parentComponentKey = component.parentComponentName;
        // join, like columnType below, is set only when present, so otherwise the new object keeps
        // the value it already holds.
        if (element.hasAttribute("join")) {
            component.join = element.getAttribute("join");
        }
        component.referredName = element.getAttribute("referredName");
        component.referenceName = element.getAttribute("referenceName");
        component.condition = attribute(element, "condition");
        // parseBoolean is true only for "true" in any case; an absent attribute reads as "" and so
        // false.
        component.isCustomPatch = Boolean.parseBoolean(element.getAttribute("customPatch"));
        component.onlyCentral = Boolean.parseBoolean(element.getAttribute("onlyCentral"));
        for (Element child : children(element, "query")) {
            component.query = child.getTextContent().trim();
        }
        for (Element child : children(element, "column")) {
            InventoryProperties column = new InventoryProperties();
            column.columnName = child.getAttribute("name");
            column.displayName = child.getAttribute("displayName");
            if (child.hasAttribute("type")) {
                column.columnType = child.getAttribute("type");
            }
            column.ignoreFilter = Boolean.parseBoolean(child.getAttribute("ignoreFilter"));
            column.isFunction = Boolean.parseBoolean(child.getAttribute("function"));
            column.functionName = attribute(child, "customFunction");
            // A column counts as a custom function whenever the customFunction attribute is
            // present, even if it is empty.
            column.isCustomFunction = column.functionName != null;
            for (Element value : children(child, "value")) {
                column.filterValues.put(value.getAttribute("key"), value.getAttribute("displayName"));
            }
            component.inventoryData.put(column.columnName, column);
        }
        return component;
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * Only direct children with the exact tag name are taken, unlike getElementsByTagName, so the
     * elements of a nested component are not read as its module's. Text and comment nodes are
     * skipped, and no match gives an empty list.
     */
    private static Iterable<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
