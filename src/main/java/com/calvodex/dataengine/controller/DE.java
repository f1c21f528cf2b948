/*
 * Holds the data engine's singletons in static fields. initialize() replaces plugins with an empty
 * set, so the product must assign plugin classes after calling it and before build(). build()
 * creates the repository manager with its actions, the view actions and the optional parser, admin
 * and legacy handler plugins, then the controller. The static getters return whatever the last
 * build set, and null before any build. The node list is fixed when the class loads and does not
 * depend on build.
 */
package com.calvodex.dataengine.controller;

import com.calvodex.dataengine.controller.actions.CtlrDataRepositoryActions;
import com.calvodex.dataengine.controller.actions.DEAdminActions;
import com.calvodex.dataengine.controller.actions.QueryConsoleViewActions;
import com.calvodex.dataengine.controller.actions.ReportViewActions;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepositoryManager;
import com.calvodex.dataengine.controller.datarepository.DRGeneralQueryParser;
import com.calvodex.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.view.DELegacyViewHandler;
import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point of the data engine. The product calls initialize(), names its plugin classes in
 * plugins, then build(), which makes the controller, the repository manager and the plugins.
 * The xnode plugins are used: they speak the node requests that the repository actions serve;
 * the elastic ones only when no xnode plugin is given.
 */
public class DE {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /**
     * Public and mutable: build reads whichever Plugins object is assigned here when it runs.
     */
    public static Plugins plugins = new Plugins();

    private static DataEngineController controller;
    private static CtlrDataRepositoryManager drManager;
    private static ReportViewActions reportViewActions;
    private static QueryConsoleViewActions queryConsoleViewActions;
    private static DRGeneralQueryParser drGeneralQueryParser;
    private static DELegacyViewHandler deLegacyViewHandler;
    private static DEAdminActions deAdminActions;
    /**
     * Created once with the class and never rebuilt.
     */
    private static final Nodes NODES = new Nodes();

    public static class Plugins {
        public Class<? extends DEAdminActions> deAdminActions;
        public Class<? extends CtlrDataRepositoryActions> xnodeCtlrDataRepositoryActions;
        public Class<? extends CtlrDataRepositoryActions> elasticCtlrDataRepositoryActions;
        public Class<? extends ReportViewActions> xnodeReportViewActions;
        public Class<? extends ReportViewActions> elasticReportViewActions;
        public Class<? extends QueryConsoleViewActions> xnodeQueryConsoleViewActions;
        public Class<? extends QueryConsoleViewActions> elasticQueryConsoleViewActions;
        public Class<? extends DELegacyViewHandler> deLegacyViewHandler;
        public Class<? extends DRGeneralQueryParser> drGeneralQueryParser;
    }

    /** The nodes of the engine: the search node inside the server. */
    public static class Nodes {
        private final ArrayList<DENode> nodes = new ArrayList<DENode>();

        Nodes() {
            // The only node; nothing in this class adds more.
            nodes.add(new DENode("localhost"));
        }

        public ArrayList<DENode> nodes() {
            // Returns a copy, so a caller that changes the list does not change the engine's
            // nodes.
            return new ArrayList<DENode>(nodes);
        }
    }

    /**
     * Discards any plugin classes set before. It is synchronized on the DE class, as build is, so
     * the two never run at the same time.
     */
    public static synchronized void initialize() {
        plugins = new Plugins();
    }

    public static synchronized void build() throws Exception {
        drManager = new CtlrDataRepositoryManager();
        // The chosen actions class must have a public constructor that takes the manager; the
        // manager is passed to it, and the new actions are then set back on the manager.
        Class<? extends CtlrDataRepositoryActions> actionsClass = pick(plugins.xnodeCtlrDataRepositoryActions, plugins.elasticCtlrDataRepositoryActions);
        drManager.setActions(actionsClass.getConstructor(CtlrDataRepositoryManager.class).newInstance(drManager));
        // These plugins need no-argument constructors, and a failure to create one propagates out
        // of build.
        reportViewActions = pick(plugins.xnodeReportViewActions, plugins.elasticReportViewActions).newInstance();
        queryConsoleViewActions = pick(plugins.xnodeQueryConsoleViewActions, plugins.elasticQueryConsoleViewActions).newInstance();
        // The parser and admin plugins are optional and stay null when unset; parseQuery then
        // returns queries unchanged.
        drGeneralQueryParser = plugins.drGeneralQueryParser == null ? null : plugins.drGeneralQueryParser.newInstance();
        deAdminActions = plugins.deAdminActions == null ? null : plugins.deAdminActions.newInstance();
        // Cleared first so that a rebuild without this plugin, or with one that fails to load,
        // keeps no handler from an earlier build.
        deLegacyViewHandler = null;
        if (plugins.deLegacyViewHandler != null) {
            try {
                deLegacyViewHandler = plugins.deLegacyViewHandler.newInstance();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "DE legacy view handler not loaded", e);
            }
        }
        // Created last, so it is set only when every required plugin above was made.
        controller = new DataEngineController();
    }

    private static <T> Class<? extends T> pick(Class<? extends T> xnodePlugin, Class<? extends T> elasticPlugin) throws Exception {
        // When both are set the xnode class is used; the elastic class is only a fallback.
        if (xnodePlugin != null) {
            return xnodePlugin;
        }
        if (elasticPlugin != null) {
            return elasticPlugin;
        }
        // Thrown when neither variant is set, which stops build at that point.
        throw new Exception("DE plugin missing");
    }

    public static DataEngineController controller() {
        // Null until a build has reached its last step.
        return controller;
    }

    public static CtlrDataRepositoryManager DR() {
        return drManager;
    }

    public static ReportViewActions reportViewActions() {
        return reportViewActions;
    }

    public static QueryConsoleViewActions queryConsoleViewActions() {
        return queryConsoleViewActions;
    }

    public static Nodes deNodes() {
        return NODES;
    }

    public static DEAdminActions adminActions() {
        return deAdminActions;
    }

    public static DELegacyViewHandler legacyViewHandler() {
        return deLegacyViewHandler;
    }

    /** The query with its tokens replaced for the request, by the product's parser when set. */
    public static String parseQuery(String query, DEParams deParams) throws Exception {
        return drGeneralQueryParser == null ? query : drGeneralQueryParser.parseQuery(query, deParams);
    }
}
