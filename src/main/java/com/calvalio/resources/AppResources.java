/*
 * An empty final class with no fields or methods.
 */
package com.calvalio.resources;

public final class AppResources {}
