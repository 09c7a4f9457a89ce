/*
 * Dialog base that adds findView, which returns findViewById's result unchecked-cast to whatever
 * type the caller assigns it to.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;

public class FindViewDialog extends Dialog
{
    public FindViewDialog(Context context, int themeResId)
    {
        super(context, themeResId);
    }

    public <T> T findView(int id)
    {
        return (T) findViewById(id);
    }
}
