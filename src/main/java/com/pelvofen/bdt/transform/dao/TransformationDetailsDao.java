/*
 * Stores transformation records in transformation_details and reads them back joined with the
 * batch job and step execution tables, so each result carries the run's status, times and summed
 * step counters. The nested row mapper turns every multi-column select into
 * TransformationDetailsInfo, so each such select must provide the column labels it reads. All read
 * queries except the id-existence check are restricted to the given owner. The list, count and
 * status-count queries share one optional name filter, where a null or empty search matches every
 * name.
 */
package com.pelvofen.bdt.transform.dao;

import com.pelvofen.bdt.transform.TransformJobExecutionDetails;
import com.pelvofen.bdt.transform.TransformationDetailsFilter;
import com.pelvofen.bdt.transform.TransformationDetailsInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Component;

@Component
public class TransformationDetailsDao extends JdbcDaoSupport {

    @Autowired
    private DataSource dataSource;

    private static final Logger logger 
            = LoggerFactory.getLogger(TransformationDetailsDao.class);

    /**
     * Passing the data source to JdbcDaoSupport builds the JdbcTemplate that every method gets
     * from getJdbcTemplate().
     */
    @Autowired
    public TransformationDetailsDao(DataSource dataSource) {
        setDataSource(dataSource);
    }

