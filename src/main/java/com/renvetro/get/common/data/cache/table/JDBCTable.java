/*
 * Builds an in-memory table from a JDBC ResultSet in one pass. The constructor reads the metadata
 * and adds one typed column per result column under a unique name. It pairs each column with a
 * FieldReader that copies that column's cell into a given row, then appends a row for each result
 * row, runs every reader on it and commits. SQL NULL cells are replaced according to type, and an
 * SQLException is logged rather than thrown, so the constructor returns with whatever was built
 * before the error.
 */
package com.renvetro.get.common.data.cache.table;

import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.jdbc.FieldReader;
import com.renvetro.dna.util.c;
import com.renvetro.get.common.data.constants.DataAPIConstants;
import com.renvetro.get.common.data.utils.DataAPIUtil;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCTable extends BaseIndexTable {
    private static Logger logger = LoggerFactory.getLogger(JDBCTable.class);
    /**
     * The result set is read to its end but is not closed here.
     */
    public JDBCTable(ResultSet rs) {

        try {
            ResultSetMetaData metaData = rs.getMetaData();
            int cols = metaData.getColumnCount();
            final FieldReader[] readers = new FieldReader[cols];
            // Capacity for all columns is reserved before they are added one by one.
            ensureColumnCapacity(cols);

            for(int i = 1; i <= cols; ++i) {
                // Duplicate names, such as two ID columns from a join, get a numeric suffix so
                // each column can be found by name.
                String name = uniqueColumnName(metaData.getColumnName(i));
                int type = metaData.getColumnType(i);
                // Each JDBC type picks a primitive or object column array and a reader that uses
                // the matching ResultSet getter. Readers use col + 1 because JDBC columns start at
                // 1, while setParams hands over the zero-based i - 1.
                switch(type) {
                    case Types.BOOLEAN:
                        addColumn(name, new boolean[0]);
                        readers[i - 1] = new FieldReader() {
                            public void read(int row) throws SQLException {
                                JDBCTable.this.set(col, row, rs.getBoolean(col + 1));
                            }
                        };
                        break;
                    case Types.TINYINT:
                    case Types.SMALLINT:
                        addColumn(name, new short[0]);
                        readers[i - 1] = new FieldReader() {
                            public void read(int row) throws SQLException {
                                short res = rs.getShort(col + 1);
                                // getShort returns 0 for SQL NULL, so wasNull is checked after the
                                // read and the value from c.NULL('h') is stored instead; the other
                                // numeric and date readers follow the same pattern with their own
                                // type letter.
                                JDBCTable.this.set(col, row, rs.wasNull()?((Short) c.NULL('h')).shortValue():res);
                            }
                        };
                        break;
                    case Types.INTEGER:
                        addColumn(name, new int[0]);
                        readers[i - 1] = new FieldReader() {
                            public void read(int row) throws SQLException {
                                int res = rs.getInt(col + 1);
                                JDBCTable.this.set(col, row, rs.wasNull()?((Integer) c.NULL('i')).intValue():res);
                            }
                        };
                        break;
                    case Types.REAL:
                    case Types.FLOAT:
                        addColumn(name, new float[0]);
                        readers[i - 1] = new FieldReader() {
                            public void read(int row) throws SQLException {
                                float res = rs.getFloat(col + 1);
                                JDBCTable.this.set(col, row, rs.wasNull()?((Float) c.NULL('e')).floatValue():res);
                            }
                        };
                        break;
                    case Types.BIGINT:
                        addColumn(name, new long[0]);
                        readers[i - 1] = new FieldReader() {
                            public void read(int row) throws SQLException {
                                long res = rs.getLong(col + 1);
                                JDBCTable.this.set(col, row, rs.wasNull()?((Long) c.NULL('j')).longValue():res);
                            }
                        };
                        break;
                    // DECIMAL and NUMERIC values are read with getDouble into a double column.
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                    case Types.DOUBLE:
                        addColumn(name, new double[0]);
                        readers[i - 1] = new FieldReader() {
                            public void read(int row) throws SQLException {
                                double res = rs.getDouble(col + 1);
                                JDBCTable.this.set(col, row, rs.wasNull()?((Double) c.NULL('f')).doubleValue():res);
                            }
                        };
                        break;
                    // Binary types share the String column and are read through getString like the
                    // text types.
                    case Types.NVARCHAR:
                    case Types.VARBINARY:
                    case Types.BINARY:
                    case Types.CHAR:
                    case Types.VARCHAR:
                        addColumn(name, new String[0]);
                        // Columns that DataAPIUtil marks for interning store interned strings, so
                        // equal values share one String instance; other text columns use getString
                        // and its default for NULL.
                        if (DataAPIUtil.isStringInternColumn(name)) {
                            readers[i - 1] = new FieldReader() {
                                public void read(int row) throws SQLException {
                                    JDBCTable.this.set(col, row, JDBCTable.this.getInternedString(rs, col + 1));
                                }
                            };
                        }
                        else{
                            readers[i - 1] = new FieldReader() {
                                public void read(int row) throws SQLException {
                                    JDBCTable.this.set(col, row, JDBCTable.this.getString(rs, col + 1));
                                }
                            };
                        }
                        break;
                    case Types.DATE:
                        addColumn(name, new Date[0]);
                        readers[i - 1] = new FieldReader() {
                            public void read(int row) throws SQLException {
                                Date res = rs.getDate(col + 1);
                                JDBCTable.this.set(col, row, rs.wasNull()?((Date) c.NULL('d')):res);
                            }
                        };
                        break;
                    case Types.TIME:
                        addColumn(name, new Time[0]);
                        readers[i - 1] = new FieldReader() {
                            public void read(int row) throws SQLException {
                                Time res = rs.getTime(col + 1);
                                JDBCTable.this.set(col, row, rs.wasNull()?((Time) c.NULL('t')):res);
                            }
                        };
                        break;
                    case Types.TIMESTAMP:
                        addColumn(name, new Timestamp[0]);
                        readers[i - 1] = new FieldReader() {
                            public void read(int row) throws SQLException {
                                Timestamp res = rs.getTimestamp(col + 1);
                                JDBCTable.this.set(col, row, rs.wasNull()?((Timestamp) c.NULL('p')):res);
                            }
                        };
                        break;
                    // Unlisted types fall back to an Object column filled by getObject, after a
                    // warning that names the type code.
                    default:
                        logger.warn("Type not supported: " + type + " for column " + name);
                        addColumn(name, new Object[0]);
                        readers[i - 1] = new FieldReader() {
                            public void read(int row) throws SQLException {
                                JDBCTable.this.set(col, row, rs.getObject(col + 1));
                            }
                        };
                }
                // Binds the reader to this table, the result set and the zero-based column index
                // it writes.
                readers[i - 1].setParams(this, rs, i - 1);
            }
            int row = 0;
            // The row is appended before the readers run, so each set call targets an existing
            // row; row stays zero-based and in step with the appended rows.
            while(rs.next()) {
                this.appendNewRow();
                for (int i = 1; i <= cols; ++i) {
                    readers[i - 1].read(row);
                }
                ++row;
            }

            // Commit happens only after all rows are in; an SQLException during reading skips it
            // and is only logged, leaving the rows read so far.
            commit();
        } catch(SQLException e) {
            logger.error("Error processing result set", e);
        }
    }

    /**
     * SQL NULL becomes DataAPIConstants.DEFAULT_String rather than the null that getString
     * returns.
     */
    protected String getString(ResultSet rs, int col) throws SQLException {
        String s = rs.getString(col);
        return rs.wasNull()? DataAPIConstants.DEFAULT_String:s;
    }

    /**
     * Non-null text is interned, and SQL NULL becomes the value of c.NULL('s'). The null check
     * comes first because s is null in that case and intern would throw.
     */
    protected String getInternedString(ResultSet rs, int col) throws SQLException {
        String s = rs.getString(col);
        return rs.wasNull()?(String) c.NULL('s'):s.intern();
    }

    /**
     * Tries the plain name, then the name with 1, 2 and so on appended, until getColumnIndex
     * reports no match with a negative index. Example: with ID and ID1 present, a third ID becomes
     * ID2. A NullPointerException from the lookup ends the search with the name reached so far.
     */
    private String uniqueColumnName(String columnName) {
        String uniqueName = columnName;

        try{
            int i = 1;
            while(getColumnIndex(uniqueName) >= 0) {
                uniqueName = columnName + (i++);
            }
        }catch (NullPointerException e){

        }
        return uniqueName;
    }
}
