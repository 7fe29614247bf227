/*
 * Maps the video table to Video objects. Rows are found by kid and grouped by bid. save inserts,
 * update rewrites every field but bid for a kid, and updateForVersion changes only title and url.
 * Readers share cursorToVideo, which reads columns by name, and getCountByBid and getMaxLastTime
 * summarise one bid.
 */
package com.synoza.video.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synoza.video.domain.Video;
import com.synoza.video.service.GlobalApplication;
import com.synoza.video.utils.MyLogUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoDao {
    private SQLiteDatabase sdb;
    private DBOpenHelper mDBOpenHelper;

    public VideoDao(SQLiteDatabase sdb) {
        this.sdb = sdb;
    }

    public VideoDao() {
        mDBOpenHelper = GlobalApplication.mDBOpenHelper;
        this.sdb = mDBOpenHelper.getWritableDatabase();
    }

    public void save(Video bean) {
        // No uniqueness check exists on kid, so saving an existing kid adds a second row, and
        // later updates by kid change both.
        sdb.execSQL("insert into video (kid, bid, title, url, total, lasttime) values(?,?,?,?,?,?)",
                new Object[]{bean.getKid(), bean.getBid(), bean.getTitle(), bean.getUrl(), bean.getTotal(), bean.getLasttime()});
    }

    public void update(Video bean) {
        // bid is not in the SET list, so a video cannot be moved to another group through this
        // method; total and lasttime are overwritten along with title and url.
        sdb.execSQL("update video set title=?, url=?, total=?, lasttime=? where kid=?",
                new Object[]{bean.getTitle(), bean.getUrl(), bean.getTotal(), bean.getLasttime(), bean.getKid()});
    }

    public void updateForVersion(Video bean) {//只更新标题和地址
        sdb.execSQL("update video set title=?, url=? where kid=?",
                new Object[]{bean.getTitle(), bean.getUrl(), bean.getKid()});
    }

    private Video cursorToVideo(Cursor cursor) {
        // The argument order has to match the Video constructor: kid, bid, title, url, total,
        // lasttime.
        return new Video(
                cursor.getLong(cursor.getColumnIndex("kid")),
                cursor.getLong(cursor.getColumnIndex("bid")),
                cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("url")),
                cursor.getInt(cursor.getColumnIndex("total")),
                cursor.getLong(cursor.getColumnIndex("lasttime"))
        );
    }

    public Video getVideoById(Long kid) {
        // Returns null when no row has this kid; when several do, only the first returned is used.
        Cursor cursor = sdb.rawQuery("select * from video where kid=?", new String[]{kid.toString()});
        Video bean = null;
        if (cursor.moveToNext()) {
            bean = cursorToVideo(cursor);
        }
        cursor.close();
        return bean;
    }

    public List<Video> getAll(Long bid) {
        List<Video> list = new ArrayList<Video>();
        Cursor cursor = sdb.rawQuery("select * from video where bid=?", new String[]{bid.toString()});
        while (cursor.moveToNext()) {
            Video bean = cursorToVideo(cursor);
            list.add(bean);
        }
        cursor.close();
        return list;
    }

    public long getCountByBid(Long bid) {
        // Always one row, so count is 0 for a bid with no videos.
        Cursor cursor = sdb.rawQuery("select count(*) from video where bid=?", new String[]{bid.toString()});
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    public long getMaxLastTime(Long bid) {
        // An aggregate without GROUP BY yields one row even when no video has this bid, so the
        // branch below runs and the column is NULL rather than the -1 default.
        Cursor cursor = sdb.rawQuery("select MAX(lasttime) as lasttime from video where bid=?", new String[]{bid.toString()});
        long lastime = -1L;
        if(cursor.moveToNext()) {
            lastime = cursor.getLong(cursor.getColumnIndex("lasttime"));
            MyLogUtil.e("lasttime = " + lastime);
        }
        cursor.close();
        return lastime;
    }


}
