/*
 * Unit checks of PostgreSQLDataObject's static helpers that need no server. They cover
 * parseSQLStatement's choice of table and updatability, and check that the update and insert
 * builders return null when a row has nothing to write.
 */
package jp.calvedex.modules.db.app;

import static org.junit.Assert.*;

import jp.calvedex.modules.db.app.sqlanalyzer.StatementMetaData;

import org.junit.Test;

public class PostgreSQLDataObjectTest {
    static void assertParsed(String sql, String tableName, boolean singleTable) {
        // The expected table is the first one after FROM, kept as written with schema and quotes.
        // A result is updatable only when that table stands alone: a join or a comma list gives
        // false. A query with no FROM gives "" and false.
        StatementMetaData metaData = PostgreSQLDataObject.parseSQLStatement(sql);
        assertEquals(sql, tableName, metaData.getTableName());
        assertEquals(sql, singleTable, metaData.getIsUpdatable());
    }

    @Test
    public void parseFindsTheTableAQueryReadsFrom() {
        assertParsed("select * from stock where a in (1, 2)", "stock", true);
        assertParsed("SELECT *\nFROM public.\"My Stock\" s ORDER BY 1", "public.\"My Stock\"", true);
        assertParsed("select * from a join b on a.id = b.id", "a", false);
        assertParsed("select * from a, b", "a", false);
        assertParsed("select now()", "", false);
    }

    @Test
    public void nothingToWriteGivesNoStatement() throws Exception {
        String[] columns = { "id", "note" };
        Object[] row = { 1, null };
        // The connection is null. A row equal to its clone has nothing to update, and an all-null
        // new row has nothing to insert, so both builders must return null without touching the
        // connection.
        assertNull(PostgreSQLDataObject.getPreparedStatementForUpdate(null, "t", columns, null, null,
                row, row.clone()));
        assertNull(PostgreSQLDataObject.getPreparedStatementForInsert(null, "t", columns, null, null,
                new Object[2], new Object[2]));
    }
}
