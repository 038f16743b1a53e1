package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for MPAndroidChart 3.0 (not served by any registry here): only the members the app calls.
 */
public class LineDataSet implements ILineDataSet {

	private List<Entry> values;
	private final String label;
	private boolean drawCircles = true;
	private boolean drawFilled;
	private int color = Color.BLACK;
	private float lineWidth = 1f;
	private float valueTextSize = 10f;
	private int valueTextColor = Color.BLACK;
	private IValueFormatter valueFormatter;
	private Drawable fillDrawable;
	private int fillColor = Color.TRANSPARENT;

	public LineDataSet(List<Entry> values, String label) {
		this.values = values == null ? new ArrayList<Entry>() : values;
		this.label = label;
	}

	public void setValues(List<Entry> values) {
		this.values = values;
	}

	public List<Entry> getValues() {
		return values;
	}

	/**
	 * Circles and fill are stored only; the LineChart here never draws them, unlike
	 * MPAndroidChart.
	 */
	public void setDrawCircles(boolean enabled) {
		this.drawCircles = enabled;
	}

	public void setDrawFilled(boolean filled) {
		this.drawFilled = filled;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setLineWidth(float width) {
		this.lineWidth = width;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setValueTextSize(float size) {
		this.valueTextSize = size;
	}

	public float getValueTextSize() {
		return valueTextSize;
	}

	public void setValueTextColor(int color) {
		this.valueTextColor = color;
	}

	public int getValueTextColor() {
		return valueTextColor;
	}

	public void setValueFormatter(IValueFormatter formatter) {
		this.valueFormatter = formatter;
	}

	public void setFillDrawable(Drawable drawable) {
		this.fillDrawable = drawable;
	}

	public void setFillColor(int color) {
		this.fillColor = color;
	}

	/**
	 * The label drawn above a point: the formatter's text, else the plain value.
	 */
	public String getValueText(Entry entry, int dataSetIndex) {
		// Without a formatter, 21.5f gives "21.5", where MPAndroidChart applies its default
		// formatter; the ViewPortHandler passed is always null.
		return valueFormatter == null ? String.valueOf(entry.getY())
				: valueFormatter.getFormattedValue(entry.getY(), entry, dataSetIndex, null);
	}
}
