/* Stand-in for the versioning service's product version contract (the update service is absent). */
package com.zoho.versioning;

public abstract class Versioning {

    public abstract int compare(String newVersion, String currentVersion);

    public abstract PatchType getPatchType(String newVersion);

    public abstract String name();

    public abstract String version();

    public abstract String description();
}
