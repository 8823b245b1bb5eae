/*
 * Holds the measurements and text recorded for one controlling point and moves them three ways:
 * into an Android Bundle, back out of one, and as a little-endian binary record appended to a byte
 * stream. ToBundle and FromBundle use the same keys, so a bundle written by one restores every
 * field through the other.
 */
package com.syvador.velograph_ii;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ControllingPointInfo {

    /**
     * Codes stored in flaw_type, which starts as FLAW_TYPE_UNKNOWN.
     */
    public static final int FLAW_TYPE_UNKNOWN = 0;
    public static final int FLAW_TYPE_CONFORMING = 1;
    public static final int FLAW_TYPE_REPAIR = 2;
    public static final int FLAW_TYPE_CUT_OUT = 3;

    /**
     * Starts at -1 until a point number is assigned.
     */
    public int point_number = -1;
    public float S_eq = 0;
    public float flaw_depth = 0;
    public float flaw_dimension = 0;
    public int flaw_type = FLAW_TYPE_UNKNOWN;
    public float flaw_coordinate = 0;
    public String comment;
    public String conclusion;

    /**
     * Writes each field under a fixed "Info_" key into the given bundle and returns that same
     * bundle, so the result can be passed straight on.
     */
    public Bundle ToBundle(Bundle out_bundle){
        out_bundle.putInt("Info_PointNumber", this.point_number);
        out_bundle.putFloat("Info_S_equivalent", this.S_eq);
        out_bundle.putFloat("Info_FlawDepth", this.flaw_depth);
        out_bundle.putFloat("Info_FlawDimension", this.flaw_dimension);
        out_bundle.putInt("Info_FlawType", this.flaw_type);
        out_bundle.putFloat("Info_FlawCoordinate", this.flaw_coordinate);
        out_bundle.putString("Info_Comment", this.comment);
        out_bundle.putString("Info_Conclusion", this.conclusion);
        return out_bundle;
    }

    /**
     * Each read falls back to the field's current value, so a key missing from the bundle leaves
     * that field unchanged instead of resetting it.
     */
    public void FromBundle(Bundle in_bundle){
        point_number = in_bundle.getInt("Info_PointNumber", this.point_number);
        S_eq = in_bundle.getFloat("Info_S_equivalent", this.S_eq);
        flaw_depth = in_bundle.getFloat("Info_FlawDepth", this.flaw_depth);
        flaw_dimension = in_bundle.getFloat("Info_FlawDimension", this.flaw_dimension);
        flaw_type = in_bundle.getInt("Info_FlawType", this.flaw_type);
        flaw_coordinate = in_bundle.getFloat("Info_FlawCoordinate", this.flaw_coordinate);
        comment = in_bundle.getString("Info_Comment", this.comment);
        conclusion = in_bundle.getString("Info_Conclusion", this.conclusion);
    }

    /**
     * Record layout: six 4-byte little-endian values in field order (point_number, S_eq,
     * flaw_depth, flaw_dimension, flaw_type, flaw_coordinate), then comment and conclusion as
     * written by PrintProtocol.PutStringToStream; a reader must follow the same order.
     */
    public void ToArrayStream(ByteArrayOutputStream out_stream){
        try {
            // One 4-byte scratch buffer is reused: each put writes at index 0 over the previous
            // value, and its array is copied to the stream before the next put; the same buffer is
            // handed to PutStringToStream.
            ByteBuffer length_bb = ByteBuffer.allocate(4);
            length_bb.order(ByteOrder.LITTLE_ENDIAN);

            length_bb.putInt(0, this.point_number           ); out_stream.write(length_bb.array(), 0, 4);
            length_bb.putFloat(0, this.S_eq                 ); out_stream.write(length_bb.array(), 0, 4);
            length_bb.putFloat(0, this.flaw_depth           ); out_stream.write(length_bb.array(), 0, 4);
            length_bb.putFloat(0, this.flaw_dimension       ); out_stream.write(length_bb.array(), 0, 4);
            length_bb.putInt(0, this.flaw_type              ); out_stream.write(length_bb.array(), 0, 4);
            length_bb.putFloat(0, this.flaw_coordinate      ); out_stream.write(length_bb.array(), 0, 4);
            PrintProtocol.PutStringToStream(out_stream, this.comment, length_bb);
            PrintProtocol.PutStringToStream(out_stream, this.conclusion, length_bb);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
