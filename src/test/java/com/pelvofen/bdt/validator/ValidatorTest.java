/*
 * Exercises two validators. FileDataInfoValidator must reject a character encoding name that
 * cannot be used. PolicyValidator.validateColumnTypes must compare a column's ENCRYPT output with
 * real column types read from an in-memory H2 database in Oracle mode.
 */
package com.pelvofen.bdt.validator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.pelvofen.bdt.data.DataRepositoryType;
import com.pelvofen.bdt.data.OracleDataRepository;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.dto.policy.data.FileDataInfo;
import com.pelvofen.bdt.util.JsonUtil;

import java.sql.Connection;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

public class ValidatorTest {

    @Test
    public void illegalEncodingNameIsNotSupported() {
        // The space makes 'UTF 8' an illegal charset name, and the expected array shows that it
        // yields exactly one error message.
        FileDataInfo info = new FileDataInfo("out.csv", ",", "\"", 3, true, false, "UTF 8");
        assertArrayEquals(new String[] {"Character encoding 'UTF 8' not supported."},
                new FileDataInfoValidator().validate(info, DataRepositoryType.DESTINATION).getErrorMessages());
    }

    /** BASE2 output is checked against the type of the destination's target column. */
    @Test
    public void base2OutputIsCheckedOnTheTargetColumn() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while the JVM runs, so
        // connections other than c still see the same tables.
        ds.setURL("jdbc:h2:mem:columntypes;MODE=Oracle;DB_CLOSE_DELAY=-1");
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("create table SRC(ID int primary key, CARD varchar(64))");
            // CARD is varchar in SRC but CARD_ENC is binary in DST, so BASE2 output has to be
            // accepted for a binary target column.
            s.execute("create table DST(ID int primary key, CARD_ENC binary(64))");
            TableConfig table = JsonUtil.fromJson("{\"source\": \"SRC\", \"destination\": \"DST\", \"columns\": [{\"name\": \"CARD\", "
                    + "\"targetColName\": \"CARD_ENC\", \"srcColumnAction\": \"remove\", \"action\": \"ENCRYPT\", \"config\": "
                    + "[{\"@type\": \"AES_CBC_PAD\", \"key\": \"k\", \"outputEncoding\": \"BASE2\"}]}]}", TableConfig.class);
            ValidatorResult result = new PolicyValidator().validateColumnTypes(table,
                    new OracleDataRepository(ds, DataRepositoryType.SOURCE), new OracleDataRepository(ds, DataRepositoryType.DESTINATION));
            assertFalse(result.hasErrors(), String.valueOf(result.getErrors()));
            // The database outlives the connection, so dropping every object stops these tables
            // from carrying over to later use of the same URL.
            s.execute("drop all objects");
        }
    }
}
