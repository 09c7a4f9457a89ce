package app.transcode;

import android.view.View;

import model.TemplateItem;
import adapter.BaseListAdapter;

/**
 * TemplateItem plus the View showing it. view stays null until setView runs, and type stays 0
 * until setType runs.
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

    public void setType(int type)
    {
        this.type = type;
    }

    @Override
    public int getType()
    {
        return type;
    }
}
