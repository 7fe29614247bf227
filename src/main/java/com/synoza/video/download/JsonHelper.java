/*
 * Imports line-by-line JSON files into the SQLite database as words or videos. Each method opens
 * the writable database through the application's shared helper and starts a transaction. It then
 * turns each line into a domain object, saving it when its id is new and updating it otherwise.
 * The transaction commits only if every line is stored without an exception; otherwise it rolls
 * back. The input file is deleted either way, and the method returns 1 on success or 0 on failure.
 */
package com.synoza.video.download;

import android.database.sqlite.SQLiteDatabase;

import com.synoza.video.db.DBOpenHelper;
import com.synoza.video.db.VideoDao;
import com.synoza.video.db.WordDao;
import com.synoza.video.domain.Video;
import com.synoza.video.domain.Word;
import com.synoza.video.service.GlobalApplication;
import com.synoza.video.utils.MyLogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class JsonHelper
{
  /**
   * Each line must be a JSON object with numeric kid and bid and string fields f1 to f12; the
   * trailing constructor arguments give every imported word the same starting values, including
   * the queue_new state.
   */
  public static int bookResolve(File file)
  {
    DBOpenHelper dbOpenHelper = GlobalApplication.mDBOpenHelper;
    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
    WordDao wordDao = new WordDao(db);
    FileInputStream fis = null;
    InputStreamReader isr = null;
    BufferedReader br = null;
    
    // Running all the saves in one transaction makes the import all-or-nothing: endTransaction in
    // the finally block commits only if setTransactionSuccessful was reached.
    db.beginTransaction();

	int result = 0;
    try
    {
      fis = new FileInputStream(file);
      isr = new InputStreamReader(fis);
      br = new BufferedReader(isr);


		String line;
		while ((line = br.readLine()) != null) {
			MyLogUtil.i("line = " + line);
			// A malformed line or a missing key throws JSONException, which ends the loop and
			// rolls back the rows already written.
			JSONObject jsonObj = new JSONObject(line);
			Long id = jsonObj.getLong("kid");
			Word word = new Word(id,jsonObj.getLong("bid"),
					jsonObj.getString("f1"),
					jsonObj.getString("f2"),
					jsonObj.getString("f3"),
					jsonObj.getString("f4"),
					jsonObj.getString("f5"),
					jsonObj.getString("f6"),
					jsonObj.getString("f7"),
					jsonObj.getString("f8"),
					jsonObj.getString("f9"),
					jsonObj.getString("f10"),
					jsonObj.getString("f11"),
					jsonObj.getString("f12"),
					0, 0L, "queue_new", 0, 0);
			// The lookup is by kid, so a duplicate id later in the file updates the row saved from
			// an earlier line.
			if (wordDao.getWordById(id) == null) {
				wordDao.save(word);
			} else {
				wordDao.updateForVersion(word);
			}
		}

      db.setTransactionSuccessful();
	  result = 1;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (br != null) {
          br.close();
        }
        if (isr != null) {
        	isr.close();
        }
        if (fis != null) {
        	fis.close();
        }
        // The file is removed whether or not the import succeeded.
        if (file.exists()) {
        	file.delete();
        }
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
      db.endTransaction();
    }

	return result;
  }

  /**
   * Same flow as bookResolve, except that each line yields a Video built from kid, bid, f2 and f4,
   * with its last two fields starting at zero.
   */
  public static int videoResolve(File file)
  {
    DBOpenHelper dbOpenHelper = GlobalApplication.mDBOpenHelper;
    SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
    VideoDao videoDao = new VideoDao(db);
    FileInputStream fis = null;
    InputStreamReader isr = null;
    BufferedReader br = null;

    db.beginTransaction();

	int result = 0;
    try
    {
      fis = new FileInputStream(file);
      isr = new InputStreamReader(fis);
      br = new BufferedReader(isr);


		String line;
		while ((line = br.readLine()) != null) {
			MyLogUtil.i("line = " + line);
			JSONObject jsonObj = new JSONObject(line);
			Long id = jsonObj.getLong("kid");
			Video video = new Video(id, jsonObj.getLong("bid"),
					jsonObj.getString("f2"),
					jsonObj.getString("f4"), 0, 0L);
			if (videoDao.getVideoById(id) == null) {
				videoDao.save(video);
			} else {
				videoDao.updateForVersion(video);
			}
		}

      db.setTransactionSuccessful();
	  result = 1;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (br != null) {
          br.close();
        }
        if (isr != null) {
        	isr.close();
        }
        if (fis != null) {
        	fis.close();
        }
        if (file.exists()) {
        	file.delete();
        }
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
      db.endTransaction();
    }

	return result;
  }

}
