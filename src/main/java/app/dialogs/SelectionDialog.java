/*
 * Bottom-sheet single-choice picker built on ButtonDialog. A WheelView lists strings, and the
 * wheel's selection callback keeps selectedIndex current. Confirm reports the index and its string
 * to a SelectListener when the list is non-empty; the cancel button and system cancels both reach
 * the listener's onCancel. showSelection sets items before the index because the index is clamped
 * against the current list.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.garrolix.libs.android.common.widgets.WheelView;

import app.resources.ResId;
import app.resources.ResLayout;
import app.resources.ResString;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class SelectionDialog extends ButtonDialog implements DialogInterface.OnCancelListener
{
    private static final Logger LOG = Logger.getLogger(SelectionDialog.class);
    private WheelView wheelView = null;
    private List<String> items = new ArrayList<String>();
    private int selectedIndex = 0;
    private SelectListener listener = null;

    public SelectionDialog(Context context)
    {
        super(context);
        initView(context);
    }

    private void initView(Context context)
    {
        // Goes through ButtonDialog's override, which binds the title and buttons, so the setTitle
        // call below works.
        setContentView(ResLayout.selectionDialog);

        wheelView = findView(ResId.wheel);

        wheelView.setOnItemSelectedListener(new WheelView.OnItemSelectedListener()
        {
            public void onItemSelected(int index)
            {
                selectedIndex = index;
            }
        });

        setOnCancelListener(this);
        this.setTitle(ResString.selectionTitle);
    }

    public static void showSelection(Context context, List<String> items, int selectedIndex, SelectionDialog.SelectListener listener)
    {
        SelectionDialog d = new SelectionDialog(context);
        d.setItems(items);
        d.setSelectedIndex(selectedIndex);
        d.setListener(listener);
        d.show();
    }

    @Override
    public void onCancelClicked()
    {
        if (listener != null)
            listener.onCancel();
    }

    @Override
    public void onConfirmClicked()
    {
        if (listener != null && !this.items.isEmpty())
        {
            listener.onConfirm(this.getSelectedIndex(), this.items.get(this.getSelectedIndex()));
        }
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Re-clamps the current index to the new list; for example, index 4 with a new three-item list
     * becomes 2.
     */
    public void setItems(List<String> items)
    {
        this.items = items;
        wheelView.setItems(this.items);
        this.setSelectedIndex(selectedIndex);
    }

    public void setListener(SelectionDialog.SelectListener listener)
    {
        this.listener = listener;
    }

    /**
     * Clamps into 0..size-1: with five items, 7 becomes 4 and -2 becomes 0. With an empty list the
     * result is -1, which onConfirmClicked never reads because it checks isEmpty first.
     */
    public void setSelectedIndex(int index)
    {
        if (index < 0)
        {
            index = 0;
        }

        if (index > items.size() - 1)
        {
            index = items.size() - 1;
        }

        this.selectedIndex = index;
        wheelView.setSelectedPosition(selectedIndex);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        onCancelClicked();
    }

    public interface SelectListener
    {
        void onConfirm(int selectedPosition, Object selectedItem);

        void onCancel();
    }

}
