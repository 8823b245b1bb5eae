/*
 * Holds the same three requirement groups as LkRequirements, but as ready-made display strings
 * instead of structured objects.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class LkRequirementsDisplay {
    @SerializedName("samples") public List<String> samples;
    @SerializedName("reflectors") public List<String> reflectors;
    @SerializedName("peps") public List<String> peps;
}
