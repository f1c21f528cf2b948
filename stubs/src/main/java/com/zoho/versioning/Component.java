/* Stand-in for the versioning service's description of an updatable component (the update service is absent). */
package com.zoho.versioning;

public interface Component {

    int compare(String version1, String version2);

    PatchType getPatchType(String newVersion);

    String name();

    String version();

    String description();

    String[] componentType();

    String[][] dependencies();
}
