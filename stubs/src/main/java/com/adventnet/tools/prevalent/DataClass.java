/* Stand-in for the licence framework's parsed licence file; no licence file is parsed by this build. */
package com.adventnet.tools.prevalent;

import java.util.ArrayList;

public interface DataClass {

    /** The detail sections of the licence. */
    ArrayList<Details> getDetails();

    Details getDetails(String id);

    ArrayList<User> getUsers();
}
