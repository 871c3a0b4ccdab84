/*
 * One callback that receives a dialog's chosen button as an int.
 */
package com.calvalio.TAT.dialog;

/**
 * Told which button of a dialog was pressed (DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE).
 */
public interface DialogListener {
    void onDialogResult(int result);
}
