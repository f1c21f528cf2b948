package com.calvodex.log360.common.server.exception;

/**
 * Why a search query could not be translated.
 */
public enum ErrorCode {
    /** The query is not well formed. */
    A101,
    /** The query uses something that has no equivalent in the advanced form. */
    A102
}
