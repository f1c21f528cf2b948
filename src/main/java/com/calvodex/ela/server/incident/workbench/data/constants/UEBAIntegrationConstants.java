/*
 * Groups by use the string names exchanged with the behaviour analytics integration. These are
 * request parameters, response keys, message-bundle keys for display text, API action names and
 * fields of the API's reply.
 */
package com.calvodex.ela.server.incident.workbench.data.constants;

public class UEBAIntegrationConstants {

    public static class RequestConstants {
        public static final String TYPE = "TYPE";
        public static final String TYPE_USER = "USER";
        public static final String START_TIME = "START_TIME";
        public static final String END_TIME = "END_TIME";

    }

    /**
     * Keys of the result sent back: a processing flag, graph data and card data.
     */
    public static class ResponseConstants {
        public static final String IS_UEBA_PROCESSING = "IS_UEBA_PROCESSING";
        public static final String GRAPH_DATA = "GRAPH_DATA";
        public static final String CARD_DATA = "CARD_DATA";

    }

    /**
     * Dotted keys looked up in localisation resources; they are distinct from same-named uppercase
     * keys in APIResponseConstants such as RISK_SCORE_DATA.
     */
    public static class I18NConstants {

        public static final String NO_ANOMALIES_STATUS = "its.incident.workbench.user_analysis.no_data.no_anomalies_found";
        public static final String UEBA_URL = "integration.promotions.log360_ueba.url";
        public static final String LOG360_URL = "integration.promotions.log360.url";
        public static final String RISK_TREND = "its.incident.workbench.risk_trend";
        public static final String RISK_CARD_NAME = "its.incident.workbench.risk_card_name";

        public static final String RISK_VALUE = "its.incident.workbench.risk_value";

        public static final String RISK_SCORE_DATA = "its.incident.workbench.risk_score_data";
        public static final String LAST_UPDATED_TIME = "its.incident.workbench.last_updated_time";
        public static final String CARD_BASED_PEAK_RISK_SCORE = "its.incident.workbench.card_based_peak_risk_score";
    }

    /**
     * Action identifiers, one for the trend-data fetch and one for the card-data fetch.
     */
    public static class APIConstants {
        public static final String GET_ANOMALY_DATA = "FETCH_ANOMALY_TRENDS_DATA_FROM_UEBA";
        public static final String GET_CARD_DATA = "FETCH_ANOMALY_CARD_DATA_FROM_UEBA";
    }

    /**
     * STATUS here is the lowercase status and differs from IntegrationConstants.STATUS, while
     * STATUS_NO_ANOMALIES and STATUS_BASE_LINE_CREATION hold status values.
     */
    public static class APIResponseConstants {
        public static final String STATUS = "status";
        public static final String STATUS_NO_ANOMALIES = "no_anomalies";
        public static final String STATUS_BASE_LINE_CREATION = "base_line_creation";

        public static final String RISK_SCORE_DATA = "RISK_SCORE_DATA";
        public static final String CARD_DISPLAY_NAME = "CARD_DISPLAY_NAME";
        public static final String VALUE = "VALUE";
        public static final String CARDS_BASED_PEAK_RISK_SCORES = "CARDS_BASED_PEAK_RISK_SCORES";
        public static final String LAST_UPDATED_TIME = "LAST_UPDATED_TIME";
    }
}
