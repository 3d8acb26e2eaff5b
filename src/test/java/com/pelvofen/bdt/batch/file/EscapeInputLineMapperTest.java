package com.pelvofen.bdt.batch.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Fields of a CSV line read with "unescapeInput".
 */
public class EscapeInputLineMapperTest {

    /** An empty quoted field closes at its second qualifier, in a record and in a split header. */
    @Test
    public void emptyQuotedFieldBeforeOtherFields() throws Exception {
        EscapeInputLineMapper mapper = new EscapeInputLineMapper(",", "\"", 3, Arrays.asList("id", "name", "card"));
        assertEquals("{id=1, name=, card=4111}", mapper.mapLine("1,\"\",4111", 1).getFields().toString());
        assertArrayEquals(new String[] {"id", "", "card"}, mapper.split("id,\"\",card"));
    }
}
