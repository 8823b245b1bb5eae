/*
 * Gson-mapped full task record from the detail endpoint's envelope; it adds object, joint,
 * thickness, requirement, project, ntd and conclusion data to the fields a list item has.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public final class LkTaskDetail {
    @SerializedName("id") public String id;
    @SerializedName("title") public String title;
    @SerializedName("status") public String status;
    @SerializedName("priority") public String priority;
    @SerializedName("dueDate") public String dueDate;

    @SerializedName("objectName") public String objectName;
    @SerializedName("jointType") public String jointType;

    /**
     * Boxed Double, so a thickness missing from the JSON stays null instead of becoming 0.0; the
     * min/max pair and the single thicknessMm are independent fields.
     */
    @SerializedName("thicknessMinMm") public Double thicknessMinMm;
    @SerializedName("thicknessMaxMm") public Double thicknessMaxMm;

    @SerializedName("thicknessMm") public Double thicknessMm;

    @SerializedName("requirements") public LkRequirements requirements;
    @SerializedName("requirementsDisplay") public LkRequirementsDisplay requirementsDisplay;

    @SerializedName("project") public LkProjectRef project;
    @SerializedName("ntd") public LkNtdRef ntd;
    @SerializedName("ntdId") public String ntdId;
    @SerializedName("conclusion") public LkConclusionRef conclusion;

    /**
     * Kept as a raw JsonElement, so any JSON shape is accepted here without a fixed class.
     */
    @SerializedName("payloadJson") public JsonElement payloadJson;
}
