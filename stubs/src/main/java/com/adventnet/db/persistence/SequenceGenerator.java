/* Stand-in for the platform's key generator. */
package com.adventnet.db.persistence;

import com.adventnet.persistence.DataAccessException;

public interface SequenceGenerator {

    Object nextValue() throws DataAccessException;
}
