/*
 * A checked SQLException subtype that carries a reason message together with the underlying cause.
 */
package com.calvodex.dsp.casb.constants;

import java.sql.SQLException;

public class CasbDbAccessException extends SQLException {

    public CasbDbAccessException(String reason, Throwable cause) {
        super(reason, cause);
    }

}
