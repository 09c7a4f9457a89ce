/*
 * Keeps named items grouped by a format name and an integer type in the t_format_item table.
 * replaceByType swaps all rows of one type inside a transaction, deleting them and then calling
 * insert for each item. queryByFormat reads back the rows for one format and type through
 * readFormatItem.
 */
package app.store;

import com.garrolix.vcompress.entity.FormatItem;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import app.database.BaseDao;

import app.utils.IoUtils;

public class FormatItemDao extends BaseDao
{
    public FormatItemDao(SQLiteDatabase db)
    {
        super(db);
    }

    public static void createTable(SQLiteDatabase db)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append("t_format_item").append("(");
        sb.append("id").append(" integer primary key,");
        sb.append("format").append(" text,");
        sb.append("name").append(" text,");
        sb.append("type").append(" integer");
        sb.append(")");

        db.execSQL(sb.toString());
    }

    private FormatItem readFormatItem(Cursor cr)
    {
        FormatItem formatItem = new FormatItem();
        formatItem.setId(getInteger(cr, "id"));
        formatItem.setName(getString(cr, "name"));
        formatItem.setFormat(getString(cr, "format"));
        formatItem.setType(getInteger(cr, "type"));
        return formatItem;
    }

    /**
     * Overwrites each item's type with the given type before insert, so the list may arrive with
     * any type. An empty list only clears that type. On an exception the error is printed,
     * setTransactionSuccessful is skipped, and endTransaction rolls back, keeping the earlier
     * rows.
     */
    public void replaceByType(List<FormatItem> formatItems, int type)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append("t_format_item");
        sb.append(" where ").append("type").append("=?");
        String sql = sb.toString();

        db.beginTransaction();
        try
        {
            db.execSQL(sql, new Object[]{type});
            for (FormatItem formatItem : formatItems)
            {
                formatItem.setType(type);
                insert(formatItem);
            }

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        db.endTransaction();
    }

    /**
     * Leaves out id so the database assigns it. The three values bind in the listed column order.
     */
    public void insert(FormatItem formatItem)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_format_item").append("(");
        sb.append("format").append(",");
        sb.append("name").append(",");
        sb.append("type").append(") values (?,?,?)");
        String sql = sb.toString();

        db.execSQL(sql, new Object[]{
                formatItem.getFormat(),
                formatItem.getName(),
                formatItem.getType(),
        });
    }

    public List<FormatItem> queryByFormat(String formatName, int formatItemType)
    {
        List<FormatItem> resultList = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        sb.append("select * from ").append("t_format_item").append(" where ");
        sb.append("format").append(" = ? and ");
        sb.append("type").append(" = ? ");
        String sql = sb.toString();

        // Turns the int type into a string, for example 2 into "2", because rawQuery takes string
        // arguments. The integer affinity of the type column still lets it match stored 2.
        Cursor cr = db.rawQuery(sql, new String[]{formatName, "" + formatItemType});
        FormatItem formatItem;
        while (cr.moveToNext())
        {
            formatItem = readFormatItem(cr);
            resultList.add(formatItem);
        }

        IoUtils.closeQuietly(cr);

        return resultList;
    }
}
