/*
 * Inflates a text layout, fills it from either a literal string or a string resource, lets long
 * text scroll, and closes on OK.
 */
package app.online;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseDialog;

/**
 * A text with an OK button.
 */
public class MessageDialog extends BaseDialog {
    String text;
    /**
     * Zero means no resource was given, and the text field is then shown as passed in.
     */
    int textId;

    public MessageDialog(String text) {
        this.text = text;
    }

    /** The text of a string resource, read when the dialog opens. */
    public MessageDialog(int textId) {
        this.textId = textId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The resource is only read here because getString needs the dialog attached to a context;
        // each constructor sets just one of the two fields.
        if (textId != 0)
            text = getString(textId);
        View result = inflater.inflate(R.layout.dialog_text, container, false);
        TextView textView = result.findViewById(R.id.text);
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setText(text);
        result.findViewById(R.id.button_ok).setOnClickListener(v -> dismiss());
        return result;
    }
}
