package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Plain stand-in for MPAndroidChart 3.0 (not served by any registry here): only the members the app calls.
 */
public class LineData {

	private final List<ILineDataSet> dataSets;
	private boolean highlightEnabled = true;

	public LineData(List<ILineDataSet> dataSets) {
		this.dataSets = dataSets;
	}

	public int getDataSetCount() {
		return dataSets.size();
	}

	public ILineDataSet getDataSetByIndex(int index) {
		return dataSets.get(index);
	}

	/**
	 * Empty here; MPAndroidChart recalculates the data's bounds.
	 */
	public void notifyDataChanged() {
	}

	public void setHighlightEnabled(boolean enabled) {
		this.highlightEnabled = enabled;
	}
}
