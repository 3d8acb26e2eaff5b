/*
 * Bundles one page of transformation details with a total count for a single response; the count
 * is set on its own, and nothing ties it to the list's size.
 */
package com.pelvofen.bdt.transform.dto;

import com.pelvofen.bdt.transform.TransformationDetailsInfo;

import java.util.List;

public class TransformationStatusResponse {

	private List<TransformationDetailsInfo> transformationList;
	private int count;

	/**
	 * The no-argument constructor allows building the object through setters.
	 */
	public TransformationStatusResponse() {
	};

	public TransformationStatusResponse(List<TransformationDetailsInfo> transformationList, int count) {
		this.transformationList = transformationList;
		this.count = count;
	}

	public List<TransformationDetailsInfo> getTransformationList() {
		return transformationList;
	}

	public void setTransformationList(List<TransformationDetailsInfo> transformationList) {
		this.transformationList = transformationList;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
