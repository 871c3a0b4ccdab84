package com.calvalio.TAT.ui;

import android.content.DialogInterface;

/**
 * Callback for a dialog button, with the picked minutes and the master-alarm flag.
 */
public interface DialogActionListener {

	void onDialogAction(DialogInterface dialog, int which, int minutes, boolean masterAlarm);

}
