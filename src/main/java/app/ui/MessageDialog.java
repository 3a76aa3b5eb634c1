/*
 * Shows a popup with no title, a message and an OK button. Tapping OK first sends a GatewayRename
 * host to its dashboard, then runs the optional dismiss listener, then closes the dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import gallatro.mihome.R;
import gallatro.mihome.setup_gateway.GatewayRename;

public class MessageDialog extends Dialog implements android.view.View.OnClickListener {

    public Activity activity;
    public Button okButton;
    public String message;
    /**
     * Null with the two-argument constructor, in which case OK only closes the dialog.
     */
    private OnDismissListener dismissListener;

    public MessageDialog(Activity activity, String message) {
        super(activity);
        this.message = message;
        this.activity = activity;
    }

    public MessageDialog(Activity activity, String message, OnDismissListener dismissListener) {
        this(activity, message);
        this.dismissListener = dismissListener;
    }

    /**
     * Dialog's own interface of the same name is shadowed here; this one takes no arguments.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    @Override
    public void onClick(View view) {
        // Only the OK button is handled; any other clicked view is ignored.
        if (view.getId() == R.id.btn_ok) {
            if (activity instanceof GatewayRename) ((GatewayRename) activity).goToDashboard();
            if (dismissListener != null) dismissListener.onDismiss();
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.error_popup);
        okButton = (Button) findViewById(R.id.btn_ok);
        TextView txtMsg = (TextView) findViewById(R.id.exitText2);
        // The message is applied only here, so changing the field after the dialog is created does
        // not update the text.
        txtMsg.setText(message);
        okButton.setOnClickListener(this);
    }
}
