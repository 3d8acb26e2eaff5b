/*
 * Holds a column's name, with an optional datatype and size. The name-only constructor leaves
 * datatype null and size 0.
 */
package com.pelvofen.bdt.data;

public class DatabaseColumn {

	private String name;
	private String datatype;
	private int size;
	
	public DatabaseColumn(final String name) {
		this.name = name;
	}
	
	public DatabaseColumn(final String name, final String datatype, final int size) {
		this.name = name;
		this.datatype = datatype;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public String getDatatype() {
		return datatype;
	}

	public int getSize() {
		return size;
	}
}
