package utils;

import android.content.Context;
import android.util.AttributeSet;

import net.simonvt.numberpicker.NumberPicker;

/**
 * A NumberPicker that shows strings: its callers set the entries with setDisplayedValues and read
 * the chosen entry's index with getValue.
 */
public class StringPicker extends NumberPicker {

    public StringPicker(Context context) {
        super(context);
    }

    public StringPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
