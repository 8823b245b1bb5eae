/*
 * Converts a double to text in the JavaScript number style. toJsString handles NaN, infinities and
 * zero directly. decompose turns Java's Double.toString output into a string of significant digits
 * plus the position of the decimal point. format then chooses plain, fractional or exponent
 * notation from those two values.
 */
package com.syvador.velograph_ii;

final class JsNumber {

    private JsNumber() {
    }

    static String toJsString(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            // Non-finite values become the word null.
            return "null";
        }
        // Also true for -0.0, which therefore prints as 0 without a sign.
        if (value == 0d) {
            return "0";
        }

        boolean negative = value < 0d;
        Decomposed d = decompose(Math.abs(value));

        String rendered = format(d.digits, d.digits.length(), d.pointPosition);
        return negative ? "-" + rendered : rendered;
    }

    private static String format(String digits, int k, int n) {
        StringBuilder sb = new StringBuilder();
        // k is the digit count and n the point position; for example, 100.0 gives digits "1" and
        // n=3, printed as "100".
        if (k <= n && n <= 21) {
            sb.append(digits);
            for (int i = 0; i < n - k; i++) {
                sb.append('0');
            }
        } else if (0 < n && n <= 21) {
            sb.append(digits, 0, n).append('.').append(digits, n, k);
        } else if (-6 < n && n <= 0) {
            sb.append("0.");
            for (int i = 0; i < -n; i++) {
                sb.append('0');
            }
            sb.append(digits);
        } else {
            // For example, 1.5e-7 gives digits "15" and n=-6, printed as "1.5e-7"; 1e21 gives
            // n=22, printed as "1e+21".
            int e = n - 1;
            sb.append(digits.charAt(0));
            if (k > 1) {
                sb.append('.').append(digits, 1, k);
            }
            sb.append('e').append(e >= 0 ? '+' : '-').append(Math.abs(e));
        }
        return sb.toString();
    }

    private static Decomposed decompose(double positive) {
        String js = Double.toString(positive);

        int exponent = 0;
        int exp = indexOfE(js);
        if (exp >= 0) {
            exponent = Integer.parseInt(js.substring(exp + 1));
            js = js.substring(0, exp);
        }

        String intPart;
        String fracPart;
        int dot = js.indexOf('.');
        if (dot >= 0) {
            intPart = js.substring(0, dot);
            fracPart = js.substring(dot + 1);
        } else {
            intPart = js;
            fracPart = "";
        }

        String combined = intPart + fracPart;
        // Java may print an exponent, so the point sits after the integer digits shifted by it:
        // "1.5E-7" gives combined "15" and position 1-7=-6.
        int pointPosition = intPart.length() + exponent;

        int lead = 0;
        // Each stripped leading zero moves the point one place left, and at least one digit is
        // always kept.
        while (lead < combined.length() - 1 && combined.charAt(lead) == '0') {
            lead++;
            pointPosition--;
        }
        int end = combined.length();
        // Trailing zeros carry no value once the point position is known, so "100.0" reduces to
        // the digit "1".
        while (end > lead + 1 && combined.charAt(end - 1) == '0') {
            end--;
        }

        String digits = combined.substring(lead, end);
        return new Decomposed(digits, pointPosition);
    }

    private static int indexOfE(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 'e' || c == 'E') {
                return i;
            }
        }
        return -1;
    }

    private static final class Decomposed {
        final String digits;
        final int pointPosition;

        Decomposed(String digits, int pointPosition) {
            this.digits = digits;
            this.pointPosition = pointPosition;
        }
    }
}
