package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Checks that the user of a request may open the report the request names (reportId): the
 * report must be one of the user's (FwReportsVsUsers).
 */
public class AccessValidator {

    private static final Logger LOGGER = Logger.getLogger(AccessValidator.class.getName());

    private static final AccessValidator INSTANCE = new AccessValidator();

    public static AccessValidator getInstance() {
        return INSTANCE;
    }

    /**
     * Throws when the request names a report that is not the user's; a request without a report
     * passes.
     */
    public void validateBasedOnReportID(HttpServletRequest request) throws ServletException {
        String reportId = request.getParameter("reportId");
        if (reportId == null || reportId.trim().isEmpty()) {
            return;
        }
        Object userId = request.getSession().getAttribute("USERID");
        try {
            Criteria criteria = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), Long.valueOf(reportId.trim()), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userId, QueryConstants.EQUAL));
            if (PersistenceDBUtil.getPersistence().get("FwReportsVsUsers", criteria).isEmpty()) {
                throw new ServletException("Access to report " + reportId + " denied");
            }
        } catch (ServletException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Access to report " + reportId + " could not be checked", e);
            throw new ServletException("Access to report " + reportId + " could not be checked", e);
        }
    }
}
