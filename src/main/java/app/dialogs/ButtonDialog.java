/*
 * Bottom-anchored, full-width dialog with a title and cancel/confirm buttons, whose layout comes
 * from a subclass. Each time a subclass calls any setContentView overload, initViews places the
 * window and binds the title and both buttons from that layout. A click on either button runs the
 * matching hook and then dismisses the dialog, while clicks from other views are ignored.
 */
package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.resources.ResId;
import resources.ResStyle;

/**
 * 两个按钮的dialog，实现了两个按钮事件
 */
public class ButtonDialog extends FindViewDialog implements View.OnClickListener
{
    private TextView titleView = null;
    private Button cancelButton = null;
    private Button confirmButton = null;

    public ButtonDialog(Context context)
    {
        super(context, ResStyle.buttonDialog);
    }


    /**
     * The layout must contain ResId.title, ResId.cancel and ResId.confirm. This runs after every
     * setContentView, so the fields always point into the current layout.
     */
    private void initViews()
    {
        Window d = this.getWindow();
        d.setWindowAnimations(ResStyle.bottomAnimation);
        WindowManager.LayoutParams lp = d.getAttributes();
        d.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        d.setAttributes(lp);

        titleView = this.findView(ResId.title);
        cancelButton = this.findView(ResId.cancel);
        confirmButton = this.findView(ResId.confirm);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Hook run by onClick before dismissal; SelectionDialog and TimePickerDialog override both
     * hooks to report to their listeners.
     */
    public void onConfirmClicked()
    {
        throw null;
    }

    public void onCancelClicked()
    {
        throw null;
    }

    @Override
    public void onClick(View v)
    {
        if (v == cancelButton)
        {
            onCancelClicked();
        } else if (v == confirmButton)
        {
            onConfirmClicked();
        } else
            return;
        this.dismiss();
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        initViews();
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        initViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        initViews();
    }

    @Override
    public void setTitle(int titleId)
    {
        this.setTitle(getContext().getString(titleId));
    }

    /**
     * titleView is assigned only by initViews, so a title can be applied only after a content view
     * has been set.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        this.titleView.setText(title);
    }


}
