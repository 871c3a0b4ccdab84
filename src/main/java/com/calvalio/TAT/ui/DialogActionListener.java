package com.calvalio.TAT.ui;

import android.content.DialogInterface;

/**
 * Callback for a dialog button or a cancel, tagged with the caller's id.
 */
public interface DialogActionListener {

	void onDialogAction(DialogInterface dialog, int which, int id, boolean cancelled);

}
