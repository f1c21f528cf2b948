/*
 * Fixed set of environment kinds, declared as lower-case enum constants.
 */
package com.calvodex.rmp.licensing;

public enum Environment {
	virtual,
	windows_server,
	office365,
	sharepoint,
    onedrive,
    rmp_omp,
    admp_rmp,
    exporttopst,
    azure,
    gsuite_user;
}