    private static class TransformationDetailsInfoMapper implements
            RowMapper<TransformationDetailsInfo> {
        @Override
        public TransformationDetailsInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
            // A missing start or end time becomes 0, so a run with no end time yet maps to end
            // time 0; JDBC getLong likewise returns 0 for null counter columns.
            return new TransformationDetailsInfo(
                    rs.getString("id"), 
                    rs.getString("name"),
                    rs.getString("description"),
                    rs.getString("owner"),
                    rs.getLong("record_count"), 
                    new TransformJobExecutionDetails(
                            rs.getLong("job_instance_id"),
                            rs.getTimestamp("start_time") == null ? 0L
                                    : rs.getTimestamp("start_time").getTime(),
                            rs.getTimestamp("end_time") == null ? 0L
                                    : rs.getTimestamp("end_time").getTime(),
                            rs.getString("status"), rs.getLong("read_count"),
                            rs.getLong("write_count"), rs.getLong("skip_count"),
                            rs.getString("exit_code"), rs.getString("exit_message")), 
                    rs.getString("logfile"));
        }
    }

    // keeps only identifier characters so the column name cannot carry SQL
    private static String sanitizeOrderBy(String orderBy) {
        // Example: "start_time desc;--" becomes "start_timedesc", and a null value becomes the
        // text "null".
        return String.valueOf(orderBy).replaceAll("[^A-Za-z0-9_.]", "");
    }

    // sort direction is either descending or ascending
    private static String sanitizeOrder(String order) {
        // Matching ignores case, so "DESC" gives desc, while null, "descending" or any other value
        // gives asc.
        return "desc".equalsIgnoreCase(order) ? "desc" : "asc";
    }

    public TransformationDetailsInfo getTransformationDetailsInfo(String username, String id) {
        // Grouping by the step's job execution id yields one row per run of the job instance, with
        // read, write and skip counts summed over its steps and step exit messages concatenated;
        // the newest run comes first.
        final String sql = "select id, name, description, owner, "
                + "record_count, logfile,  je.job_instance_id as job_instance_id, "
                + "je.start_time as start_time, je.end_time as end_time, je.status as status, "
                + "sum(read_count) as read_count, sum(write_count) as write_count, "
                + "sum(read_skip_count)+sum(write_skip_count)+sum(process_skip_count) as skip_count, "
                + "je.exit_code as exit_code, group_concat(se.exit_message) as exit_message "
                + "from batch_job_execution je, batch_step_execution se, transformation_details td "
                + "where td.id=? and td.owner=? and je.job_instance_id=td.job_instance_id "
                + "and je.job_execution_id=se.job_execution_id "
                + "group by(se.job_execution_id) order by je.job_execution_id desc";

        List<TransformationDetailsInfo> transformationDetailsInfoList = null;
        try {
            transformationDetailsInfoList = getJdbcTemplate().query(sql,
                    new Object[] { id, username }, new TransformationDetailsInfoMapper());
        } catch (IncorrectResultSizeDataAccessException e) {
            logger.warn("failed to get transformation details", e);
        }

        // Null means no transformation with this id belongs to this user.
        if (transformationDetailsInfoList == null || transformationDetailsInfoList.size() == 0) {
            return null;
        }

        // Runs are ordered newest first, so this is the latest execution.
        return transformationDetailsInfoList.get(0);
    }

    public List<TransformationDetailsInfo> getTransformationDetailsInfoAll(String username,
			TransformationDetailsFilter filter) {
		// The sort column and direction are spliced in as text after sanitizing, since JDBC
		// placeholders bind only values; limit ?,? takes the offset, then the row count.
		final String sql = "select id, name, description, owner, record_count, logfile,"
				+ " je.job_instance_id as job_instance_id, je.start_time as start_time, "
				+ "je.end_time as end_time, je.status as status, sum(read_count) as read_count, "
				+ "sum(write_count) as write_count, sum(read_skip_count)+sum(write_skip_count)+sum(process_skip_count) as skip_count, "
				+ "je.exit_code as exit_code, group_concat(se.exit_message) as exit_message "
				+ "from batch_job_execution je, batch_step_execution se, transformation_details "
				+ "td where td.owner=? and je.job_instance_id=td.job_instance_id and "
				+ "je.job_execution_id=se.job_execution_id and (? is null or ? = '' or name like ?) "
				+ "group by(se.job_execution_id) order by " + sanitizeOrderBy(filter.getOrderBy()) + " "
				+ sanitizeOrder(filter.getOrder())
				+" limit ?,?";

		// Pages count from 1: with size 20, page 1 gives offset 0 and page 3 gives offset 40.
		int offset = (filter.getCurrentPage() - 1) * filter.getPageSize();
		// The search text fills three placeholders (the null test, the empty test and the like
		// pattern), so "abc" matches names containing abc; a null search builds "%null%", but the
		// null test already matches every row.
		return getJdbcTemplate().query(sql,
				new Object[] { username, filter.getSearchQuery(), filter.getSearchQuery(),
						"%" + filter.getSearchQuery() + "%", offset, filter.getPageSize() },
				new TransformationDetailsInfoMapper());
	}

	public int getTransformationCount(String username, TransformationDetailsFilter filter) {
		// Counts rows of transformation_details alone, without the execution joins, so each
		// transformation is counted once whatever its number of runs; a null filter counts all of
		// the owner's rows.
		String searchFilterString = "select count(*) from transformation_details where owner = ? "
				+ " and (? is null or ? = '' or name like ?)";

		String search = null;
		if (filter != null) {
			search = filter.getSearchQuery();
		}
		return getJdbcTemplate().queryForObject(searchFilterString,
				new Object[] { username, search, search, "%" + search + "%" }, Integer.class);
	}

    public void addTransformationDetailsInfo(
            TransformationDetailsInfo transformationDetailsInfo) {
        final String sql = "insert into transformation_details(id, name, description, "
                + "owner, record_count, "
                + "job_instance_id, logfile) values(?, ?, ?, ?, ?, ?, ?)";
        // Only the job instance id is stored from the execution details, so they must be non-null;
        // status, times and counters are read later from the batch tables.
        getJdbcTemplate().update(sql,
                new Object[] { transformationDetailsInfo.getId(),
                				transformationDetailsInfo.getName(),
                				transformationDetailsInfo.getDescription(),
                        transformationDetailsInfo.getOwner(),
                        transformationDetailsInfo.getRecordCount(),
                        transformationDetailsInfo.getExecutionDetails().getJobInstanceId(),
                        transformationDetailsInfo.getLogfilepath() });
        
        logger.trace("Add transformation details into db - success");
    }

    public boolean hasTransformationId(String id) {
        // Checks the id across all owners, not just one user.
        final String sql = "select count(*) from transformation_details where id=?";
        int count = getJdbcTemplate().queryForObject(sql, new Object[]{id}, Integer.class);
        if (count > 0) {
            return true;
        }
        return false;
    }

	public Map<String, Integer> getTransformationStatusCount(String username, TransformationDetailsFilter filter) {

		// Counts job executions per status for the owner's transformations that match the name
		// filter; each run counts separately, so a transformation run three times adds three.
		final String sql = "select status, count(je.status) as statusCount "
				+ "from batch_job_execution je, transformation_details td where  je.job_instance_id=td.job_instance_id and "
				+ "owner = ? and (? is null or ? = '' or name like ?) "
				+ "group by(je.status)";

		String search = null;
		if (filter != null) {
			search = filter.getSearchQuery();
		}
		
		 return getJdbcTemplate().query(sql,
				new Object[] { username, search, search, "%" + search + "%" }, new ResultSetExtractor<Map<String, Integer>>() {
					@Override
					public Map<String, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
						// Grouping by status makes each key unique, so no entry is overwritten;
						// statuses with no runs are absent rather than zero.
						Map<String, Integer> result = new HashMap<String, Integer>();
						while (rs.next()) {
							result.put(rs.getString("status"), rs.getInt("statusCount"));
						}
						return result;
					}
				});
	}

}
