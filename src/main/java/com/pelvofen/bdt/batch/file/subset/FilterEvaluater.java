/*
 * Decides, one record at a time, whether a record joins a data subset. A record passes only while
 * the accepted count is below the limit, only on its turn in the recurrence cycle, and only when
 * every configured filter matches its field value. readCount and repeatCounter persist across
 * calls, so one instance must follow one stream of records in order, and setSubsetInfo must be
 * called before the first evaluate. The static evaluate compares one value against an operator and
 * an expression, and FilterOperator resolves the operator text.
 */
package com.pelvofen.bdt.batch.file.subset;

import com.pelvofen.bdt.dto.policy.DataSubsetFilter;
import com.pelvofen.bdt.dto.policy.DataSubsetInfo;
import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.util.StringUtil;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterEvaluater {


	private DataSubsetInfo subsetInfo;

	/**
	 * Number of records accepted so far; it is compared against the subset limit.
	 */
	private long readCount;

	/**
	 * Records seen since the last accepted record; it is reset to 0 on each acceptance.
	 */
	private long repeatCounter;
	private static final Logger logger = LoggerFactory.getLogger(FilterEvaluater.class);

	/**
	 * @return the readCount
	 */
	public long getReadCount() {
		return readCount;
	}

	/**
	 * @param readCount
	 *            the readCount to set
	 */
	public void setReadCount(long readCount) {
		this.readCount = readCount;
	}

	/**
	 * @return the repeatCounter
	 */
	public long getRepeatCounter() {
		return repeatCounter;
	}

	/**
	 * @param repeatCounter
	 *            the repeatCounter to set
	 */
	public void setRepeatCounter(long repeatCounter) {
		this.repeatCounter = repeatCounter;
	}

	/**
	 * @return the subsetInfo
	 */
	public DataSubsetInfo getSubsetInfo() {
		return subsetInfo;
	}

	/**
	 * @param subsetInfo
	 *            the subsetInfo to set
	 */
	public void setSubsetInfo(DataSubsetInfo subsetInfo) {
		this.subsetInfo = subsetInfo;
	}

	public boolean evaluate(RecordItem record) {
		// A limit of 0 or less means unlimited. With a limit of 5, every call after the fifth
		// acceptance returns false, even for null records.
		if (subsetInfo.getLimit() > 0 && readCount >= subsetInfo.getLimit()) {
			return false;
		} else if (null == record) {
			return false;
		} else {
			// The counter rises before the filter is checked, so records that fail the filter
			// still count. With recurrency 3, records 1 and 2 are rejected outright and record 3
			// is tested; if it fails, record 4 (counter 4) is tested next, and so on until one
			// passes.
			repeatCounter++;
			if (subsetInfo.getRecurrency() > 1) {
				if (repeatCounter >= subsetInfo.getRecurrency()) {
					if (satisfiesFilter(record)) {
						repeatCounter = 0;
						readCount++;
						return true;
					}
				}
			} else {
				if (satisfiesFilter(record)) {
					readCount++;
					repeatCounter = 0;
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Filters are combined with AND: the first failing filter rejects the record. A null filter
	 * list passes every record, and null filters or filters with an empty selector are ignored.
	 */
	private boolean satisfiesFilter(RecordItem record) {
		if (subsetInfo.getFilters() == null)
			return true;
		for (DataSubsetFilter filter : subsetInfo.getFilters()) {
			if (filter == null || StringUtils.isEmpty(filter.getSelector())) {
				continue;
			}
			// The selector is run through StringUtil.getUnEnclosedValue before it is used as the
			// field key, and the field value is read as a String.
			String selector = StringUtil.getUnEnclosedValue(filter.getSelector());
			String value = (String)record.getValue(selector);
			boolean result = evaluate(value, filter.getOperator(), filter.getExpression());
			if (!result) {
				return result;
			}
		}
		return true;
	}

	/**
	 * An empty or missing operator or a null expression passes every value. An unknown operator or
	 * an unparsable number throws, and the catch turns that into a rejection.
	 */
	public static boolean evaluate(String value, String operator, String expression) {
		try {
			if (StringUtils.isEmpty(operator) || expression == null) {
				return true;
			}

			// An operator text that matches no constant throws BDTException here; the catch below
			// turns that into false.
			FilterOperator op = FilterOperator.fromString(operator);

			switch (op) {
				case EQUALS:
					// With a null value, EQUALS gives false and NOT_EQUAL gives true.
					return expression.equals(value);
				case LIKE:
					// LIKE is a whole-string Java regex match, not a SQL wildcard: "ab.*" matches
					// "abc" but not "xabc".
					return Pattern.matches(expression, value);
				case LESS_THAN:
					// The numeric operators parse both sides as doubles. For example, "10" > "9.5"
					// is true. A null or non-numeric value throws, and the catch rejects the
					// record.
					if ((Double.valueOf(value) < Double.valueOf(expression))) {
						return true;
					} else {
						return false;
					}
				case GREATER_THAN:
					if ((Double.valueOf(value) > Double.valueOf(expression))) {
						return true;
					} else {
						return false;
					}
				case LESS_THAN_EQUAL:
					if ((Double.valueOf(value) <= Double.valueOf(expression))) {
						return true;
					} else {
						return false;
					}
				case GREATER_THAN_EQUAL:
					if ((Double.valueOf(value) >= Double.valueOf(expression))) {
						return true;
					} else {
						return false;
					}
				case NOT_EQUAL:
					return !expression.equals(value);
				default:
					return false;
			}

		} catch (Exception e) {
			logger.warn("Error evaluating subset operations. Operation skipped.", e);
			return false;
		}
	}

}
