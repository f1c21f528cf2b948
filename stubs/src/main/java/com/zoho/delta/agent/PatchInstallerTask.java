/* Stand-in for the update agent's patch installation task; installing patches needs the update service, which is absent. */
package com.zoho.delta.agent;

public class PatchInstallerTask {
}
