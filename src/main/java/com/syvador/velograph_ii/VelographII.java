package com.syvador.velograph_ii;

import android.app.Application;

/**
 * Application subclass with no overrides, so platform defaults apply.
 */
public class VelographII extends Application {
}
