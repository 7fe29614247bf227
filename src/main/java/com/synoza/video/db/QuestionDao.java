/*
 * Process-wide access to the question table. getInstance hands out a single shared QuestionDao and
 * reopens the writable database from GlobalApplication on every call. Every query method holds the
 * static mDBLock, so calls made through this class do not interleave. Rows are added with save,
 * read newest first in pages, and checked for an exact duplicate before insertion if the caller
 * uses findSameRecord.
 */
package com.synoza.video.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synoza.video.domain.Question;
import com.synoza.video.service.GlobalApplication;
import com.synoza.video.utils.MyLogUtil;

import java.util.ArrayList;
import java.util.List;

public class QuestionDao {
    /**
     * Static and reassigned on every getInstance call, so all users of the instance share the
     * latest handle.
     */
    private static SQLiteDatabase sdb;
    private static QuestionDao mInstance;
    private static Object mDBLock = new Object();//数据库操作锁

    public static QuestionDao getInstance(){
        sdb = GlobalApplication.mDBOpenHelper.getWritableDatabase();
        if(mInstance == null){
            mInstance = new QuestionDao();
        }
        return mInstance;
    }

    /**
     * SQLiteDatabase.insert returns the new row's _id, or -1 if the insert fails.
     */
    public long save(Question bean) {
        synchronized (mDBLock) {
            ContentValues cv = new ContentValues();
            cv.put("type", bean.getType());
            cv.put("content", bean.getContent());
            cv.put("isopen", bean.getIsopen());
            cv.put("datetime", bean.getDatetime());
            return sdb.insert("question", null, cv);
        }
    }

    public void delete(Long _id) {
        synchronized (mDBLock) {
            sdb.execSQL("delete from question where _id=?", new Object[]{_id});
        }
    }

    public List<Question> getQuestions(Integer offset, Integer rows) {
        synchronized (mDBLock) {
            // SQLite reads "limit a,b" as offset a, count b; offset 20 and rows 10 return the 21st
            // to 30th newest questions, and an offset past the end returns an empty list.
            Cursor cursor =
                    sdb.rawQuery("select * from question order by datetime desc limit ?,?", new String[]{
                            offset.toString(), rows.toString()
                    });
            List<Question> list = new ArrayList<Question>();
            while (cursor.moveToNext()) {
                MyLogUtil.e("" + cursor.getInt(cursor.getColumnIndex("_id")));
                Question bean =
                        new Question(cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getInt(cursor.getColumnIndex("type")),
                                cursor.getString(cursor.getColumnIndex("content")),
                                cursor.getInt(cursor.getColumnIndex("isopen")),
                                cursor.getLong(cursor.getColumnIndex("datetime")));
                list.add(bean);
            }
            cursor.close();
            return list;
        }
    }

    public long getLastTime() {
        synchronized (mDBLock) {
            // Only rows with type 1 count; max over no rows is NULL, not a row-less result, so
            // moveToFirst still finds one row.
            Cursor cursor = sdb.rawQuery("select max(datetime) from question where type=1", new String[]{});

            cursor.moveToFirst();
            long lastTime = cursor.getLong(0);
            cursor.close();
            return lastTime;
        }
    }

    public boolean findSameRecord(Integer type, String content, Long datetime) {
        synchronized (mDBLock) {
            // Matches only when type, content and datetime are all equal; all three are bound as
            // strings, so none may be null, or toString throws and the bind fails.
            Cursor cursor =
                    sdb.rawQuery("select * from question where type=? and content=? and datetime=?", new String[]{
                            type.toString(), content, datetime.toString()
                    });
            boolean found = false;
            if (cursor.moveToNext()) {
                found = true;
            }
            cursor.close();
            return found;
        }
    }
}
