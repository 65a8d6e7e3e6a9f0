/*
 * Stand-in for the AOSP date picker library (com.android.datetimepicker), which no registry
 * serves. It keeps only the members the app calls and hands the picking on to the platform's
 * android.app.DatePickerDialog, shown inside an android.app.DialogFragment.
 */
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    /** Called with the picked date; the month is 0-based as in Calendar. */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener mCallBack;
    private int mYear;
    private int mMonth;
    private int mDay;

    public DatePickerDialog() {
    }

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.initialize(callBack, year, monthOfYear, dayOfMonth);
        return dialog;
    }

    public void initialize(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        mCallBack = callBack;
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
    }

    /**
     * Unlike the library, this saves nothing with instance state, so a recreated fragment starts
     * from zeros.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (mCallBack != null) {
            mCallBack.onDateSet(this, year, month, dayOfMonth);
        }
    }
}
