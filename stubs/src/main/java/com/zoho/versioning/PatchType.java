/* Stand-in for the versioning service's classification of a patch against the installed build. */
package com.zoho.versioning;

public enum PatchType {
    SAME, MAJOR, MINOR, MAINTENANCE, LOWER
}
