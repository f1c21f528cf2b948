/*
 * Tag error constants, each holding an ErrorCode whose code is "TAG_" plus its number and whose
 * error string is the constant's name, e.g. TAG_NAME_EMPTY(1L) gets code TAG_1.
 */
package com.calvodex.dsp.framework.exceptions.errorcodes;

public enum TagError{

        UNKNOWN_ERROR(999L),
        TAG_NAME_EMPTY(1L),
        TAG_NAME_ALREADY_EXIST(2L),
        DEFAULT_TAG_CANNOT_BE_DELETED(3L),
        DEFAULT_TAG_CANNOT_BE_EDITED(4L),
        ;

        private ErrorCode ec;

        public ErrorCode getError()
        {
            return ec;
        }

        TagError(Long code)
        {
            ec=new ErrorCode("TAG_"+code,this.name());
        }
}
