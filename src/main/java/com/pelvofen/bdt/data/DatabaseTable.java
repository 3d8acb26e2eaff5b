/*
 * Describes a database table: its name, columns, primary key names, and the names of the new-ID
 * and order-by columns. All of these stay null when it is built with the name-only constructor.
 */
package com.pelvofen.bdt.data;

import com.pelvofen.bdt.util.MiscUtil;

import java.util.List;
import java.util.stream.Collectors;

public class DatabaseTable {

	private String name;
	private List<DatabaseColumn> columns;
	private List<String> primaryKeys;
	private String newIDColumn;
	private String orderByColumn;

	public DatabaseTable(final String name) {
		this.name = name;
	}

	public DatabaseTable(final String name, final List<DatabaseColumn> columns, final List<String> primaryKeys,
			String newIDColumn, String orderByColumn) {
		this.name = name;
		this.columns = columns;
		this.primaryKeys = primaryKeys;
		this.newIDColumn = newIDColumn;
		this.orderByColumn = orderByColumn;
	}

	public String getName() {
		return name;
	}

	public List<DatabaseColumn> getColumns() {
		return columns;
	}

	public List<String> getPrimaryKeys() {
		return primaryKeys;
	}

	public boolean hasPrimaryKey() {
		return !MiscUtil.isEmpty(primaryKeys);
	}

	public String getNewIDColumn() {
		return newIDColumn;
	}

	/**
	 * Returns the first column whose name equals the argument exactly, with case counting. Returns
	 * null when there are no columns, the name is null, or nothing matches.
	 */
	public DatabaseColumn getColumn(String columnName) {
		if (columns != null && columnName != null) {
			for (DatabaseColumn column : columns) {
				if (columnName.equals(column.getName())) {
					return column;
				}
			}
		}

		return null;
	}

	/**
	 * Requires columns to be set. With the name-only constructor columns is null and the stream
	 * call throws NullPointerException.
	 */
	public List<String> getColumnNames() {
		return columns.stream().map(DatabaseColumn::getName).collect(Collectors.toList());
	}

	public String getOrderByColumn() {
		return orderByColumn;
	}
}
