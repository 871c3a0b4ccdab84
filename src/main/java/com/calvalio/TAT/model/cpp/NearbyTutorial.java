/*
 * Marks the tutorial row by its type alone; it adds nothing to NearbyService.
 */
package com.calvalio.TAT.model.cpp;

/**
 * The tutorial row the core puts in the nearby list until the user dismisses it.
 */
public class NearbyTutorial extends NearbyService {
    private static final long serialVersionUID = 2718409457010375562L;
}
