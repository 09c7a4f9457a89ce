package app.transcode;

import android.view.View;

import model.TemplateItem;
import adapter.BaseListAdapter;

/**
 * TemplateItem plus the View showing it. view stays null until setView runs, and type stays 0
 * until setViewType runs.
 */
public class ViewItem extends TemplateItem implements BaseListAdapter.AttemptCounter
{
    private View view;
    private int type;

    public ViewItem()
    {
        view = null;
        type = 0;
    }

    /**
     * The template data comes through the parent constructor. view and type are not taken from
     * templateItem.
     */
    public ViewItem(TemplateItem templateItem)
    {
        super(templateItem);
        view = null;
        type = 0;
    }

    public View getView()
    {
        return view;
    }

    public void setView(View view)
    {
        this.view = view;
    }

    public void setViewType(int type)
    {
        this.type = type;
    }

    public int getViewType()
    {
        return type;
    }

    /**
     * The row type for the list adapter; getType stays the template's own type (text or image).
     */
    @Override
    public int getItemType()
    {
        return type;
    }
}
