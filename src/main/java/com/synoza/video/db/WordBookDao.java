/*
 * Reads and writes the wordbook table, keyed by bid. The handle is either passed in or opened from
 * GlobalApplication's shared helper. save and update write the same ten fields besides bid. Every
 * reader builds objects through cursorToWordBook. getAll returns every book, and getAllBook and
 * getAllVideo split the list on studytype 3.
 */
package com.synoza.video.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synoza.video.domain.WordBook;
import com.synoza.video.service.GlobalApplication;

import java.util.ArrayList;
import java.util.List;

public class WordBookDao {
    private SQLiteDatabase sdb;
    private DBOpenHelper mDBOpenHelper;

    public WordBookDao(SQLiteDatabase sdb) {
        this.sdb = sdb;
    }

    public WordBookDao() {
        mDBOpenHelper = GlobalApplication.mDBOpenHelper;
        this.sdb = mDBOpenHelper.getWritableDatabase();
    }

    public void save(WordBook bean) {
        // The values array must keep the same order as the eleven columns named in the statement,
        // or fields land in the wrong columns without any error.
        sdb.execSQL("insert into wordbook (bid, title, type, studytype, version, count, zipsize, price, note, goodid, ccfree) values(?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{bean.getBid(), bean.getTitle(), bean.getType(), bean.getStudytype(), bean.getVersion(), bean.getCount(), bean.getZipsize(), bean.getPrice(), bean.getNote(),bean.getGoodid(),bean.getCcfree()});
    }

    public void update(WordBook bean) {
        // bid sits last in the array because it binds to the WHERE placeholder; an update for a
        // bid with no row changes nothing and does not insert.
        sdb.execSQL("update wordbook set title=?, type=?, studytype=?, version=?, count=?, zipsize=?, price=?, note=?, goodid=?, ccfree=? where bid=?",
                new Object[]{bean.getTitle(), bean.getType(), bean.getStudytype(), bean.getVersion(), bean.getCount(), bean.getZipsize(), bean.getPrice(), bean.getNote(),bean.getGoodid(),bean.getCcfree(), bean.getBid()});
    }

    public WordBook getWordBook(Long bid) {
        // Returns null when no row has this bid; if save has run twice for one bid, only the first
        // row returned is used.
        Cursor cursor = sdb.rawQuery("select * from wordbook where bid=?", new String[]{bid.toString()});
        WordBook wordBook = null;
        if (cursor.moveToNext()) {
            wordBook = cursorToWordBook(cursor);
        }
        cursor.close();
        return wordBook;
    }

    public List<Long> getAllBids() {
        List<Long> list = new ArrayList<Long>();
        // No ORDER BY and no DISTINCT, so duplicate bids appear once per row.
        Cursor cursor = sdb.rawQuery("select bid from wordbook", new String[]{});
        while (cursor.moveToNext()) {
            list.add(cursor.getLong(cursor.getColumnIndex("bid")));
        }
        cursor.close();
        return list;
    }

    public List<WordBook> getAll() {
        List<WordBook> list = new ArrayList<WordBook>();
        Cursor cursor = sdb.rawQuery("select * from wordbook order by bid asc", new String[]{});
        while (cursor.moveToNext()) {
            list.add(cursorToWordBook(cursor));
        }
        cursor.close();
        return list;
    }
    public List<WordBook> getAllBook() {
        List<WordBook> list = new ArrayList<WordBook>();
        // SQLite column names are case-insensitive, so studyType matches the studytype column; a
        // row whose studytype is NULL passes neither this filter nor the one in getAllVideo.
        Cursor cursor = sdb.rawQuery("select * from wordbook where studyType!=3 order by bid asc", new String[]{});
        while (cursor.moveToNext()) {
            list.add(cursorToWordBook(cursor));
        }
        cursor.close();
        return list;
    }
    public List<WordBook> getAllVideo() {
        List<WordBook> list = new ArrayList<WordBook>();
        // Together with getAllBook this divides the books: for example, studytype values 1, 3 and
        // 2 go to getAllBook for 1 and 2 and to this method for 3.
        Cursor cursor = sdb.rawQuery("select * from wordbook where studyType=3 order by bid asc", new String[]{});
        while (cursor.moveToNext()) {
            list.add(cursorToWordBook(cursor));
        }
        cursor.close();
        return list;
    }

    public long getAllCount() {
        // count(*) always returns one row, so moveToFirst succeeds and an empty table gives 0.
        Cursor cursor = sdb.rawQuery("select count(*) from wordbook", new String[]{});
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    private WordBook cursorToWordBook(Cursor cursor) {
        // Columns are read by name, so this works with any select that includes all eleven; the
        // argument order must match the WordBook constructor, ending with goodid and then ccfree.
        return new WordBook(
                cursor.getLong(cursor.getColumnIndex("bid")),
                cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("type")),
                cursor.getInt(cursor.getColumnIndex("studytype")),
                cursor.getInt(cursor.getColumnIndex("version")),
                cursor.getInt(cursor.getColumnIndex("count")),
                cursor.getString(cursor.getColumnIndex("zipsize")),
                cursor.getString(cursor.getColumnIndex("price")),
                cursor.getString(cursor.getColumnIndex("note")),
                cursor.getString(cursor.getColumnIndex("goodid")),
                cursor.getInt(cursor.getColumnIndex("ccfree"))

        );
    }
}
