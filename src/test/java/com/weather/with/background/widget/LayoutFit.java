/*
 * Walks a laid-out view tree and lists, by resource entry name, each visible leaf that shows
 * something but cannot be read whole. cut starts the walk with the root's own rectangle as the
 * clip. cutAtMinimumSize first reads minWidth and minHeight from a widget info XML, then measures
 * and lays the view out exactly at that size, then calls cut. walk carries absolute offsets and
 * the narrowing clip down the tree, and shows and whole decide for each leaf.
 */
package com.weather.with.background.widget;

import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Which shown texts and pictures a user cannot read whole: cut by the edge of a view that holds them,
 * squeezed below a picture's own size, or with a text that does not fit its line. Needs native graphics.
 */
public class LayoutFit {

	/** The views under an already laid-out root that are cut, by resource name. */
	public static List<String> cut(View root) {
		List<String> cut = new ArrayList<>();
		walk(root, 0, 0, new Rect(0, 0, root.getWidth(), root.getHeight()), cut);
		return cut;
	}

	/** Lays the view out at the minimum width and height its widget info declares, then as {@link #cut(View)}. */
	public static List<String> cutAtMinimumSize(View view, int widgetInfo) throws Exception {
		XmlResourceParser info = view.getResources().getXml(widgetInfo);
		while (info.next() != XmlResourceParser.START_TAG) ;
		int width = dimension(view, info, "minWidth");
		int height = dimension(view, info, "minHeight");
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		return cut(view);
	}

	private static int dimension(View view, XmlResourceParser info, String name) {
		String value = info.getAttributeValue("http://schemas.android.com/apk/res/android", name);
		// Strips the dip suffix and scales by density, so "110dip" at density 2.0 gives 220 px.
		return Math.round(Float.parseFloat(value.replace("dip", "")) * view.getResources().getDisplayMetrics().density);
	}

	private static void walk(View view, int left, int top, Rect clip, List<String> cut) {
		// Gone or invisible views and everything under them are skipped.
		if (view.getVisibility() != View.VISIBLE) return;
		Rect bounds = new Rect(left, top, left + view.getWidth(), top + view.getHeight());
		if (view instanceof ViewGroup) {
			Rect inner = new Rect(clip);
			// A group wholly outside its clip leaves an empty clip, and an empty rectangle
			// contains nothing, so every shown leaf below it is reported.
			if (!inner.intersect(bounds)) inner.setEmpty();
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				// A child's position is its parent's position plus its own offset, less the
				// parent's scroll, so children scrolled away fall outside the clip.
				walk(child, left + child.getLeft() - group.getScrollX(), top + child.getTop() - group.getScrollY(), inner, cut);
			}
		} else if (shows(view) && (!clip.contains(bounds) || !whole(view))) {
			cut.add(view.getResources().getResourceEntryName(view.getId()));
		}
	}

	private static boolean shows(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().length() > 0;
		return view instanceof ImageView && ((ImageView) view).getDrawable() != null;
	}

	private static boolean whole(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			Layout layout = text.getLayout();
			// A text that has not been laid out yet counts as cut.
			if (layout == null) return false;
			for (int line = 0; line < layout.getLineCount(); line++) {
				// Any ellipsized line, or any line wider than the space between the compound
				// paddings, means the text is cut.
				if (layout.getEllipsisCount(line) > 0 || layout.getLineWidth(line) > text.getWidth() - text.getCompoundPaddingLeft() - text.getCompoundPaddingRight()) return false;
			}
			return layout.getHeight() <= text.getHeight() - text.getExtendedPaddingTop() - text.getExtendedPaddingBottom();
		}
		// Only an ImageView with a drawable reaches here, since shows is checked first. A
		// wrap_content side must be at least the drawable's own size, while fixed or match_parent
		// sides always pass.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		ImageView image = (ImageView) view;
		return (params.width != ViewGroup.LayoutParams.WRAP_CONTENT || image.getWidth() >= image.getDrawable().getIntrinsicWidth())
				&& (params.height != ViewGroup.LayoutParams.WRAP_CONTENT || image.getHeight() >= image.getDrawable().getIntrinsicHeight());
	}
}
