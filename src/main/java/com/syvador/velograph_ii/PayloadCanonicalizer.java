/*
 * Serializes a JSON value tree into one deterministic string by recursive descent. canonicalize
 * and canonicalizeValue each create a StringBuilder and pass it to writeValue. writeValue
 * dispatches on the runtime type and recurses through writeObject and writeArray, all appending to
 * the same builder. Nothing is kept between calls.
 */
package com.syvador.velograph_ii;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Canonical JSON serialization of payloads.
 *
 * <p>Keys are sorted by UTF-16 code units ({@code String.compareTo}), arrays keep their
 * element order, non-integral numbers go through {@link JsNumber}, and the output is valid
 * JSON with no whitespace.</p>
 */
public final class PayloadCanonicalizer {
    private PayloadCanonicalizer() {}

    public static String canonicalize(JSONObject object) {
        final StringBuilder out = new StringBuilder();
        writeValue(out, object);
        return out.toString();
    }

    public static String canonicalizeValue(Object value) {
        final StringBuilder out = new StringBuilder();
        writeValue(out, value);
        return out.toString();
    }

    private static void writeValue(StringBuilder out, Object value) {
        // Both a Java null and the JSONObject.NULL sentinel are written as the literal null.
        if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof JSONObject) {
            writeObject(out, (JSONObject) value);
        } else if (value instanceof JSONArray) {
            writeArray(out, (JSONArray) value);
        } else if (value instanceof String) {
            writeString(out, (String) value);
        } else if (value instanceof Boolean) {
            out.append(((Boolean) value) ? "true" : "false");
        } else if (value instanceof Number) {
            out.append(numberToString((Number) value));
        } else {
            // Any other type is written as a quoted string of its String.valueOf text. For
            // example, a Character 'x' becomes "x".
            writeString(out, String.valueOf(value));
        }
    }

    private static void writeObject(StringBuilder out, JSONObject object) {
        // Keys are collected and sorted before writing, so the output does not depend on the order
        // in which the object was built.
        final List<String> keys = new ArrayList<>(object.length());
        final Iterator<String> each = object.keys();
        while (each.hasNext()) {
            keys.add(each.next());
        }
        Collections.sort(keys, PayloadCanonicalizer::compareUtf16);
        out.append('{');
        boolean first = true;
        for (String key : keys) {
            if (!first) {
                out.append(',');
            }
            first = false;
            writeString(out, key);
            out.append(':');
            Object child;
            try {
                // A failing lookup is written as null rather than aborting the whole
                // serialization.
                child = object.get(key);
            } catch (JSONException e) {
                child = JSONObject.NULL;
            }
            writeValue(out, child);
        }
        out.append('}');
    }

    private static void writeArray(StringBuilder out, JSONArray array) {
        out.append('[');
        final int length = array.length();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                out.append(',');
            }
            // opt gives null for a missing slot, which writeValue turns into null, so the element
            // count is preserved.
            writeValue(out, array.opt(i));
        }
        out.append(']');
    }

    private static void writeString(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0, length = value.length(); i < length; i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append("\\u");
                        final String hex = Integer.toHexString(c);
                        for (int pad = hex.length(); pad < 4; pad++) {
                            out.append('0');
                        }
                        out.append(hex);
                    } else {
                        out.append(c);
                    }
                    break;
            }
        }
        out.append('"');
    }

    /** Integral values stay integral, others go through {@link JsNumber}. */
    static String numberToString(Number number) {
        // Example: Integer 5 and Long 5 both give "5", with no decimal point.
        if (number instanceof Integer || number instanceof Long
                || number instanceof Short || number instanceof Byte) {
            return Long.toString(number.longValue());
        }
        if (number instanceof BigInteger) {
            // BigInteger keeps every digit. BigDecimal, below, is first narrowed to double, so
            // digits beyond double precision are lost before formatting.
            return number.toString();
        }
        if (number instanceof BigDecimal) {
            return JsNumber.toJsString(((BigDecimal) number).doubleValue());
        }
        return JsNumber.toJsString(number.doubleValue());
    }

    /**
     * A supplementary character is compared by its high surrogate. For example, U+1F600 (0xD83D)
     * sorts before U+FFFD, unlike code-point order.
     */
    private static int compareUtf16(String a, String b) {
        return a.compareTo(b);
    }
}
