/*
 * Declares a single lookup of the server home directory path, which may fail with IOException.
 */
package com.calvodex.util;

import java.io.IOException;

public interface MeAgentUtilInterface
{
	String getServerHome() throws IOException;
}
