package com.pelvofen.bdt.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelvofen.bdt.dto.policy.DataSubsetFilter;
import com.pelvofen.bdt.dto.policy.DataSubsetInfo;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.record.modal.RecordItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamReader;

/**
 * The three kinds of MYSQL source query (no subset; filters and order only; row numbering for
 * offset, limit and recurrency) read from MariaDB through the repository's item reader.
 */
public class MySqlSubsetTest {

    @Test
    public void readsTheSubsetEachQueryKindSelects() throws Exception {
        MySqlJobsTest.sql("DROP TABLE IF EXISTS MY_SUB", "CREATE TABLE MY_SUB (ID INT PRIMARY KEY, NAME VARCHAR(10))",
                "INSERT INTO MY_SUB VALUES (4, 'd'), (2, 'b'), (7, 'g'), (1, 'a'), (6, 'f'), (3, 'c'), (5, 'e')");
        BasicDataSource ds = new BasicDataSource();
        ds.setUrl(MySqlJobsTest.URL);
        ds.setUsername("root");
        ds.setPassword("");
        ds.setDriverClassName("com.mysql.cj.jdbc.Driver");
        try {
            MySqlDataRepository repo = new MySqlDataRepository(ds, DataRepositoryType.SOURCE);

            // without a subset the rows come in the order of the first column
            assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), ids(repo, null));

            // filters and orderBy alone
            DataSubsetFilter above = new DataSubsetFilter("ID", ">", "2");
            DataSubsetFilter below = new DataSubsetFilter("NAME", "<", "'g'");
            assertEquals(Arrays.asList(6, 5, 4, 3),
                    ids(repo, new DataSubsetInfo(0, 0, 0, "NAME", "DESC", Arrays.asList(above, below))));

            // recurrency without a limit takes every third row to the end
            assertEquals(Arrays.asList(3, 6), ids(repo, new DataSubsetInfo(0, 0, 3, null, null, null)));
        } finally {
            ds.close();
            MySqlJobsTest.sql("DROP TABLE IF EXISTS MY_SUB");
        }
    }

    private static List<Integer> ids(MySqlDataRepository repo, DataSubsetInfo subset) throws Exception {
        TableConfig table = new TableConfig("MY_SUB", null, null, null, subset, Collections.emptyList(), false, false);
        ItemStreamReader<RecordItem> reader = (ItemStreamReader<RecordItem>) repo.createItemReader(table, 10, 0);
        reader.open(new ExecutionContext());
        List<Integer> ids = new ArrayList<>();
        try {
            for (RecordItem item = reader.read(); item != null; item = reader.read()) {
                ids.add(((Number) item.getValue("ID")).intValue());
            }
        } finally {
            reader.close();
        }
        return ids;
    }
}
