package adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One button of an ON/OFF pair: it shows its selected background while it stands for the
 * device's state and its normal background otherwise, and "..." while a command is on its way.
 */
public class SwitchButton extends TextView {

    private String text = "";
    private int selectedBackground;
    private int normalBackground;
    private boolean loading;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    /** lightText draws the text white (light-type devices), otherwise black. */
    public void setup(String text, int selectedBackground, int normalBackground, boolean on, boolean lightText) {
        this.text = text;
        this.selectedBackground = selectedBackground;
        this.normalBackground = normalBackground;
        setTextColor(lightText ? Color.WHITE : Color.BLACK);
        setOn(on);
    }

    /** Ends any progress and shows the selected (on) or the normal background. */
    public void setOn(boolean on) {
        loading = false;
        setText(text);
        setBackgroundResource(on ? selectedBackground : normalBackground);
    }

    public void showProgress() {
        loading = true;
        setText("...");
    }

    public boolean isLoading() {
        return loading;
    }
}
