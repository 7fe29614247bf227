/*
 * Maps Word objects to and from rows of the SQLite word table, where kid identifies a word and bid
 * identifies the book that holds it. Writes go through execSQL with bound arguments. Reads go
 * through rawQuery, turn each row into a Word with cursorToWord, and close the cursor before
 * returning. Count, sum, min and max queries give per-book figures by queue, total or upload flag.
 * All methods share the one database handle fixed at construction, and calling getUploadWords then
 * updateUpload reads the flagged rows and then clears every flag in the table.
 */
package com.synoza.video.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synoza.video.domain.Word;
import com.synoza.video.service.GlobalApplication;
import com.synoza.video.utils.MyLogUtil;

import java.util.ArrayList;
import java.util.List;

public class WordDao {
	/**
	 * Set only by the no-argument constructor; it stays null when a database is passed in
	 * directly.
	 */
	private DBOpenHelper mDBOpenHelper;
	private SQLiteDatabase sdb;
	
	/**
	 * Uses the given database as is, without going through the application's shared helper.
	 */
	public WordDao(SQLiteDatabase sdb) {
		this.sdb = sdb;
	}
	
	/**
	 * Takes a writable database from the helper held by GlobalApplication, so that helper must
	 * already be set before this DAO is built.
	 */
	public WordDao() {
		mDBOpenHelper = GlobalApplication.mDBOpenHelper;
		sdb = mDBOpenHelper.getWritableDatabase();
	}

