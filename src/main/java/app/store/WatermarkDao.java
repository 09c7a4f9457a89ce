/*
 * Stores watermark templates in the t_watermark table: name, type, position, alpha, rotation, text
 * styling, an image path and a begin and end time. createTable defines the schema, and
 * readWatermark turns one row into a TemplateItem for queryAll. insert and update write the same
 * nineteen columns in the same order, so the column lists and binding arrays must change together.
 * Unlike the format DAO, updated comes from the TemplateItem rather than the clock, and queryAll
 * sorts by it, newest first.
 */
package app.store;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import model.TemplateItem;

import app.database.BaseDao;

import app.utils.IoUtils;

public class WatermarkDao extends BaseDao
{
    public WatermarkDao(SQLiteDatabase db)
    {
        super(db);
    }

    public static void createTable(SQLiteDatabase db)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append("t_watermark").append("(");
        sb.append("id").append(" integer primary key,");
        sb.append("name").append(" text,");
        sb.append("type").append(" integer,");
        // The position types are separate columns from x and y, and readWatermark maps them to
        // setPosXType and setPosYType.
        sb.append("x_pos_type").append(" integer,");
        sb.append("y_pos_type").append(" integer,");
        sb.append("x").append(" integer,");
        sb.append("y").append(" integer,");
        // alpha, begin_time and end_time are float columns, and readWatermark reads them back with
        // getDouble.
        sb.append("alpha").append(" float,");

        sb.append("degree_type").append(" integer,");
        // degree is read into setRotation and written from getRotation, so the column name and the
        // property name differ.
        sb.append("degree").append(" integer,");

        sb.append("text").append(" text,");
        sb.append("font_path").append(" text,");
        sb.append("font_size").append(" integer,");
        // Colors are kept as text, so whatever string form the TemplateItem holds is stored
        // unchanged.
        sb.append("text_color").append(" text,");
        sb.append("border_color").append(" text,");
        sb.append("bg_color").append(" text,");

        sb.append("image_path").append(" text,");

        sb.append("begin_time").append(" float,");
        sb.append("end_time").append(" float,");

