/*
 * Loads the task groups from XML once, at create, and schedules the groups that have a period at
 * start. On each run it builds a fresh DMTaskConfig from every Task element, so params read from
 * the database or system settings have their values as of that run. A single scheduler thread and
 * the synchronized executeTaskGroups mean only one group list runs at a time on this instance,
 * whether the scheduler or a direct caller starts it. stop halts the scheduler, and destroy
 * forgets the loaded configuration.
 */
package com.adventnet.la.util.dm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.la.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The data-management service: runs groups of retention tasks. The groups are described by
 * ${server.home}/conf/DataManagement.xml, else by dm/DataManagement.xml on the class path:
 * TaskGroup (name, period in minutes) holds Tasks, a Task holds params and Processes (name,
 * class), a Process holds params. A param has a value, or takes it from the DataManagementTiming
 * row of its timer or the SystemConfigurations setting of its conf, its value being the default.
 * A group with a period runs every period from the start of the service.
 */
public class DataManagement implements Service {

    private static final Logger LOGGER = Logger.getLogger(DataManagement.class.getName());

    /**
     * Maps a group name to its Task elements in document order; a later group with the same name
     * replaces the earlier one.
     */
    private final Map<String, List<Element>> taskGroups = new LinkedHashMap<String, List<Element>>();
    /**
     * Holds only the groups whose period attribute is non-empty, with the period in minutes.
     */
    private final Map<String, Long> periods = new HashMap<String, Long>();
    private ScheduledExecutorService scheduler;

    @Override
    public void create(DataObject serviceDO) throws Exception {
        // When the server.home property is unset, the working directory is used in its place.
        File confFile = new File(System.getProperty("server.home", "."), "conf" + File.separator + "DataManagement.xml");
        try (InputStream in = confFile.isFile() ? new FileInputStream(confFile)
                : DataManagement.class.getClassLoader().getResourceAsStream("dm/DataManagement.xml")) {
            if (in == null) {
                LOGGER.log(Level.WARNING, "No data management configuration found");
                return;
            }
            // getElementsByTagName searches all descendants, so TaskGroup elements are found at
            // any depth below the root and Task elements at any depth below their group.
            NodeList groups = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getElementsByTagName("TaskGroup");
            for (int i = 0; i < groups.getLength(); i++) {
                Element group = (Element) groups.item(i);
                List<Element> tasks = new ArrayList<Element>();
                NodeList taskNodes = group.getElementsByTagName("Task");
                for (int j = 0; j < taskNodes.getLength(); j++) {
                    tasks.add((Element) taskNodes.item(j));
                }
                taskGroups.put(group.getAttribute("name"), tasks);
                if (!group.getAttribute("period").isEmpty()) {
                    // A period that is not a whole number makes Long.parseLong throw, which fails
                    // create.
                    periods.put(group.getAttribute("name"), Long.parseLong(group.getAttribute("period")));
                }
            }
        }
    }

    @Override
    public void start() throws Exception {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "DataManagement"));
        for (final Map.Entry<String, Long> period : periods.entrySet()) {
            // Uses a fixed delay: the first run comes one period after start, and each later run
            // comes one period after the previous run ends. For example, with period 60 a group
            // runs after 60 minutes, then again 60 minutes after that run finishes.
            scheduler.scheduleWithFixedDelay(() -> executeTaskGroups(java.util.Collections.singletonList(period.getKey())),
                    period.getValue(), period.getValue(), TimeUnit.MINUTES);
        }
    }

    @Override
    public void stop() throws Exception {
        if (scheduler != null) {
            // shutdownNow interrupts a running group and drops the runs not yet started; the
            // loaded groups stay until destroy.
            scheduler.shutdownNow();
        }
    }

    @Override
    public void destroy() throws Exception {
        taskGroups.clear();
        periods.clear();
    }

    /**
     * Runs the tasks of the named groups, in order, with the parameters as they are now.
     */
    public synchronized void executeTaskGroups(List<String> groupNames) {
        for (String groupName : groupNames) {
            List<Element> tasks = taskGroups.get(groupName);
            if (tasks == null) {
                LOGGER.log(Level.WARNING, "No task group {0}", groupName);
                continue;
            }
            LOGGER.log(Level.INFO, "Running task group {0}", groupName);
            for (Element task : tasks) {
                // Builds and runs each task in turn. DMTask logs process failures itself, so one
                // failing process does not stop the group.
                new DMTask(toTaskConfig(task)).execute();
            }
        }
    }

    private static DMTaskConfig toTaskConfig(Element task) {
        List<DMProcessConfig> processes = new ArrayList<DMProcessConfig>();
        // Process elements are found at any depth below the Task, while readParams takes only
        // direct param children, so a Process's params never become the task's.
        NodeList processNodes = task.getElementsByTagName("Process");
        for (int i = 0; i < processNodes.getLength(); i++) {
            Element process = (Element) processNodes.item(i);
            processes.add(new DMProcessConfig(process.getAttribute("name"), process.getAttribute("class"), readParams(process)));
        }
        return new DMTaskConfig(task.getAttribute("name"), readParams(task), processes);
    }

    /**
     * The params that are children of the element itself.
     */
    private static Map<String, Object> readParams(Element element) {
        Map<String, Object> params = new HashMap<String, Object>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element && "param".equals(children.item(i).getNodeName())) {
                Element param = (Element) children.item(i);
                // When a param name repeats, the last value wins.
                params.put(param.getAttribute("name"), resolve(param));
            }
        }
        return params;
    }

    /**
     * Returns the value attribute unless a source supplies another value. timer is checked first
     * and wins over conf. A timer with no DataManagementTiming row, a null setting or a read
     * failure falls back to value. For example, timer="T" value="0" gives the row's TIMESTAMP as
     * text when the row exists, else "0".
     */
    private static String resolve(Element param) {
        String value = param.getAttribute("value");
        try {
            if (!param.getAttribute("timer").isEmpty()) {
                DataObject timer = PersistenceDBUtil.getPersistence().get("DataManagementTiming",
                        new Criteria(Column.getColumn("DataManagementTiming", "TIMER_NAME"), param.getAttribute("timer"), QueryConstants.EQUAL));
                if (!timer.isEmpty()) {
                    return String.valueOf(timer.getFirstValue("DataManagementTiming", "TIMESTAMP"));
                }
            } else if (!param.getAttribute("conf").isEmpty()) {
                Object conf = CommonUtil.getSysConfiguration(param.getAttribute("conf"));
                if (conf != null) {
                    return conf.toString();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Parameter " + param.getAttribute("name") + " could not be read, " + value + " is used", e);
        }
        return value;
    }
}
