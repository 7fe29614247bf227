/*
 * Creates the app's SQLite file synoza_video.db with six tables: user, notice, question, wordbook,
 * word and video. It also adds four indexes on word. The DAO classes reach this helper through
 * GlobalApplication.mDBOpenHelper and work on the database returned by getWritableDatabase.
 * Because VERSION is 1 and onUpgrade only logs, a database that already exists keeps its schema
 * when the version changes.
 */
package com.synoza.video.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synoza.video.utils.MyLogUtil;

//  数据库打开/创建成功后的回调函数OpenHelper

public class DBOpenHelper extends SQLiteOpenHelper {
    /**
     * 数据库的名字
     */
    private static final String DB_NAME = "synoza_video.db";

    /**
     * 数据库版本
     */
    private static final int VERSION = 1;

    /**
     * Names the file synoza_video.db at version 1. SQLiteOpenHelper creates or opens the file on
     * the first getWritableDatabase call, not in this constructor.
     */
    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) { //只在文件不存在时执行一次
        MyLogUtil.i("DBOpenHelper--->onCreate");
        // Each CREATE TABLE uses IF NOT EXISTS, but the CREATE INDEX statements below do not, so
        // this method depends on running against a fresh file; run twice on one file, it would
        // throw at the first index.
        db.execSQL("CREATE TABLE IF NOT EXISTS user ("
                + "uid integer, "
                + "email varchar(100), "
                + "nickname varchar(100), "
                + "phoneno varchar(100), "
                + "yue long)");

        // notice and question get an autoincrement _id, which the DAOs use as the key for deletes
        // and updates; user, wordbook, word and video have no primary key, so duplicate rows are
        // not rejected.
        db.execSQL("CREATE TABLE IF NOT EXISTS notice ("
                + "_id integer primary key autoincrement, "
                + "title varchar(100), "
                + "content varchar(100), "
                + "datetime long, "
                + "unread integer)");

        db.execSQL("CREATE TABLE IF NOT EXISTS question ("
                + "_id integer primary key autoincrement, "
                + "type integer, "
                + "content varchar(100), "
                + "datetime long, "
                + "isopen integer)");

        db.execSQL("CREATE TABLE IF NOT EXISTS wordbook ("
                + "bid long, "
                + "title varchar(100), "
                + "type varchar(100), "
                + "studytype integer, "
                + "version integer, "
                + "count integer, "
                + "zipsize varchar(500), "
                + "price varchar(500), "
                + "note varchar(500),"
                + "goodid varchar(500),"
                + "ccfree integer)");

        // word has twelve generic text columns, f1 to f12; no shown code reads them.
        db.execSQL("CREATE TABLE IF NOT EXISTS word ("
                + "kid long, "
                + "bid long, "
                + "f1 varchar(100), "
                + "f2 varchar(100), "
                + "f3 varchar(100), "
                + "f4 varchar(100), "
                + "f5 varchar(100), "
                + "f6 varchar(100), "
                + "f7 varchar(100), "
                + "f8 varchar(100), "
                + "f9 varchar(100), "
                + "f10 varchar(100), "
                + "f11 varchar(100), "
                + "f12 varchar(100), "

                + "total integer, "
                + "lasttime long, "
                + "queue varchar(100), "
                + "uploaded integer, "
                + "wells integer)");

        db.execSQL("CREATE TABLE IF NOT EXISTS video ("//视频
                + "kid long, "
                + "bid long, "
                + "title varchar(100), "
                + "url varchar(100), "
                + "total integer, "
                + "lasttime long)");

        // All four indexes are on word, which is the only table that gets indexes here; kid and
        // bid are lookup keys there, and lasttime and queue get indexes too.
        db.execSQL("create index kidindex on word(kid)");
        db.execSQL("create index bidindex on word(bid)");
        db.execSQL("create index ltindex on word(lasttime)");
        db.execSQL("create index queueindex on word(queue)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {//数据库版本更新时执行
        MyLogUtil.i("DBOpenHelper--->onUpgrade");
    }
}
