/*
 * Modal text-entry dialog with a title, an edit field with a clear button, and cancel/confirm
 * buttons, reporting through an InputListener. The static show helpers create a dialog, then set
 * its title, initial text and listener in that order before showing it. show also asks the input
 * method to open the keyboard on the field. Confirm passes the field's text to the listener and
 * dismisses, cancel or a system cancel such as the back key calls onCancel, and clear empties the
 * field without closing.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.resources.ResId;
import app.resources.ResLayout;
import resources.ResStyle;

import common.ViewUtils2;

public class InputDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener
{
    private TextView titleView = null;
    private EditText inputField = null;
    private ImageButton clearButton = null;
    private View cancelButton = null;
    private View confirmButton = null;
    private InputListener listener = null;

    public InputDialog(Context context)
    {
        super(context, ResStyle.inputDialog);
        // The layout and view lookups happen here, so every setter can be used right after
        // construction.
        initViews();
    }

    @Override
    public void setTitle(CharSequence title)
    {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId)
    {
        titleView.setText(titleId);
    }

    private static InputDialog create(Context context)
    {
        return new InputDialog(context);
    }

    public static void showByTitleRes(Context context, int resTitle, InputListener editTextDialogListener)
    {
        // Starts the field empty.
        InputDialog.showWithInitialText(context, resTitle, "", editTextDialogListener);
    }

    public static void showWithInitialText(final Context context, int titleRes, String sInitText, InputListener listener)
    {
        String sTitle = context.getString(titleRes);
        InputDialog.showDialog(context, sTitle, sInitText, listener);
    }

    public static void showDialog(final Context context, String titleStr, String initText, InputListener listener)
    {
        InputDialog d = InputDialog.create(context);
        d.setTitle(titleStr);
        d.setInputText(initText);
        d.setListener(listener);
        d.show();
    }

    public EditText getInputField()
    {
        return this.inputField;
    }

    public void setListener(InputListener listener)
    {
        this.listener = listener;
    }

    public void setInputText(String s)
    {
        inputField.setText(s);
    }

    public interface InputListener
    {
        void onConfirm(String value);

        void onCancel();
    }

    private void initViews()
    {
        setContentView(ResLayout.inputDialog);
        titleView = ViewUtils2.findView(this, ResId.title);
        inputField = ViewUtils2.findView(this, ResId.input);
        clearButton = ViewUtils2.findView(this, ResId.clear);
        cancelButton = ViewUtils2.findView(this, ResId.cancel);
        confirmButton = ViewUtils2.findView(this, ResId.confirm);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // Routes system cancels, such as the back key, to the same listener. The dismiss() after a
        // button click does not fire this, so a cancel-button click reports onCancel only once.
        setOnCancelListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (listener != null)
        {
            listener.onCancel();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == clearButton)
        {
            // Returns early so the dialog stays open after clearing.
            inputField.setText(null);
            return;
        } else if (v == confirmButton)
        {
            if (listener != null)
            {
                String text = inputField.getText().toString();
                listener.onConfirm(text);
            }
        } else if (v == cancelButton)
        {
            if (listener != null)
            {
                listener.onCancel();
            }
        } else
        {
            return;
        }
        dismiss();
    }

    public void show()
    {
        super.show();
        // Posting to titleView delays the keyboard request until the queued message runs after
        // show, when the field is in the attached window.
        titleView.post(new Runnable()
        {
            public void run()
            {
                InputMethodManager inputManager = (InputMethodManager) InputDialog.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(InputDialog.this.inputField, 0);
            }
        });
    }
}
