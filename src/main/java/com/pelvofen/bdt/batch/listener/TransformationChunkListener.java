/*
 * After each chunk, copies the running counts from the reader, the writer and the shared
 * CustomStepExecutionDetails into the step execution so the framework reports them.
 */
package com.pelvofen.bdt.batch.listener;

import com.pelvofen.bdt.batch.reader.BatchItemReader;
import com.pelvofen.bdt.batch.writer.BatchItemWriter;

import org.springframework.batch.core.ChunkListener;
import org.springframework.batch.core.scope.context.ChunkContext;

public class TransformationChunkListener<T> implements ChunkListener {

	private BatchItemReader<T> itemReader;

	private BatchItemWriter<T> itemWriter;

	private CustomStepExecutionDetails skipCounter;

	public TransformationChunkListener(BatchItemReader<T> itemReader, BatchItemWriter<T> itemWriter, CustomStepExecutionDetails counter) {
		this.itemReader = itemReader;
		this.itemWriter = itemWriter;
		this.skipCounter = counter;
	}

	@Override
	public void beforeChunk(ChunkContext context) {

	}

	@Override
	public void afterChunk(ChunkContext context) {
		// These setters overwrite values rather than add to them, so the reader, the writer and
		// the details object must hold cumulative totals for the whole step, not counts per chunk.
		context.getStepContext().getStepExecution().setReadCount(this.itemReader.getReadCount());
		context.getStepContext().getStepExecution().setWriteCount(this.itemWriter.getWriteCount());
		context.getStepContext().getStepExecution().setProcessSkipCount(this.skipCounter.getProcessSkipCount());
		context.getStepContext().getStepExecution().setWriteSkipCount(this.skipCounter.getWriteSkipCount());
		context.getStepContext().getStepExecution().setReadSkipCount(this.itemReader.getReadSkipCount());
	}

	@Override
	public void afterChunkError(ChunkContext context) {

	}
}
