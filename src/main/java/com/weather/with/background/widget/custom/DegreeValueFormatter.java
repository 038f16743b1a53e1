package com.weather.with.background.widget.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.d.i;
import com.github.mikephil.charting.e.f;

/**
 * Chart value formatter that shows values as whole numbers with a degree mark.
 */
public class DegreeValueFormatter implements f {

    private Context context;

    public DegreeValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String a(float value, i axis, int i, com.github.mikephil.charting.j.i viewPortHandler) {
        StringBuilder builder = new StringBuilder();
        // Rounds half up, e.g. 21.5 gives 22 and -0.5 gives 0.
        builder.append(Math.round(value));
        // Below Lollipop the bare number is shown without the mark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.append("ᵒ");
        }
        return builder.toString().trim();
    }
}
