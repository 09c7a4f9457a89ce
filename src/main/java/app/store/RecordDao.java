package app.store;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import records.ExportRecord;

import app.database.BaseDao;

import app.helper.StreamCopier;

import utils.StringUtils;

public class RecordDao extends BaseDao
{
    private Context context;

    public RecordDao(Context context, SQLiteDatabase db)
    {
        super(db);
        this.context = context;
    }

    public static void createTable(SQLiteDatabase db)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append("t_record").append("(");
        sb.append("id").append(" integer primary key,");
        sb.append("target_file").append(" text,");
        sb.append("type").append(" integer,");
        // SQLite gives the declared type long numeric affinity, so stored times sort as numbers in
        // queryAll.
        sb.append("created").append(" long");
        sb.append(")");
        db.execSQL(sb.toString());
    }

    private ExportRecord readRecord(Cursor cr)
    {
        ExportRecord record = new ExportRecord();
        record.setId(getInteger(cr, "id"));
        String targetFilePathString = getString(cr, "target_file");
        record.setType(getInteger(cr, "type"));
        record.setCreateTime(getLong(cr, "created"));
        // A null or empty target_file leaves both the file and the entry unset on the record.
        if (StringUtils.isNotEmpty(targetFilePathString))
        {
            if (targetFilePathString.startsWith("file://"))
            {
                targetFilePathString = Uri.parse(targetFilePathString).getPath();
            }

            if (targetFilePathString.startsWith("/"))
            {
                record.setFile(new File(targetFilePathString));
            }
            else
            {
                // Any value not starting with / is parsed as a URI and looked up with the stored
                // Context. This sets the entry instead of the file.
                Uri targetFileUri = Uri.parse(targetFilePathString);
                record.setEntry(StreamCopier.queryEntry(this.context, targetFileUri));
            }
        }
        return record;
    }

    public void delete(ExportRecord record)
    {
        // A null record or null id returns without running SQL.
        if (record == null || record.getId() == null)
        {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append("t_record").append(" where ");
        sb.append("id").append(" =?");
        String sql = sb.toString();

        db.execSQL(sql, new Object[]{record.getId()});
    }

    /**
     * Needs a non-null file, because its absolute path is what gets stored. id is left for the
     * database to assign.
     */
    public void insert(ExportRecord record)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_record").append("(");
        sb.append("target_file").append(",");
        sb.append("type").append(",");
        sb.append("created").append(") values (?,?,?)");
        String sql = sb.toString();

        db.execSQL(sql, new Object[]{
                record.getFile().getAbsolutePath(),
                record.getType(),
                record.getCreateTime()});
    }

    public List<ExportRecord> queryAll()
    {
        List<ExportRecord> reultList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select * from ").append("t_record");
        sb.append(" order by ").append("created").append(" desc");
        String sql = sb.toString();

        ExportRecord record;
        // The finally block closes the cursor even if readRecord throws, for example during the
        // URI lookup.
        Cursor cr = db.rawQuery(sql, null);
        try
        {
            while (cr.moveToNext())
            {
                record = readRecord(cr);
                reultList.add(record);
            }
        }
        finally
        {
            cr.close();
        }

        return reultList;
    }

    /**
     * Rewrites all three columns of the row with record.getId(). Like insert, it needs a non-null
     * file.
     */
    public void update(ExportRecord record)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("update ").append("t_record").append(" set ");
        sb.append("target_file").append(" = ?,");
        sb.append("type").append(" = ?,");
        sb.append("created").append(" = ? ");
        sb.append(" where ").append("id").append(" = ?");
        String sql = sb.toString();

        db.execSQL(sql, new Object[]{
                record.getFile().getAbsolutePath(),
                record.getType(),
                record.getCreateTime(),
                record.getId()
        });
    }
}
