/*
 * Receives a new work ehogram width and height, in that order, to apply.
 */
package com.syvador.velograph_ii.phoneui;

public interface PhoneEhogramSink {
    void ApplyEhogramSize(int workEhogramW, int workEhogramH);
}
