/*
 * Number format that writes the value followed by kg, so 72.5 becomes 72.5kg, and parses by
 * handing the text to the default NumberFormat.
 */
package com.peldazo.lel;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class WeightFormat extends NumberFormat {

    private static final long serialVersionUID = 4801979336301178967L;

    @Override
    public StringBuffer format(double value, StringBuffer buffer,
            FieldPosition field) {
        buffer.append(value);
        buffer.append("kg");
        return buffer;
    }

    @Override
    public StringBuffer format(long value, StringBuffer buffer,
            FieldPosition field) {
        buffer.append(value);
        buffer.append("kg");
        return buffer;
    }

    @Override
    public Number parse(String string, ParsePosition position) {
        // The default instance reads the leading number and stops at the unit, so 72.5kg yields
        // 72.5.
        return getInstance().parse(string, position);
    }
}
