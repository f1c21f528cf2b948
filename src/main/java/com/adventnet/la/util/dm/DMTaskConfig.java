package com.adventnet.la.util.dm;

import java.util.List;
import java.util.Map;

/**
 * One task of a task group: its parameters, shared by its processes, and the processes run in
 * order.
 */
public class DMTaskConfig {

    private final String name;
    private final Map<String, Object> parameters;
    private final List<DMProcessConfig> processes;

    public DMTaskConfig(String name, Map<String, Object> parameters, List<DMProcessConfig> processes) {
        this.name = name;
        this.parameters = parameters;
        this.processes = processes;
    }

    public String getName() {
        return name;
    }

    /**
     * The value of the parameter, null when it is not set.
     */
    public Object getParameter(String paramName) {
        return parameters.get(paramName);
    }

    public List<DMProcessConfig> getProcesses() {
        return processes;
    }
}
