/*
 * Lets the user restore, upload or clear per-word study records for the locally stored word books,
 * each action behind a confirmation dialog. One shared click listener first checks that at least
 * one book exists, then starts one of three AsyncTasks. Each task shows a progress dialog in
 * onPreExecute, does its database and network work in doInBackground, and reports through
 * AsyncTaskMessage.what, where 1 means success and 0 failure. Restore pulls records per book from
 * the server into the word table, upload sends each book's words to the server, and clear resets
 * records locally in a single transaction.
 */
package com.synoza.video.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.synoza.video.R;
import com.synoza.video.db.DBOpenHelper;
import com.synoza.video.db.WordBookDao;
import com.synoza.video.db.WordDao;
import com.synoza.video.domain.AsyncTaskMessage;
import com.synoza.video.domain.Word;
import com.synoza.video.domain.WordBook;
import com.synoza.video.service.GlobalApplication;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.DateUtil;
import com.synoza.video.utils.DeviceUtil;
import com.synoza.video.utils.MyLogUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.UIUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordActivity extends BaseFunctionActivity{
	
	private Button btn_resume;// 恢复
	private Button btn_upload;// 上传
	private Button btn_clear;// 清除
	/**
	 * Each progress dialog is kept in a field because onPreExecute stores the dialog returned by
	 * UIUtil.showProgressDialog and onPostExecute dismisses that same instance; the previous
	 * instance is passed back in on the next run.
	 */
	private ProgressDialog resumeDialog;
	private ProgressDialog uploadDialog;
	private ProgressDialog clearDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		mContext = this;
		initTitleBar(true, getIntent().getStringExtra("home_func_name"), null);
		initUI();
	}
	
	private void initUI() {
		btn_upload = (Button) findViewById(R.id.btn_upload);
		btn_upload.setOnClickListener(mOnClickListener);
		btn_resume = (Button) findViewById(R.id.btn_resume);
		btn_resume.setOnClickListener(mOnClickListener);
		btn_clear = (Button) findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(mOnClickListener);
		
	}

	/**
	 * One listener serves all three buttons and branches on the view id, so a new button needs its
	 * own case here.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			WordBookDao mWordBookDao = new WordBookDao();
			List<WordBook> books = mWordBookDao.getAllBook();
			// The book check runs before the switch, so with no books none of the three
			// confirmation dialogs appears and no task starts.
			if(books.size() == 0){
				UIUtil.showAlertDialog(RecordActivity.this, getResources().getString(R.string.dialog_record_nobook));
			}else{
				switch (v.getId()) {
				case R.id.btn_resume:// 恢复
					new AlertDialog.Builder(RecordActivity.this)
							.setTitle(R.string.dialog_tips)
							.setMessage(getResources().getString(R.string.dialog_record_huifu))
							.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The task starts only from the positive button; cancelling
									// just dismisses the dialog.
									new ResumeRecordTask().execute();
								}
							})
							.setNegativeButton(R.string.dialog_quxiao, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
					break;
				case R.id.btn_upload:// 上传
					new AlertDialog.Builder(RecordActivity.this)
							.setTitle(R.string.dialog_tips)
							.setMessage(getResources().getString(R.string.dialog_record_shangchuan))
							.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new UploadRecordTask().execute();
								}
							})
							.setNegativeButton(R.string.dialog_quxiao, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
					break;
				case R.id.btn_clear:// 清除
					new AlertDialog.Builder(RecordActivity.this)
							.setTitle(R.string.dialog_tips)
							.setMessage(getResources().getString(R.string.dialog_record_qingchu))
							.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new ClearRecordTask().execute();
								}
							})
							.setNegativeButton(R.string.dialog_quxiao, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
					break;
				}
			}
		}
	};
	

	private class ResumeRecordTask extends AsyncTask<Void, Void, AsyncTaskMessage> {

		@Override
		protected void onPreExecute() {
			resumeDialog = UIUtil.showProgressDialog(RecordActivity.this,
					resumeDialog, getResources().getString(R.string.progress_resume));
		}


		@Override
		protected AsyncTaskMessage doInBackground(Void... params) {
			AsyncTaskMessage message = new AsyncTaskMessage();
			DBOpenHelper mDBOpenHelper = GlobalApplication.mDBOpenHelper;
			// Both DAOs are built on this one writable handle, so their reads and updates fall
			// inside the transactions begun below.
			SQLiteDatabase sdb = mDBOpenHelper.getWritableDatabase();
			WordBookDao mWordBookDao = new WordBookDao(sdb);
			WordDao mWordDao = new WordDao(sdb);
			List<WordBook> allBook = mWordBookDao.getAllBook();
			try {
				for(WordBook book : allBook) {
					// A transaction is opened per book, so a failure rolls back only that book's
					// word updates, while books already processed stay committed.
					sdb.beginTransaction();
					Map<String, String> requestParams = new HashMap<String, String>();
					requestParams.put("machinecode", DeviceUtil.getImei());
					// The server is asked for one book at a time, identified by the device IMEI
					// and the book's bid.
					requestParams.put("bid", book.getBid().toString());

					byte[] resultByte = NetUtil.post(ConstantNetUtil.URL_RESUME_RECORD, requestParams);
					if(resultByte != null) {
						// The reply must be a JSON object with string fields result and msg; a
						// missing field throws, and the catch then reports failure.
						JSONObject resultObj = new JSONObject(new String(resultByte));
						String result = resultObj.getString("result");
						String msg = resultObj.getString("msg");
						if(result.equals("success")) {
							MyLogUtil.e("success msg =" + msg);
							// On success msg is itself a JSON array text, for example
							// [{"kid":5,"total":3,"lasttime":"...","queue":"...","wells":2}], one
							// object per word.
							JSONArray jsonArray = new JSONArray(msg);
							for(int i = 0 ; i < jsonArray.length() ; i++) {
								MyLogUtil.e("for ");
								JSONObject obj = jsonArray.optJSONObject(i);
								MyLogUtil.d(obj.toString());
								// Words are matched by kid; a kid with no local word is skipped,
								// not inserted.
								Word word = mWordDao.getWordById(obj.getLong("kid"));
								if(word != null) {
									word.setTotal(obj.getInt("total"));
									// The server sends lasttime as text; DateUtil.parse turns it
									// into a Date, and getTime stores it as epoch milliseconds.
									word.setLasttime(DateUtil.parse(obj.getString("lasttime")).getTime());
									word.setQueue(obj.getString("queue"));
									word.setWells(obj.getInt("wells"));
									mWordDao.update(word);
								}
							}
							message.what = 1;
							sdb.setTransactionSuccessful();
							sdb.endTransaction();
						} else {
							// "-4" is accepted and the book is skipped
							if("-4".equals(msg)) {
								message.what = 1;
								sdb.setTransactionSuccessful();
								sdb.endTransaction();
							} else {
								// Breaking here leaves this book's transaction open without
								// setTransactionSuccessful, so the finally block ends it as a
								// rollback and later books are not requested.
								message.what = 0;
								break;
							}
						}
					} else {
						message.what = 0;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = 0;
			} finally {
				// roll back a transaction left open by a failed book
				if (sdb.inTransaction()) {
					sdb.endTransaction();
				}
			}
			return message;
		}

		@Override
		protected void onPostExecute(AsyncTaskMessage result) {
			// Runs on the UI thread, so dismissing the dialog and showing the result alert happen
			// here rather than in doInBackground.
			resumeDialog.dismiss();
			if (result.what == 1) {
				UIUtil.showAlertDialog(
						RecordActivity.this,
						getResources().getString(R.string.dialog_record_huifu_success));
			} else {
				UIUtil.showAlertDialog(
						RecordActivity.this,
						getResources().getString(R.string.error_net)+","+getResources().getString(R.string.error_record_hfsh));
			}
		}

	}

	private class UploadRecordTask extends AsyncTask<Void, Void, AsyncTaskMessage> {

		@Override
		protected void onPreExecute() {
			uploadDialog = UIUtil.showProgressDialog(RecordActivity.this,
					uploadDialog, getResources().getString(R.string.progress_upload));
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... params) {
			AsyncTaskMessage message = new AsyncTaskMessage();
			// These DAOs use their default constructors and no transaction is opened, so uploads
			// do not touch a shared database handle.
			WordBookDao mWordBookDao = new WordBookDao();
			WordDao mWordDao = new WordDao();
			List<WordBook> allBook = mWordBookDao.getAllBook();
			try {
				// Books are walked only when this boolean overload returns true; otherwise nothing
				// is sent and the task counts as success.
				if(mWordDao.getUploadWords()) {
					for(WordBook book : allBook) {
						JSONArray jsonArray = new JSONArray();
						List<Word> words = mWordDao.getUploadWords(book.getBid());
						// A book with no words to upload sends no request and leaves message.what
						// as it was.
						if(words.size() != 0) {
							for(Word word : words) {
								JSONObject obj = new JSONObject();
								obj.put("kid", word.getKid());
								obj.put("total", word.getTotal());
								// lasttime goes out as text formatted by DateUtil.format from the
								// stored milliseconds, the reverse of the parse done in
								// ResumeRecordTask.
								obj.put("lasttime", DateUtil.format(new Date(word.getLasttime())));
								obj.put("queue", word.getQueue());
								obj.put("wells", word.getWells());
								jsonArray.put(obj);
							}
							Map<String, String> requestParams = new HashMap<String, String>();
							requestParams.put("machinecode", DeviceUtil.getImei());
							requestParams.put("bid", book.getBid().toString());
							// All of a book's words travel in one request as a JSON array string
							// in the data parameter.
							requestParams.put("data", jsonArray.toString());

							byte[] resultByte = NetUtil.post(ConstantNetUtil.URL_UPLOAD_RECORD, requestParams);
							MyLogUtil.e("success resultByte =" + resultByte);
							if(resultByte != null) {
								JSONObject resultObj = new JSONObject(new String(resultByte));
								String result = resultObj.getString("result");
								String msg = resultObj.getString("msg");
								MyLogUtil.e("success msg =" + msg);
								// Any non-success reply stops the loop, so later books are not
								// sent.
								if(result.equals("success")) {
									message.what = 1;
								} else {
									message.what = 0;
									break;
								}
							} else {
								message.what = 0;
								break;
							}
						}
					}
				} else {
					message.what = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = 0;
			}
			// updateUpload runs once for all books, and only after full success; a failure on any
			// book skips it entirely, even for books already sent.
			if(message.what == 1) {
				mWordDao.updateUpload();
			}
			return message;
		}

		@Override
		protected void onPostExecute(AsyncTaskMessage result) {
			uploadDialog.dismiss();
			if (result.what == 1) {
				UIUtil.showAlertDialog(
						RecordActivity.this,
						getResources().getString(R.string.dialog_record_shangchuan_success));
			} else {
				UIUtil.showAlertDialog(
						RecordActivity.this,
						getResources().getString(R.string.error_net)+","+getResources().getString(R.string.error_record_scsh));
			}
		}

	}

	private class ClearRecordTask extends AsyncTask<Void, Void, AsyncTaskMessage> {

		@Override
		protected void onPreExecute() {
			clearDialog = UIUtil.showProgressDialog(RecordActivity.this,
					clearDialog, getResources().getString(R.string.progress_clear));
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... params) {
			AsyncTaskMessage message = new AsyncTaskMessage();
			DBOpenHelper mDBOpenHelper = GlobalApplication.mDBOpenHelper;
			SQLiteDatabase sdb = mDBOpenHelper.getWritableDatabase();
			WordDao mWordDao = new WordDao(sdb);
			// The transaction is begun before the try so that the finally block always has a
			// transaction to end.
			sdb.beginTransaction();
			try {
				mWordDao.clearRecord();
				sdb.setTransactionSuccessful();
				message.what = 1;
			} catch (Exception e) {
				e.printStackTrace();
				message.what = 0;
			} finally {
				// endTransaction commits only if setTransactionSuccessful was reached; if
				// clearRecord throws, the clear is rolled back.
				sdb.endTransaction();
			}
			return message;
		}

		@Override
		protected void onPostExecute(AsyncTaskMessage result) {
			// Failure here shows a clear-specific message rather than the network error text used
			// by the other two tasks, since this task makes no network call.
			clearDialog.dismiss();
			if (result.what == 1) {
				UIUtil.showAlertDialog(
						RecordActivity.this,
						getResources().getString(R.string.dialog_record_qingchu_success));
			} else {
				UIUtil.showAlertDialog(
						RecordActivity.this,
						getResources().getString(R.string.dialog_record_qingchu_fail));
			}
			
		}

	}
}
