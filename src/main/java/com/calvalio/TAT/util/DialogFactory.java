/*
 * Creates dialog builders and progress dialogs. The requested style or theme is passed only on API
 * level 11 and above.
 */
package com.calvalio.TAT.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

public class DialogFactory {
    public static android.support.v7.app.AlertDialog.Builder createStyledDialog(Context context, int style){
        // Below level 11 the style argument is dropped, and the builder uses the context's default
        // look.
        return Build.VERSION.SDK_INT >= 11 ? new android.support.v7.app.AlertDialog.Builder(context, style) : new android.support.v7.app.AlertDialog.Builder(context);
    }

    public static ProgressDialog createProgressDialog(Context context, int theme){
        return Build.VERSION.SDK_INT >= 11 ? new ProgressDialog(context, theme) : new ProgressDialog(context);
    }
}
