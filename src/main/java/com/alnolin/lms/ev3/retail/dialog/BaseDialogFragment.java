package com.alnolin.lms.ev3.retail.dialog;

import android.support.v4.app.DialogFragment;

/** Base class of the app's dialog fragments. */
public class BaseDialogFragment extends DialogFragment {
}