        sb.append("updated").append(" integer");
        sb.append(")");
        db.execSQL(sb.toString());
    }

    /**
     * Reads id with getLong, which matches the Long id that delete takes.
     */
    private TemplateItem readWatermark(Cursor cr)
    {
        TemplateItem record = new TemplateItem();
        record.setId(getLong(cr, "id"));
        record.setName(getString(cr, "name"));
        record.setType(getInteger(cr, "type"));

        record.setPosXType(getInteger(cr, "x_pos_type"));
        record.setPosYType(getInteger(cr, "y_pos_type"));

        record.setX(getInteger(cr, "x"));
        record.setY(getInteger(cr, "y"));

        record.setAlpha(getDouble(cr, "alpha"));
        record.setDegreeType(getInteger(cr, "degree_type"));
        record.setRotation(getInteger(cr, "degree"));

        record.setText(getString(cr, "text"));
        record.setFontPath(getString(cr, "font_path"));
        record.setFontSize(getInteger(cr, "font_size"));
        record.setTextColor(getString(cr, "text_color"));
        record.setBorderColor(getString(cr, "border_color"));
        record.setBgColor(getString(cr, "bg_color"));

        record.setImagePath(getString(cr, "image_path"));

        record.setStartTime(getDouble(cr, "begin_time"));
        record.setEndTime(getDouble(cr, "end_time"));

        record.setUpdated(getLong(cr, "updated"));
        return record;
    }

    /**
     * A null id returns without running SQL. An id with no matching row deletes nothing.
     */
    public void delete(Long recordId)
    {
        if (recordId == null)
        {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append("t_watermark").append(" where ");
        sb.append("id").append("=?");
        String sql = sb.toString();

        db.execSQL(sql, new Object[]{recordId});
    }

    /**
     * Leaves out id so the database assigns it. The nineteen placeholders match the nineteen
     * listed columns, and updated is whatever the item carries.
     */
    public void insert(TemplateItem record)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_watermark").append("(");
        sb.append("name").append(",");
        sb.append("type").append(",");
        sb.append("x_pos_type").append(",");
        sb.append("y_pos_type").append(",");
        sb.append("x").append(",");
        sb.append("y").append(",");
        sb.append("alpha").append(",");

        sb.append("degree_type").append(",");
        sb.append("degree").append(",");

        sb.append("text").append(",");
        sb.append("font_path").append(",");
        sb.append("font_size").append(",");
        sb.append("text_color").append(",");
        sb.append("border_color").append(",");
        sb.append("bg_color").append(",");

        sb.append("image_path").append(",");

        sb.append("begin_time").append(",");
        sb.append("end_time").append(",");

        sb.append("updated").append(") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        String sql = sb.toString();

        db.execSQL(sql, new Object[]{
                record.getName(),
                record.getType(),
                record.getPosXType(),
                record.getPosYType(),
                record.getX(),
                record.getY(),
                record.getAlpha(),

                record.getDegreeType(),
                record.getRotation(),

                record.getText(),
                record.getFontPath(),
                record.getFontSize(),
                record.getTextColor(),
                record.getBorderColor(),
                record.getBgColor(),

                record.getImagePath(),

                record.getStartTime(),
                record.getEndTime(),

                record.getUpdated()});
    }

    /**
     * Sorts by the stored updated value, descending, so the largest value comes first. Rows with
     * equal values have no defined order among themselves.
     */
    public List<TemplateItem> queryAll()
    {
        List<TemplateItem> reultList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select * from ").append("t_watermark");
        sb.append(" order by ").append("updated").append(" desc");
        String sql = sb.toString();

        TemplateItem record;
        Cursor cr = db.rawQuery(sql, null);
        while (cr.moveToNext())
        {
            record = readWatermark(cr);
            reultList.add(record);
        }

        // Closes the cursor only after every row has been turned into a TemplateItem.
        IoUtils.closeQuietly(cr);

        return reultList;
    }

    /**
     * Binds the same nineteen values as insert, then the id for the where clause. updated is not
     * refreshed here, so a caller who wants the row first in queryAll must set it before calling.
     */
    public void update(TemplateItem record)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("update ").append("t_watermark").append(" set ");
        sb.append("name").append(" = ?,");
        sb.append("type").append(" = ?,");
        sb.append("x_pos_type").append(" = ?,");
        sb.append("y_pos_type").append(" = ?,");
        sb.append("x").append(" = ?,");
        sb.append("y").append(" = ?,");
        sb.append("alpha").append(" = ?,");

        sb.append("degree_type").append(" = ?,");
        sb.append("degree").append(" = ?,");

        sb.append("text").append(" = ?,");
        sb.append("font_path").append(" = ?,");
        sb.append("font_size").append(" = ?,");
        sb.append("text_color").append(" = ?,");
        sb.append("border_color").append(" = ?,");
        sb.append("bg_color").append(" = ?,");

        sb.append("image_path").append(" = ?,");

        sb.append("begin_time").append(" = ?,");
        sb.append("end_time").append(" = ?,");

        sb.append("updated").append(" = ? ");
        sb.append(" where ").append("id").append(" = ?");
        String sql = sb.toString();

        db.execSQL(sql, new Object[]{
                record.getName(),
                record.getType(),
                record.getPosXType(),
                record.getPosYType(),
                record.getX(),
                record.getY(),
                record.getAlpha(),

                record.getDegreeType(),
                record.getRotation(),

                record.getText(),
                record.getFontPath(),
                record.getFontSize(),
                record.getTextColor(),
                record.getBorderColor(),
                record.getBgColor(),

                record.getImagePath(),

                record.getStartTime(),
                record.getEndTime(),

                record.getUpdated(),
                record.getId()
        });
    }
}
