package com.adventnet.sym.adsm.common.server.model;

import java.util.Properties;

/**
 * A node of the directory tree: a domain or container and, once loaded, its child containers
 * keyed by GUID or DN.
 */
public class DirectoryObject {

    private String name;
    private String relativeName;
    private String guid;
    private String objectClass;
    private boolean isLeaf;
    private boolean isContainer;
    private Properties childObjects;

    public void setName(String name) {
        this.name = name;
    }

    public void setRelativeName(String relativeName) {
        this.relativeName = relativeName;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public void setIsContainer(boolean isContainer) {
        this.isContainer = isContainer;
    }

    /** Null until the children have been loaded. */
    public Properties getChildObjects() {
        return childObjects;
    }

    public void setChildObjects(Properties childObjects) {
        this.childObjects = childObjects;
    }
}
