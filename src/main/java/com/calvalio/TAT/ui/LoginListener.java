/*
 * Callback receiving a dialog with the entered username and password.
 */
package com.calvalio.TAT.ui;

import android.content.DialogInterface;

public interface LoginListener {
  public void onSubmit(DialogInterface dialog, String username, String password);
}
