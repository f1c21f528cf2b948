/* Stand-in for the NetApp Manageability SDK target: the filer address and credentials ApiRunner would use. */
package com.netapp.nmsdk.client;

public class ApiTarget {

    public enum TargetType {
        FILER
    }

    private final String host;
    private final int port;

    private ApiTarget(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
    }

    public static Builder builder() {
        return new Builder();
    }

    String getAddress() {
        return host + ":" + port;
    }

    /** Only the address is kept, for ApiRunner's messages: nothing is ever sent to the filer. */
    public static class Builder {

        private String host;
        private int port;

        public Builder withHost(String host) {
            this.host = host;
            return this;
        }

        public Builder withPort(int port) {
            this.port = port;
            return this;
        }

        public Builder withUserName(String userName) {
            return this;
        }

        public Builder withPassword(String password) {
            return this;
        }

        public Builder withTargetType(TargetType targetType) {
            return this;
        }

        public Builder useInsecureHttps() {
            return this;
        }

        public ApiTarget build() {
            return new ApiTarget(this);
        }
    }
}
