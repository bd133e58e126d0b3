package com.torlator.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.torlator.R;

public class StyledToast {

    public static Toast makeText(Context context, int resId) {
        String msg = context.getString(resId);
        return makeText(context, msg);
    }

    public static Toast makeText(Context context, String msg) {
        return makeText(context, msg, Toast.LENGTH_SHORT);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        String msg = context.getString(resId);
        return makeText(context, msg, duration);
    }

    /**
     * Creates a styled toast for the given context.
     *
     * @param context Context used to inflate the toast layout
     * @param msg The message to build the Toast
     * @param duration Time to show the toast
     * @return the Toast, not yet shown
     */
    public static Toast makeText(Context context, String msg, int duration) {
        // The layout root must be a TextView, or this cast fails.
        TextView toastView = (TextView) LayoutInflater.from(context).inflate(R.layout.toast, null);
        toastView.setText(msg);
        // The view is measured with unspecified bounds so it sizes to its text before the toast
        // displays it.
        toastView.measure(android.view.View.MeasureSpec.UNSPECIFIED, android.view.View.MeasureSpec.UNSPECIFIED);

        // Toast.makeText is not used here so that the inflated custom view replaces the default
        // one.
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(toastView);
        return toast;
    }
}
