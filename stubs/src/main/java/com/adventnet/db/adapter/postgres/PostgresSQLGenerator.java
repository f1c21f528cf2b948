/* Stand-in for the platform's PostgreSQL SQL generator. */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.SQLGenerator;

public class PostgresSQLGenerator extends SQLGenerator {
}
