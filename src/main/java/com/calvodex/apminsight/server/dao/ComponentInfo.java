package com.calvodex.apminsight.server.dao;

/**
 * A component an application calls: external ones (databases, HTTP calls) by host and port,
 * internal ones by name alone. The mapped instance is the monitored instance behind the component,
 * or -1.
 */
public class ComponentInfo {

    private long componentId;
    private long applicationId;
    private String componentName;
    private boolean extComponent;
    private String host;
    private long port;
    private long mappedInstanceId = -1;

    private ComponentInfo() {
    }

    public ComponentInfo(long componentId, long applicationId, String componentName, boolean extComponent, String host, long port, long mappedInstanceId) {
        this.componentId = componentId;
        this.applicationId = applicationId;
        this.componentName = componentName;
        this.extComponent = extComponent;
        this.host = host;
        this.port = port;
        this.mappedInstanceId = mappedInstanceId;
    }

    public long getComponentId() {
        return componentId;
    }

    public String getComponentName() {
        return componentName;
    }

    public boolean isExtComponent() {
        return extComponent;
    }

    public long getMappedInstanceId() {
        return mappedInstanceId;
    }

    public String toJSONString() {
        return JSONConverter.getDataAsJSON(this);
    }
}
