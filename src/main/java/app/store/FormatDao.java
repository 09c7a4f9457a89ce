/*
 * Stores output format definitions, both presets and user-made ones, in the t_format table of a
 * SQLCipher database. createTable defines the schema, and readFormat turns one cursor row back
 * into a Format for every query. insert, update, delete and replacePresets write rows; insert and
 * update stamp the updated column with the current time. The is_preset flag splits the two kinds
 * of row: delete skips presets, replacePresets swaps the whole preset set in one transaction, and
 * queryByName returns only rows stored with is_preset 0.
 */
package app.store;

import com.garrolix.vcompress.entity.Format;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import app.database.BaseDao;

import app.utils.IoUtils;

public class FormatDao extends BaseDao
{
    public FormatDao(SQLiteDatabase db)
    {
        super(db);
    }

    /**
     * Because of "if not exists", calling this on a database that already has the table leaves the
     * table and its rows as they are. A column added here will not appear in a table created
     * earlier.
     */
    public static void createTable(SQLiteDatabase db)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append("t_format").append("(");
        // An integer primary key is filled in by SQLite when insert leaves it out, so callers get
        // fresh ids without supplying them.
        sb.append("id").append(" integer primary key,");
        sb.append("name").append(" text,");

        // 扩展名
        sb.append("extension").append(" text,");
        // 分辨率名称
        sb.append("resolutionName1").append(" text,");
        sb.append("resolutionName2").append(" text,");

        sb.append("videoCodec").append(" text,");
        sb.append("width").append(" integer,");
        sb.append("height").append(" integer,");
        sb.append("video_framerate").append(" integer,");
        sb.append("video_bitrate").append(" integer,");

        sb.append("audioCodec").append(" text,");
        sb.append("audio_channels").append(" integer,");
        sb.append("audio_bitrate").append(" integer,");
        sb.append("audio_sample_rate").append(" integer,");

        // fixed and is_preset hold booleans as integers, and readFormat treats only 1 as true.
        sb.append("fixed").append(" integer,");
        sb.append("is_preset").append(" integer,");
        // Holds milliseconds from System.currentTimeMillis(), taken at insert or update time
        // rather than from the Format.
        sb.append("updated").append(" integer");
        sb.append(")");

