/*
 * Describes which subset of rows to take, using an offset, a limit, a recurrency value, an
 * ordering and a list of filters, all read through the creator. Missing numeric properties become
 * 0, since they are primitives.
 */
package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvofen.bdt.dto.AbstractInfo;
import com.pelvofen.bdt.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DataSubsetInfo extends AbstractInfo 
{
	private int offset;
	private long limit;
	private int recurrency;
	private String orderBy;
	private String order = "ASC";
	private List<DataSubsetFilter> filters;
	
	@JsonCreator
	public DataSubsetInfo(@JsonProperty("offset") final int offset, 
												 @JsonProperty("limit") final long limit,
											    @JsonProperty("recurrency") final int recurrency, 
											    @JsonProperty("orderBy") final String orderBy,
											    @JsonProperty("order") final String order,
											    @JsonProperty("filters") final List<DataSubsetFilter> filters) {
		this.offset = offset;
		this.limit = limit;
		this.recurrency = recurrency;
		this.orderBy = orderBy;
		// A missing or null order falls back to the field default "ASC". Any other text, including
		// an empty string, is kept as given.
		this.order = order != null ? order : this.order;
		this.filters = filters;
	}

	public int getOffset() {
		return offset;
	}

	public long getLimit() {
		return limit;
	}

	public int getRecurrency()
	{
		return recurrency;
	}

	public String getOrderBy() {
		return StringUtil.getProcessedValue(orderBy);
	}

	public String getOrder() {
		return order;
	}

	public List<DataSubsetFilter> getFilters() {
		return filters;
	}
	
	/**
	 * The filters list is copied into a new ArrayList, so adding or removing filters on the copy
	 * leaves this one unchanged. The DataSubsetFilter objects themselves are shared. orderBy is
	 * passed raw, not through getOrderBy.
	 */
	@Override
	public DataSubsetInfo clone() {
		return new DataSubsetInfo(offset, 
								  limit,
								  recurrency,
								  this.orderBy, 
								  order, 
								  this.filters == null ? null : new ArrayList<DataSubsetFilter>(this.filters));
	}
}
