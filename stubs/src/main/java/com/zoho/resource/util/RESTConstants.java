/* Stand-in for the sign-in service's REST constants. */
package com.zoho.resource.util;

public class RESTConstants {

    public enum HTTPHeader {
        DISABLE_MAIL("X-Disable-Mail");

        private final String name;

        HTTPHeader(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
