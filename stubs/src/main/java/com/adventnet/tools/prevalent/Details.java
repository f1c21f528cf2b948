/* Stand-in for one detail section of a parsed licence file. */
package com.adventnet.tools.prevalent;

import java.util.ArrayList;
import java.util.Properties;

public interface Details {

    String getProductVersion();

    String getProductLicenseType();

    ArrayList<Component> getComponents();

    Properties getComponentProperties(String componentName);
}
