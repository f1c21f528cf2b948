package com.adventnet.sym.adsm.common.server.configuration;

import com.calvodex.adssp.server.mfa.authenticators.ADQuestionsAuthenticator;

import org.json.JSONArray;

/**
 * Security questions answered from the users' own AD attributes; kept by ADQuestionsAuthenticator.
 */
public class ADQuestionsHandler {

    public static JSONArray getADQuestions() {
        return ADQuestionsAuthenticator.getADQuestions();
    }

    public static boolean isADQuestionMappedInWF(String questionId) throws Exception {
        return ADQuestionsAuthenticator.isADQuestionMappedInWF(questionId);
    }
}
