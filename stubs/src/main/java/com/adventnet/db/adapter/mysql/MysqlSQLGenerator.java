/* Stand-in for the platform's MySQL SQL generator; this build talks to PostgreSQL, so it writes the same SQL. */
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.SQLGenerator;

public class MysqlSQLGenerator extends SQLGenerator {

    public MysqlSQLGenerator() {
        dbType = "mysql";
    }
}
