package com.calvalio.TAT.ui;

/**
 * Empty interface with no methods, so implementing it adds no code.
 */
interface Overlay {
}
