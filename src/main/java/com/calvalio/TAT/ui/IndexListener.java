/*
 * Callback interface receiving the new value of an integer index.
 */
package com.calvalio.TAT.ui;

public interface IndexListener {
  public void onIndexChanged(int index);
}
