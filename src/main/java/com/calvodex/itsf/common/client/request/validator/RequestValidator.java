package com.calvodex.itsf.common.client.request.validator;

/**
 * Decides whether a user may perform a named operation.
 */
public interface RequestValidator {

    boolean isValidAction(Long userId, String operation) throws Exception;
}
