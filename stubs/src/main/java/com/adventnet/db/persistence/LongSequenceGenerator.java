/* Stand-in for the platform's long key generator, backed by the database sequence of a generated column. */
package com.adventnet.db.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The name is "Table.COLUMN" of a generated column, or the name of the database sequence itself. */
public class LongSequenceGenerator implements SequenceGenerator {

    protected String name;
    /** The last value handed out, 0 when none yet. */
    protected long currVal;
    private String sequence;

    public void init(String name) throws PersistenceException {
        this.name = name;
        try {
            int dot = name.lastIndexOf('.');
            sequence = dot > 0 ? (String) query("SELECT pg_get_serial_sequence(?, ?)", name.substring(0, dot).toLowerCase(),
                    name.substring(dot + 1).toLowerCase()) : name;
            if (sequence == null) {
                throw new PersistenceException("No sequence for " + name);
            }
            Object last = query("SELECT CASE WHEN is_called THEN last_value ELSE 0 END FROM " + sequence);
            currVal = last == null ? 0L : ((Number) last).longValue();
        } catch (DataAccessException e) {
            throw new PersistenceException("Unable to read sequence " + name, e);
        }
    }

    @Override
    public Object nextValue() throws DataAccessException {
        currVal = ((Number) query("SELECT nextval(CAST(? AS regclass))", sequence)).longValue();
        return currVal;
    }

    /** Makes the given value the last one handed out; the next value follows it. */
    public void setValue(long value) throws DataAccessException {
        query("SELECT setval(CAST(? AS regclass), ?)", sequence, value);
        currVal = value;
    }

    private static Object query(String sql, Object... params) throws DataAccessException {
        Connection con = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            PreparedStatement ps = con.prepareStatement(sql);
            try {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getObject(1) : null;
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        } finally {
            RelationalAPI.close(con);
        }
    }
}
