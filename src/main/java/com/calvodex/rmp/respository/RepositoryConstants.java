/*
 * Holds repository constants; the enum pairs each storage kind with the integer code in
 * repositoryType, 1 for LOCAL and 2 for SHARED.
 */
package com.calvodex.rmp.respository;

public class RepositoryConstants {

    /** REPOSITORY_TYPE of RMPStorageRepository. */
    public enum RepositoryTypes {
        LOCAL(1),
        SHARED(2);

        public final int repositoryType;

        RepositoryTypes(int repositoryType) {
            this.repositoryType = repositoryType;
        }
    }
}