        db.execSQL(sb.toString());
    }

    /**
     * Looks up columns by name, so the order of the select list does not matter. The fixed and
     * preset flags become true only when getInteger returns exactly 1.
     */
    private Format readFormat(Cursor cr)
    {
        Format mFormat = new Format();
        mFormat.setId(getInteger(cr, "id"));
        mFormat.setName(getString(cr, "name"));
        mFormat.setExtension(getString(cr, "extension"));
        mFormat.setResolutionName1(getString(cr, "resolutionName1"));
        mFormat.setResolutionName2(getString(cr, "resolutionName2"));

        mFormat.setWidth(getInteger(cr, "width"));
        mFormat.setHeight(getInteger(cr, "height"));
        mFormat.setVideoFramerate(getInteger(cr, "video_framerate"));
        mFormat.setVideoBitrate(getInteger(cr, "video_bitrate"));

        mFormat.setAudioChannels(getInteger(cr, "audio_channels"));
        mFormat.setAudioBitrate(getInteger(cr, "audio_bitrate"));
        mFormat.setAudioSamplerate(getInteger(cr, "audio_sample_rate"));

        mFormat.setVideoCodec(getString(cr, "videoCodec"));
        mFormat.setAudioCodec(getString(cr, "audioCodec"));

        mFormat.setFixed(getInteger(cr, "fixed") == 1);
        mFormat.setPreset(getInteger(cr, "is_preset") == 1);
        mFormat.setUpdated(getLong(cr, "updated"));
        return mFormat;
    }

    public void delete(Format format)
    {
        // A null format, a preset, or an id of 0 or below returns without running SQL. Preset rows
        // can therefore only be removed through replacePresets.
        if (format == null || format.isPreset() || format.getId() <= 0)
        {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append("t_format").append(" where ");
        sb.append("id").append("=?");
        String sql = sb.toString();

        db.execSQL(sql, new Object[]{format.getId()});
    }

    /**
     * Deletes the preset rows and inserts the given list inside one transaction. Each Format is
     * marked as a preset before insert, so the next call finds it. If any step throws, the
     * exception is printed, setTransactionSuccessful is skipped, and endTransaction rolls back, so
     * the earlier presets stay in place.
     */
    public void replacePresets(List<Format> formatList)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append("t_format");
        sb.append(" where ").append("is_preset").append("=?");
        String sql = sb.toString();

        db.beginTransaction();
        try
        {
            db.execSQL(sql, new Object[]{true});
            for (Format format : formatList)
            {
                format.setPreset(true);
                insert(format);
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
     * Leaves out id so the database assigns it. The sixteen placeholders match the sixteen listed
     * columns and the sixteen bound values, in the same order, so all three must change together.
     */
    public void insert(Format format)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_format").append("(");
        sb.append("name").append(",");

        // 扩展名
        sb.append("extension").append(",");
        // 分辨率名称
        sb.append("resolutionName1").append(",");
        sb.append("resolutionName2").append(",");

        sb.append("videoCodec").append(",");
        sb.append("width").append(",");
        sb.append("height").append(",");
        sb.append("video_framerate").append(",");
        sb.append("video_bitrate").append(",");

        sb.append("audioCodec").append(",");
        sb.append("audio_channels").append(",");
        sb.append("audio_bitrate").append(",");
        sb.append("audio_sample_rate").append(",");

        sb.append("fixed").append(",");
        sb.append("is_preset").append(",");
        sb.append("updated").append(") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        String sql = sb.toString();

        db.execSQL(sql, new Object[]{
                format.getName(),

                format.getExtension(),
                format.getResolutionName1(),
                format.getResolutionName2(),

                format.getVideoCodec(),
                format.getWidth(),
                format.getHeight(),
                format.getVideoFramerate(),
                format.getVideoBitrate(),

                format.getAudioCodec(),
                format.getAudioChannels(),
                format.getAudioBitrate(),
                format.getAudioSamplerate(),

                format.isFixed(),
                format.isPreset(),
                System.currentTimeMillis()});
    }

    /**
     * Returns every row in storage order, with no sorting. An empty table gives an empty list.
     */
    public List<Format> queryAll()
    {
        List<Format> reultList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select * from ").append("t_format");
        String sql = sb.toString();

        Cursor cr = db.rawQuery(sql, new String[]{});
        Format format;
        while (cr.moveToNext())
        {
            format = readFormat(cr);
            reultList.add(format);
        }

        IoUtils.closeQuietly(cr);

        return reultList;
    }

    /**
     * Keeps each name once and orders the names by id, ascending. The alias tname is the column
     * read back from the cursor.
     */
    public List<String> queryNames()
    {
        List<String> reultList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct(name) as tname from ").append("t_format");
        sb.append(" order by ").append("id").append(" asc");
        String sql = sb.toString();

        android.database.Cursor cr = db.rawQuery(sql, null);
        while (cr.moveToNext())
        {
            String title = cr.getString(cr.getColumnIndex("tname"));
            reultList.add(title);
        }

        IoUtils.closeQuietly(cr);
        return reultList;
    }

    /**
     * Binds is_preset as the string "0" because rawQuery takes string arguments, so only
     * non-preset rows with the given name come back. The most recently updated rows come first.
     */
    public List<Format> queryByName(String name)
    {
        List<Format> resultList = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        sb.append("select * from ").append("t_format").append(" where ");
        sb.append("name").append(" = ? and ");
        sb.append("is_preset").append(" = ?");

        sb.append(" order by ").append("updated").append(" desc");
        String sql = sb.toString();

        Cursor cr = db.rawQuery(sql, new String[]{name, "0"});
        Format mFormat;
        while (cr.moveToNext())
        {
            mFormat = readFormat(cr);
            resultList.add(mFormat);
        }

        IoUtils.closeQuietly(cr);

        return resultList;
    }

    /**
     * Overwrites every column of the row whose id matches format.getId() and resets updated to the
     * current time. An id that matches no row changes nothing.
     */
    public void update(Format format)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("update ").append("t_format").append(" set ");
        sb.append("name").append("=?,");

        // 扩展名
        sb.append("extension").append("=?,");
        // 分辨率名称
        sb.append("resolutionName1").append("=?,");
        sb.append("resolutionName2").append("=?,");

        sb.append("videoCodec").append("=?,");
        sb.append("width").append("=?,");
        sb.append("height").append("=?,");
        sb.append("video_framerate").append("=?,");
        sb.append("video_bitrate").append("=?,");

        sb.append("audioCodec").append("=?,");
        sb.append("audio_channels").append("=?,");
        sb.append("audio_bitrate").append("=?,");
        sb.append("audio_sample_rate").append("=?,");

        sb.append("fixed").append("=?,");
        sb.append("is_preset").append("=?,");
        sb.append("updated").append("=? ");

        // The id is bound last, after the sixteen values for the set clause.
        sb.append(" where ").append("id").append("=?");
        String sql = sb.toString();

        db.execSQL(sql, new Object[]{
                format.getName(),

                format.getExtension(),
                format.getResolutionName1(),
                format.getResolutionName2(),

                format.getVideoCodec(),
                format.getWidth(),
                format.getHeight(),
                format.getVideoFramerate(),
                format.getVideoBitrate(),

                format.getAudioCodec(),
                format.getAudioChannels(),
                format.getAudioBitrate(),
                format.getAudioSamplerate(),

                format.isFixed(),
                format.isPreset(),
                System.currentTimeMillis(),
                format.getId()
        });
    }
}
