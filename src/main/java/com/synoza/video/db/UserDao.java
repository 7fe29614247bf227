/*
 * Stores the signed-in user as a row in the user table, using a database handle passed in or
 * opened from GlobalApplication's shared helper. save appends a row, getUser reads the first row
 * back as a User or null, and deleteUser clears the table.
 */
package com.synoza.video.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synoza.video.domain.User;
import com.synoza.video.service.GlobalApplication;

public class UserDao {
    private SQLiteDatabase sdb;
    private DBOpenHelper mDBOpenHelper;

    public UserDao(SQLiteDatabase sdb) {
        this.sdb = sdb;
    }

    public UserDao() {
        mDBOpenHelper = GlobalApplication.mDBOpenHelper;
        this.sdb = mDBOpenHelper.getWritableDatabase();
    }

    public void save(User bean) {
        // This only inserts and never replaces, so calling save twice without deleteUser leaves
        // two user rows.
        sdb.execSQL("insert into user (uid, email, nickname, phoneno, yue) values(?,?,?,?,?)",
                new Object[]{bean.getUid(), bean.getEmail(), bean.getNickname(), bean.getPhoneno(), bean.getYue()});
    }

    public User getUser() {
        // There is no ORDER BY; only the first row returned is used, and an empty table gives
        // null.
        Cursor cursor = sdb.rawQuery("select * from user", new String[]{});
        User bean = null;
        if (cursor.moveToNext()) {
            bean = new User();
            bean.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
            bean.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            bean.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
            bean.setPhoneno(cursor.getString(cursor.getColumnIndex("phoneno")));
            bean.setYue(cursor.getLong(cursor.getColumnIndex("yue")));
        }
        cursor.close();
        return bean;
    }

    //删除User表中的全部记录，即清除原来的用户
    public void deleteUser() {
        sdb.execSQL("delete from user");
    }
}
