/*
 * An item writer that also reports how many items it has written.
 */
package com.pelvofen.bdt.batch.writer;

import org.springframework.batch.item.ItemWriter;

public interface BatchItemWriter<T> extends ItemWriter<T>
{
  int getWriteCount();
}
