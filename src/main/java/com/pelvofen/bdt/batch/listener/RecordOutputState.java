/*
 * Tracks which row ranges have been output as BatchMarkers ordered by start row, and merges ranges
 * that touch into one. The state round-trips through JSON with Gson, via toString and
 * parseRecordOutputState. getEnd reports the end row of the last marker after each merge.
 */
package com.pelvofen.bdt.batch.listener;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class RecordOutputState implements Serializable {

	private static final long serialVersionUID = 314494295152524272L;

	/**
	 * The comparator compares only start rows, so a marker whose start equals one already in the
	 * set counts as a duplicate and is not added.
	 */
	private Set<BatchMarker> recordMarkers = new TreeSet<>(new RecordMarkerComparator());

	private int commitCount;

	/**
	 * Gson skips static fields by default, so this instance is never written into the JSON.
	 */
	private static Gson gson = new Gson();

	private int highestRowNumProcessed;

	public synchronized void add(BatchMarker marker) {
		recordMarkers.add(marker);

		mergeMarkers();

	}

	private void mergeMarkers() {
		// This TreeSet has no comparator, so after a merge the set relies on BatchMarker's natural
		// ordering.
		Set<BatchMarker> temp = new TreeSet<BatchMarker>();
		if (this.recordMarkers == null)
			return;
		BatchMarker prev = null;

		for (BatchMarker current : this.recordMarkers) {
			if (prev != null) {
				// A marker that begins right after the previous one is folded into it by extending
				// the previous marker in place. For example, 1-10 and 11-20 become 1-20, while
				// 1-10 and 12-20 stay separate.
				if (prev.getEnd() == current.getStart() - 1) {
					prev.setEnd(current.getEnd());
				} else {
					temp.add(current);
					prev = current;
				}
			} else {
				temp.add(current);
				prev = current;
			}
			// Because iteration is in start order, this ends as the end row of the last marker,
			// for example 20 in the case above.
			this.highestRowNumProcessed = current.getEnd();
		}

		this.recordMarkers = temp;

	}

	@Override
	public synchronized String toString() {
		return gson.toJson(this);
	}

	/**
	 * Returns the range that begins at row 1, or null when no output has started from the first
	 * row.
	 */
	public BatchMarker getFirstMarker() {
		for (BatchMarker marker : this.recordMarkers) {
			if (marker.getStart() == 1) {
				return marker;
			}
		}
		return null;
	}

	private class RecordMarkerComparator implements Comparator<BatchMarker> {

		@Override
		public int compare(BatchMarker o1, BatchMarker o2) {
			return o1.getStart() - o2.getStart();
		}

	}

	public Set<BatchMarker> getRecordMarkers() {
		return this.recordMarkers;
	}

	/**
	 * Returns null for a null or empty string instead of an empty state.
	 */
	public static RecordOutputState parseRecordOutputState(String markerStr) {
		RecordOutputState state = null;

		if (!StringUtils.isEmpty(markerStr)) {
			state = gson.fromJson(markerStr, RecordOutputState.class);
		}

		return state;
	}

	public int getEnd() {
		return this.highestRowNumProcessed;
	}

	public void addAll(Set<BatchMarker> recordMarkers) {
		this.recordMarkers.addAll(recordMarkers);
		mergeMarkers();

	}

	public synchronized int getCommitCount() {
		return commitCount;
	}

	public synchronized void setCommitCount(int commitCount) {
		this.commitCount = commitCount;
	}

}
