/*
 * Declares an empty final class with no fields or methods.
 */
package com.calvalio.TAT;

public final class AppConstants {
}
