/*
 * Reads and writes the notice table through one SQLiteDatabase, either passed in or opened from
 * the shared GlobalApplication helper. A notice's unread column is 0 until updateUnread sets it to
 * 1. getNotices lists rows with unread 0 first, and hasNew counts them.
 */
package com.synoza.video.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synoza.video.domain.Notice;
import com.synoza.video.service.GlobalApplication;

import java.util.ArrayList;
import java.util.List;

public class NoticeDao {
    private SQLiteDatabase sdb;
    private DBOpenHelper mDBOpenHelper;

    public NoticeDao(SQLiteDatabase sdb) {
        this.sdb = sdb;
    }

    /**
     * GlobalApplication.mDBOpenHelper must already be set, or this throws a NullPointerException.
     */
    public NoticeDao() {
        mDBOpenHelper = GlobalApplication.mDBOpenHelper;
        this.sdb = mDBOpenHelper.getWritableDatabase();
    }

    public void save(Notice bean) {
        // _id is left out so SQLite assigns the next autoincrement value.
        sdb.execSQL("insert into notice (title, content, unread, datetime) values(?,?,?,?)",
                new Object[]{bean.getTitle(), bean.getContent(), bean.getUnread(), bean.getDatetime()});
    }

    public void delete(Integer _id) {
        sdb.execSQL("delete from notice where _id=?", new Object[]{_id});
    }

    public void updateUnread(Integer _id) {
        sdb.execSQL("update notice set unread=1 where _id=?", new Object[]{_id});
    }

    public List<Notice> getNotices() {
        // Ascending unread puts rows with 0 before rows with 1, and inside each group the newest
        // datetime comes first; for example, rows (unread 1, t=5), (0, t=3), (0, t=9) come back as
        // t=9, t=3, t=5.
        Cursor cursor = sdb.rawQuery("select * from notice order by unread asc, datetime desc", new String[]{});
        List<Notice> list = new ArrayList<Notice>();
        while (cursor.moveToNext()) {
            // Columns are read by name, so their order in the table does not matter; the fourth
            // constructor argument is always 0.
            Notice bean =
                    new Notice(cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getString(cursor.getColumnIndex("content")),
                            0,
                            cursor.getInt(cursor.getColumnIndex("unread")),
                            cursor.getLong(cursor.getColumnIndex("datetime")));
            list.add(bean);
        }
        cursor.close();
        return list;
    }

    public long hasNew() {
        // count(*) always returns exactly one row, so moveToFirst always succeeds here, and the
        // result is 0 when every notice has been read.
        Cursor cursor = sdb.rawQuery("select count(*) from notice where unread=0", new String[]{});
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }
}
