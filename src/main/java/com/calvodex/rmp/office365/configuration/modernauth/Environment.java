package com.calvodex.rmp.office365.configuration.modernauth;

/**
 * The cloud in which a tenant lives, with the service addresses of that cloud. The ids are the
 * AZURE_ENVIRONMENT values of the account configuration.
 */
public enum Environment {

    Worldwide(1, "https://login.microsoftonline.com/", "https://graph.microsoft.com/"),
    China(2, "https://login.chinacloudapi.cn/", "https://microsoftgraph.chinacloudapi.cn/"),
    Germany(3, "https://login.microsoftonline.de/", "https://graph.microsoft.de/"),
    USGovGCCHigh(4, "https://login.microsoftonline.us/", "https://graph.microsoft.us/"),
    USGovDoD(5, "https://login.microsoftonline.us/", "https://dod-graph.microsoft.us/");

    private final int id;
    private final String login;
    private final String msGraph;

    Environment(int id, String login, String msGraph) {
        this.id = id;
        this.login = login;
        this.msGraph = msGraph;
    }

    public int getId() {
        return this.id;
    }

    /** The sign-in service, ending with '/'. */
    public String login() {
        return this.login;
    }

    /** The Graph service, ending with '/'. */
    public String msGraph() {
        return this.msGraph;
    }

    /**
     * The name of the environment with this id; Worldwide for an unknown id.
     */
    public static String getEnvNamefromId(int id) {
        for (Environment environment : values()) {
            if (environment.id == id) {
                return environment.name();
            }
        }
        return Worldwide.name();
    }

    public static Environment getEnvironmentName(String name) {
        for (Environment environment : values()) {
            if (environment.name().equalsIgnoreCase(name)) {
                return environment;
            }
        }
        return Worldwide;
    }
}
