/*
 * Draws each data set only as a polyline with value labels. The touch, drag, scale, zoom and grid
 * setters ignore their argument, and axes, legend, description, circles and fill are never drawn,
 * unlike MPAndroidChart. With no data nothing is drawn, where MPAndroidChart shows its no-data
 * text.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * Plain stand-in for MPAndroidChart 3.0 (not served by any registry here): only the members the app calls.
 */
public class LineChart extends View {

	private final Description description = new Description();
	private final Legend legend = new Legend();
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LineData data;

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Description getDescription() {
		return description;
	}

	public Legend getLegend() {
		return legend;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public void setTouchEnabled(boolean enabled) {
	}

	public void setDragDecelerationEnabled(boolean enabled) {
	}

	public void setDragEnabled(boolean enabled) {
	}

	public void setScaleEnabled(boolean enabled) {
	}

	public void setPinchZoom(boolean enabled) {
	}

	public void setDrawGridBackground(boolean enabled) {
	}

	public LineData getData() {
		return data;
	}

	public void setData(LineData data) {
		this.data = data;
		invalidate();
	}

	public void notifyDataSetChanged() {
		invalidate();
	}

	/**
	 * Draws each data set as a polyline with its value labels, x by index over the width and y
	 * between the left axis bounds (or the values' own range).
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (data == null) {
			return;
		}
		for (int index = 0; index < data.getDataSetCount(); index++) {
			LineDataSet dataSet = (LineDataSet) data.getDataSetByIndex(index);
			List<Entry> values = dataSet.getValues();
			if (values == null || values.isEmpty()) {
				continue;
			}
			float min = Float.MAX_VALUE, max = -Float.MAX_VALUE, maxX = 1;
			for (Entry entry : values) {
				min = Math.min(min, entry.getY());
				max = Math.max(max, entry.getY());
				maxX = Math.max(maxX, entry.getX());
			}
			if (axisLeft.getAxisMinimum() != null) min = axisLeft.getAxisMinimum();
			if (axisLeft.getAxisMaximum() != null) max = axisLeft.getAxisMaximum();
			float range = max - min == 0 ? 1 : max - min;
			float width = getWidth() - getPaddingLeft() - getPaddingRight();
			float height = getHeight() - getPaddingTop() - getPaddingBottom();
			Path path = new Path();
			paint.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < values.size(); i++) {
				Entry entry = values.get(i);
				// X runs from 0, not from the smallest x as in MPAndroidChart: x 2 of max 4 over
				// 400 px lands at 200.
				float x = getPaddingLeft() + width * entry.getX() / maxX;
				float y = getPaddingTop() + height * (max - entry.getY()) / range;
				if (i == 0) path.moveTo(x, y);
				else path.lineTo(x, y);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(dataSet.getValueTextColor());
				paint.setTextSize(dataSet.getValueTextSize() * getResources().getDisplayMetrics().scaledDensity);
				canvas.drawText(dataSet.getValueText(entry, index), x, y - paint.getTextSize() / 2, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(dataSet.getColor());
			paint.setStrokeWidth(dataSet.getLineWidth() * getResources().getDisplayMetrics().density);
			canvas.drawPath(path, paint);
		}
	}
}
