package com.pelvofen.bdt.dto.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvofen.bdt.util.JsonUtil;

import org.junit.jupiter.api.Test;

public class TableConfigTest {

    /** A table entry with neither subset nor columns clones and has no columns to remove. */
    @Test
    public void tableWithoutSubsetOrColumns() {
        TableConfig table = JsonUtil.fromJson("{\"source\": \"T\", \"destination\": \"D\"}", TableConfig.class);
        assertTrue(table.getRemoveColumns().isEmpty());
        assertEquals("D", table.clone().getDestinationTable());
    }
}
