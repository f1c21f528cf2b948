/* Stand-in for one licensed component of a parsed licence file. */
package com.adventnet.tools.prevalent;

import java.util.ArrayList;

public interface Component {

    /** Property names and values in turn: name, value, name, value... */
    ArrayList<String> getProperties();
}
