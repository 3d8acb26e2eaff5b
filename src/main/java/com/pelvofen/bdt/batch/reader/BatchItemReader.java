package com.pelvofen.bdt.batch.reader;

import org.springframework.batch.item.ItemReader;

/**
 * Interface to provide additional method.
 * 
 * 
 * @param <T>
 */
public interface BatchItemReader<T> extends ItemReader<T> {

	/**
	 * Stats about number of records read.
	 * 
	 * @return
	 */
	int getReadCount();

	/**
	 * Stats about number of records skipped while reading.
	 * 
	 * @return
	 */
	int getReadSkipCount();

}
