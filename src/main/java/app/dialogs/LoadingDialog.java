/*
 * Non-cancelable loading indicator built entirely in code: a vertical, centered box at least
 * ResDimen.loadingSize square, holding a progress spinner above a one-line white message. Titles
 * are ignored. Back presses and outside touches do not cancel it, so only a dismiss call closes
 * it. setMessage replaces the default loading text.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.ResColor;
import app.resources.ResDimen;
import app.resources.ResString;
import resources.ResStyle;

import utils.DisplayUtils;

public class LoadingDialog extends Dialog
{

    private ProgressBar progressBar = null;
    private TextView messageView = null;

    public LoadingDialog(Context context)
    {
        super(context, ResStyle.loadingDialog);
        buildLayout();
    }

    private void buildLayout()
    {
        int size = getContext().getResources().getDimensionPixelOffset(ResDimen.loadingSize);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setMinimumWidth(size);
        layout.setMinimumHeight(size);

        // p1 is the pixel size DisplayUtils.dp2px returns for 5, used for margins and vertical
        // padding; horizontal padding is twice that.
        int p1 = DisplayUtils.dp2px(getContext(), 5);
        layout.setPadding(p1 * 2, p1, p1 * 2, p1);
        layout.setBackgroundColor(getContext().getResources().getColor(ResColor.loadingBackground));

        progressBar = new ProgressBar(getContext());
        LinearLayout.LayoutParams lP1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lP1.setMargins(p1, p1, p1, p1);
        progressBar.setLayoutParams(lP1);


        messageView = new TextView(getContext());
        // Width fixed to size: with one line and END ellipsizing, a long message is cut with an
        // ellipsis instead of widening the box.
        LinearLayout.LayoutParams lP2 = new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT);
        lP2.setMargins(p1, p1, p1, p1);
        messageView.setLayoutParams(lP2);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(Color.WHITE);
        messageView.setLines(1);
        messageView.setEllipsize(TextUtils.TruncateAt.END);
        int fontsize = getContext().getResources().getDimensionPixelSize(ResDimen.loadingTextSize);
        // getDimensionPixelSize has already converted to pixels, so the size is applied in px to
        // avoid scaling it a second time.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
        messageView.setText(ResString.loading);

        layout.addView(progressBar);
        layout.addView(messageView);
        this.setContentView(layout);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * Left empty because the layout has no title view, so titles are dropped.
     */
    @Override
    public void setTitle(CharSequence title)
    {
    }

    @Override
    public void setTitle(int titleId)
    {
    }

    public void setMessage(CharSequence message)
    {
        messageView.setText(message);
    }

}
