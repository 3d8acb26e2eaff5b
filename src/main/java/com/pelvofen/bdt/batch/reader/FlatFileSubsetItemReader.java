/*
 * Reads RecordItems from a FlatFileItemReader delegate and returns only those the FilterEvaluater
 * accepts. It stops once the evaluater's read count reaches the subset limit. Opening, updating
 * and closing are passed straight to the delegate, so both the delegate and the evaluater must be
 * set before use.
 */
package com.pelvofen.bdt.batch.reader;

import com.pelvofen.bdt.batch.file.subset.FilterEvaluater;
import com.pelvofen.bdt.record.modal.RecordItem;

import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.NonTransientResourceException;
import org.springframework.batch.item.ParseException;
import org.springframework.batch.item.UnexpectedInputException;
import org.springframework.batch.item.file.FlatFileItemReader;

/**
 * Item stream reader to partial read the records from the source.
 * 
 * 
 */
public class FlatFileSubsetItemReader implements ItemStreamReader<RecordItem> {
	
	private FlatFileItemReader<RecordItem> delegate;
	
	private FilterEvaluater filterEvaluater;
	
	public FlatFileItemReader<RecordItem> getDelegate() {
		return delegate;
	}

	public void setDelegate(FlatFileItemReader<RecordItem> delegate) {
		this.delegate = delegate;
	}

	public FilterEvaluater getFilterEvaluater() {
		return filterEvaluater;
	}

	public void setFilterEvaluater(FilterEvaluater filterEvaluater) {
		this.filterEvaluater = filterEvaluater;
	}

	@Override
	public void open(ExecutionContext executionContext) throws ItemStreamException {
		delegate.open(executionContext);
	}

	@Override
	public void update(ExecutionContext executionContext) throws ItemStreamException {
		delegate.update(executionContext);
	}

	@Override
	public void close() throws ItemStreamException {
		delegate.close();
	}

	/* (non-Javadoc)
	 * @see org.springframework.batch.item.ItemReader#read()
	 */
	@Override
	public RecordItem read() throws Exception, UnexpectedInputException,
			ParseException, NonTransientResourceException {
		
		// A limit of 0 or less means no limit. Returning null signals end of input to the caller
		// even while the file has more lines.
		if(filterEvaluater.getSubsetInfo().getLimit() > 0 && filterEvaluater.getReadCount()>=filterEvaluater.getSubsetInfo().getLimit()){
			return null;
		}
		
		RecordItem record = delegate.read();
		
		// records the filter rejects are passed over in a loop, one frame for any number of them
		while(record!=null && !filterEvaluater.evaluate(record)){
			record = delegate.read();
		}
		
		// Null here means the delegate is exhausted.
		return record;
		
	}
	

}
