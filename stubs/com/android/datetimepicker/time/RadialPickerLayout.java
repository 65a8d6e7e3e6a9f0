/*
 * Stand-in for the AOSP time picker library (com.android.datetimepicker): only the type that
 * TimePickerDialog.OnTimeSetListener names. The platform picker behind TimePickerDialog has no
 * such view, so listeners receive null.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
