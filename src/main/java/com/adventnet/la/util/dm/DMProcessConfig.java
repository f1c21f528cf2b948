package com.adventnet.la.util.dm;

import java.util.Map;

/**
 * One process of a data-management task: its name, the handler class that runs it and its
 * parameters.
 */
public class DMProcessConfig {

    private final String name;
    private final String className;
    private final Map<String, Object> parameters;

    public DMProcessConfig(String name, String className, Map<String, Object> parameters) {
        this.name = name;
        this.className = className;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    /**
     * The value of the parameter, null when it is not set.
     */
    public Object getParameter(String paramName) {
        return parameters.get(paramName);
    }
}