	/**
	 * The 19 values bind by position, so they must follow the column list order exactly.
	 */
	public void save(Word bean) {
		sdb.execSQL("insert into word (kid, bid, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, total, lasttime, queue, uploaded, wells) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{bean.getKid(), bean.getBid(), bean.getF1(), bean.getF2(), bean.getF3(), bean.getF4(),
				bean.getF5(), bean.getF6(), bean.getF7(), bean.getF8(), bean.getF9(), bean.getF10(), bean.getF11(), bean.getF12(),
				bean.getTotal(), bean.getLasttime(), bean.getQueue(), bean.getUploaded(), bean.getWells()});		
	}
	
	/**
	 * Rewrites every column except kid and bid for the row whose kid matches, with kid bound last
	 * to fill the where clause; no row changes if that kid is absent.
	 */
	public void update(Word bean) {
		sdb.execSQL("update word set f1=?, f2=?, f3=?, f4=?, f5=?, f6=?, f7=?, f8=?, f9=?, f10=?, f11=?, f12=?, total=?, lasttime=?, queue=?, uploaded=?, wells=? where kid=?", 
				new Object[]{bean.getF1(), bean.getF2(), bean.getF3(), bean.getF4(),
				bean.getF5(), bean.getF6(), bean.getF7(), bean.getF8(), bean.getF9(), bean.getF10(), bean.getF11(), bean.getF12(),
				bean.getTotal(), bean.getLasttime(), bean.getQueue(), bean.getUploaded(), bean.getWells(), bean.getKid()});		
	}
	
	/**
	 * Replaces only f1 to f12 and leaves total, lasttime, queue, uploaded and wells as stored.
	 */
	public void updateForVersion(Word bean) {
		sdb.execSQL("update word set f1=?, f2=?, f3=?, f4=?, f5=?, f6=?, f7=?, f8=?, f9=?, f10=?, f11=?, f12=? where kid=?", 
				new Object[]{bean.getF1(), bean.getF2(), bean.getF3(), bean.getF4(),
				bean.getF5(), bean.getF6(), bean.getF7(), bean.getF8(), bean.getF9(), bean.getF10(), bean.getF11(), bean.getF12(), bean.getKid()});		
	}
	
	/**
	 * Looks columns up by name, so the column order of select * does not matter, but the arguments
	 * must stay in the order Word's constructor takes them. kid, bid and lasttime are read as
	 * long; total, uploaded and wells as int; the rest as strings.
	 */
	private Word cursorToWord(Cursor cursor) {
		return new Word(cursor.getLong(cursor.getColumnIndex("kid")), cursor.getLong(cursor.getColumnIndex("bid")), cursor.getString(cursor.getColumnIndex("f1")), cursor.getString(cursor.getColumnIndex("f2")), 
				cursor.getString(cursor.getColumnIndex("f3")), cursor.getString(cursor.getColumnIndex("f4")), cursor.getString(cursor.getColumnIndex("f5")), cursor.getString(cursor.getColumnIndex("f6")),
				cursor.getString(cursor.getColumnIndex("f7")), cursor.getString(cursor.getColumnIndex("f8")), cursor.getString(cursor.getColumnIndex("f9")), cursor.getString(cursor.getColumnIndex("f10")),
				cursor.getString(cursor.getColumnIndex("f11")), cursor.getString(cursor.getColumnIndex("f12")), cursor.getInt(cursor.getColumnIndex("total")), cursor.getLong(cursor.getColumnIndex("lasttime")),
				cursor.getString(cursor.getColumnIndex("queue")), cursor.getInt(cursor.getColumnIndex("uploaded")), cursor.getInt(cursor.getColumnIndex("wells")));
	}
	
	/**
	 * Returns null when no row has this kid; kid must not be null because it is turned into a
	 * string for binding.
	 */
	public Word getWordById(Long kid) {
		Word word = null;
		Cursor cursor = sdb.rawQuery("select * from word where kid=?", new String[]{kid.toString()});
		if (cursor.moveToNext())
			word = cursorToWord(cursor);
		cursor.close();
		return word;
	}
	
	/**
	 * 获取下一个单词，如果当前单词是最后个单词，则取bid里面的第一个单词
	 * @param bid
	 * @param kid
	 * @return
	 */
	public Word getNextWordById(Long bid, Long kid) {
		Word word = null;
		// Takes one row of the same book whose kid is greater than the current one.
		Cursor cursor = sdb.rawQuery("select * from word where bid=? and kid>? limit 1", new String[]{bid.toString(), kid.toString()});
		if (cursor.moveToNext())
			word = cursorToWord(cursor);
		// With no larger kid the search wraps round to a row of the same book, so a book's words
		// cycle.
		if (word == null) {//如果下一个单词为null，重bid里面第一个单词开始循环
			cursor.close();
			cursor = sdb.rawQuery("select * from word where bid=? limit 1", new String[]{bid.toString()});
		}
		// If the first query found a word, its one-row cursor is already used up, so this step
		// returns false and keeps that word; only the wrap-round cursor yields a row here. An
		// empty book gives null.
		if (cursor.moveToNext())
			word = cursorToWord(cursor);
		cursor.close();
		return word;
	}
	
	public List<Word> getAll() {
		List<Word> list = new ArrayList<Word>();
		Cursor cursor = sdb.rawQuery("select * from word", new String[]{});
		while(cursor.moveToNext()) {
			Word word = cursorToWord(cursor);
			list.add(word);
		}
		cursor.close();
		return list;
	}
	
	public long getCountByBid(Long bid) {
		// count(*) always returns exactly one row, so moveToFirst needs no check; the same holds
		// for the other count queries below.
		Cursor cursor = sdb.rawQuery("select count(*) from word where bid=?", new String[]{bid.toString()});
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		cursor.close();
		return count;
	}
	
	public Word getFirstWord(Long bid, String queueName, Long lasttime) {
		Word word = null;
		// Matches lasttime exactly. Given the value from getFirstWordLastTime for the same bid and
		// queue, it returns one word holding that earliest time, or null when none match.
		Cursor cursor = sdb.rawQuery("select * from word where bid=? and queue=? and lasttime=? limit 0, 1", new String[]{bid.toString(), queueName, lasttime.toString()});
		if (cursor.moveToNext())
			word = cursorToWord(cursor);
		cursor.close();
		return word;
	}
	
	/**
	 * 获取词库某个队列里面最早的记忆时间
	 * @param bid
	 * @param queue
	 * @return
	 */
	public long getFirstWordLastTime(Long bid, String queue) {
		long minLastTime = -1;
		// An aggregate with no GROUP BY returns one row even when no word matches, so the result
		// is read from that row, whose lasttime is NULL in that case.
		Cursor cursor = sdb.rawQuery("select MIN(lasttime) as lasttime from word where bid=? and queue=?", new String[]{bid.toString(), queue});
		if (cursor.moveToNext())
			minLastTime = cursor.getLong(cursor.getColumnIndex("lasttime"));
		cursor.close();
		
		return minLastTime;
	}
	
	public long getQueueCount(Long bid, String queue) {
		Cursor cursor = sdb.rawQuery("select count(*) from word where bid=? and queue=? ", new String[]{bid.toString(), queue});
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		cursor.close();
		return count;
	}
	
	public long getZhangwoCount(Long bid) {
		// Counts the words of the book that are in either queue_ok or queue_well.
		Cursor cursor = sdb.rawQuery("select count(*) from word where bid=? and (queue='queue_ok' or queue='queue_well')", new String[]{bid.toString()});
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		cursor.close();
		return count;
	}
	
	public long getMaxLastTime(Long bid) {
		long maxLastTime = -1;
		// Same single-row rule as getFirstWordLastTime; the value is also written to the log.
		Cursor cursor = sdb.rawQuery("select MAX(lasttime) as lasttime from word where bid=?", new String[]{bid.toString()});
		if (cursor.moveToNext()) {
			maxLastTime = cursor.getLong(cursor.getColumnIndex("lasttime"));
			MyLogUtil.e("lasttime = " + maxLastTime);
		}
		cursor.close();
		
		return maxLastTime;
	}
	
	public long getHasStudy(Long bid) {
		// Counts the words whose total is not zero.
		Cursor cursor = sdb.rawQuery("select count(*) from word where bid=? and total!=0", new String[]{bid.toString()});
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		cursor.close();
		return count;
	}
	
	/**
	 * Buckets a book's words by total: index 1 counts totals 1 to 3, index 2 counts 4 to 8, and
	 * index 3 counts 9 and above. A word with total 5 is counted only under index 2, and words
	 * with total 0 fall in no bucket.
	 */
	public long getTotalRange(Long bid, int totalIndex) {
		Cursor cursor = null;
		switch (totalIndex) {
		case 1:
			cursor = sdb.rawQuery("select count(*) from word where bid=? and total between 1 and 3", new String[]{bid.toString()});
			break;
		case 2:
			cursor = sdb.rawQuery("select count(*) from word where bid=? and total between 4 and 8", new String[]{bid.toString()});
			break;
		case 3:
			cursor = sdb.rawQuery("select count(*) from word where bid=? and total >= 9", new String[]{bid.toString()});
			break;

		default:
			break;
		}
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		cursor.close();
		return count;
	}
	
	/**
	 * 获取总共背诵的次数
	 * @param bid
	 * @return
	 */
	public long getTotalSum(Long bid) {
		// Adds up total over every word of the book; words with totals 2, 0 and 7 give 9.
		Cursor cursor = sdb.rawQuery("select sum(total) from word where bid=?", new String[]{bid.toString()});
		cursor.moveToFirst();
		long totalSum = cursor.getLong(0);
		cursor.close();
		return totalSum;
	}
	
	public List<Word> getUploadWords(Long bid) {
		List<Word> list = new ArrayList<Word>();
		// Returns the words of one book flagged with uploaded=1, or an empty list when none are.
		Cursor cursor = sdb.rawQuery("select * from word where bid=? and uploaded=1", new String[]{bid.toString()});
		while(cursor.moveToNext()) {
			Word word = cursorToWord(cursor);
			list.add(word);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * 判断是否存在uploaded==1
	 * @return
	 */
	public boolean getUploadWords() {
		boolean flag = false;
		// Looks across all books and stops at the first flagged row, so a single match is enough
		// to return true.
		Cursor cursor = sdb.rawQuery("select * from word where uploaded=1 limit 0,1", new String[]{});
		if (cursor.moveToNext()) {
			flag = true;
		}
		cursor.close();
		return flag;
	}
	
	/**
	 * 上传之后，记录之前是uploaded==1的改为0
	 */
	public void updateUpload() {
		// Clears the flag in every book, not only in one bid.
		sdb.execSQL("update word set uploaded=0 where uploaded=1", new Object[]{});
	}
	
	
	/**
	 * 清除背诵记录
	 */
	public void clearRecord() {
		// Resets every word with a nonzero total, across all books, to total 0, lasttime 0, queue
		// queue_new, uploaded 0 and wells 0. Words whose total is already 0 keep their other
		// columns.
		sdb.execSQL("update word set total=0, lasttime=0, queue='queue_new', uploaded=0, wells=0 where total!=0", new Object[]{});
	}
}
