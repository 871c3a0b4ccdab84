/*
 * Single-method contract that maps a text to its translation.
 */
package com.calvalio.TAT.data;

public interface Translator {
   String translate(String text);
}
