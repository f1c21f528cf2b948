package com.calvodex.adssp.server.configuration.mfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.adssp.server.mfa.authenticators.ADQuestionsAuthenticator;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Security questions answered from the users' own directory attributes (SSPADQuestions), as used
 * by the workflow and the custom attributes. The question list itself comes from the older
 * library's ADQuestionsHandler.
 */
public class ADQuestionsHandler extends com.adventnet.sym.adsm.common.server.configuration.ADQuestionsHandler {

    private static final Logger LOGGER = Logger.getLogger(ADQuestionsHandler.class.getName());

    /** True when a question is answered from the attribute. */
    public static boolean isLDAPMapped(String ldapName) {
        return ADQuestionsAuthenticator.isLDAPMapped(ldapName);
    }

    /**
     * All questions, each with IS_SELECTED telling whether users answer it before raising a
     * workflow request (SSPWorkFlowADQuestionsMap).
     */
    public static JSONArray getWorkFlowADQuestions() {
        JSONArray questions = getADQuestions();
        try {
            DataObject selected = CommonUtil.getPersistence().get("SSPWorkFlowADQuestionsMap",
                    new Criteria(Column.getColumn("SSPWorkFlowADQuestionsMap", "IS_SELECTED"), true, QueryConstants.EQUAL));
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                Criteria criteria = new Criteria(Column.getColumn("SSPWorkFlowADQuestionsMap", "QUESTION_ID"), question.get("QUESTION_ID"), QueryConstants.EQUAL);
                question.put("IS_SELECTED", selected.getRow("SSPWorkFlowADQuestionsMap", criteria) != null);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Workflow questions not read", e);
        }
        return questions;
    }
}
