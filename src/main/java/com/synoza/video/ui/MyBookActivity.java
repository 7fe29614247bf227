/*
 * Loads every word book from the local database, groups the books by type, shows each book with
 * its last study date and two counts, and opens StudyBookActivity for the book the user picks.
 * onCreate builds the type-to-books map once. If the map is empty, a dialog leaves the screen.
 * Otherwise the book id saved under "study_last_book" may trigger an offer to resume that book.
 * onResume rebuilds every row from the map each time, so dates and counts are read from the
 * database again after returning. Both row taps and the resume dialog set
 * CacheUtil.currentStudyBook before calling studyGo, which reads it back to save the book id.
 */
package com.synoza.video.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synoza.video.R;
import com.synoza.video.db.WordBookDao;
import com.synoza.video.db.WordDao;
import com.synoza.video.domain.Word;
import com.synoza.video.domain.WordBook;
import com.synoza.video.service.StudyManager;
import com.synoza.video.utils.CacheUtil;
import com.synoza.video.utils.DateUtil;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类名：MyBookActivity
 * 描述：我的书籍，背单词功能的入口
 */
public class MyBookActivity extends BaseFunctionActivity {

    private WordBookDao mWordBookDao;
    private WordDao mWordDao;
    private LinearLayout container;
    /**
     * Books keyed by WordBook.getType(). It is filled once in onCreate and read on every onResume
     * to rebuild the rows.
     */
    private Map<String, List<WordBook>> maps;
    /**
     * One listener serves all book rows: each row's tag holds its WordBook, so the tapped view
     * yields the book to study.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CacheUtil.currentStudyBook = (WordBook) v.getTag();
            studyGo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mybook);
        mContext = this;
        mWordBookDao = new WordBookDao();
        mWordDao = new WordDao();
        initTitleBar(true, getIntent().getStringExtra("home_func_name"), null);
        maps = new HashMap<>();
        List<WordBook> infos = mWordBookDao.getAllBook();
        for (WordBook info : infos) {
            // A new list is started the first time a type appears; put then stores the same list
            // again for a type already present.
            List<WordBook> temp = maps.get(info.getType());
            if(temp == null) {
                temp = new ArrayList<>();
            }
            temp.add(info);
            maps.put(info.getType(), temp);
        }
        if(maps.size() != 0) {
            //查看是否有上次学习记录，有的话则说问选择是否继续学习原单词书
            Long bid = ShareUtil.getLong("study_last_book", -1);
            final WordBook last = mWordBookDao.getWordBook(bid);
            if(last != null){
                new AlertDialog.Builder(MyBookActivity.this)
                        .setTitle(getResources().getString(R.string.dialog_tips))
                        .setMessage(getResources().getString(R.string.dialog_mybook_continue) + "《" + last.getTitle() + "》?")
                        .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                CacheUtil.currentStudyBook = last;
                                studyGo();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.dialog_quxiao), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } else {
            new AlertDialog.Builder(MyBookActivity.this)
                    .setTitle(R.string.dialog_tips)
                    .setMessage(getResources().getString(R.string.dialog_mybook_null))
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initUI();
    }

    /**
     * Runs from onResume, so it clears and re-adds all groups; HashMap iteration gives no fixed
     * order for the groups.
     */
    private void initUI() {
        container = (LinearLayout) findViewById(R.id.container);
        container.removeAllViews();
        for(String key : maps.keySet()) {
            createItemParent(key, maps.get(key));
        }
    }

    /**
     * Builds one group with the type as its heading and one row plus a divider per book, then adds
     * the group to container itself.
     */
    private LinearLayout createItemParent(String subjectStr, List<WordBook> infos) {
        LinearLayout view =  (LinearLayout) inflater.inflate(R.layout.mybook_parent, null);
        TextView subject = (TextView) view.findViewById(R.id.tv_subject);
        subject.setText(subjectStr);
        LinearLayout parent = (LinearLayout) view.findViewById(R.id.parent);
        for(WordBook info : infos) {
            parent.addView(createItemChild(info));
            parent.addView(UIUtil.createBoxDivide(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        container.addView(view);
        return view;
    }

    private View createItemChild(WordBook info) {
        View item =  inflater.inflate(R.layout.mybook_child, null);
        item.setOnClickListener(mOnClickListener);
        item.setTag(info);
        TextView title = (TextView) item.findViewById(R.id.title);
        title.setText(info.getTitle());
        TextView datetime = (TextView) item.findViewById(R.id.datetime);
        // A value of 0 is taken as never studied and shows the not-yet-studied text; any other
        // value is treated as milliseconds and formatted as a date.
        long max  = mWordDao.getMaxLastTime(info.getBid());
        if(max == 0) {
            datetime.setText(R.string.text_desc_schedule_weixue);
        } else {
            datetime.setText(DateUtil.format2(new Date(max)));
        }
        TextView count = (TextView) item.findViewById(R.id.count);
        String countText = getString(R.string.text_desc_mybook);
        // The format string gets the book's total count first and the getZhangwoCount result
        // second.
        countText = String.format(countText, info.getCount(), mWordDao.getZhangwoCount(info.getBid()));
        count.setText(countText);
        return item;
    }

    /**
     * Guards studyGo against re-entry; it is set and cleared within the same call.
     */
    boolean clickFlag = false;
    private void studyGo() {
        if(!clickFlag) {
            clickFlag = true;
            // When no next word is returned, only a toast is shown and the saved book id stays
            // unchanged.
            Word nextWord = StudyManager.getNextWord();
            if(nextWord != null) {
                //记录这本单词书的ID
                ShareUtil.setLong("study_last_book", CacheUtil.currentStudyBook.getBid());

                Intent intent = new Intent(MyBookActivity.this, StudyBookActivity.class);
                intent.putExtra("next_word", nextWord);
                startActivity(intent);
            } else {
                ToastUtil.showToast(getResources().getString(R.string.toast_noword));
            }
            clickFlag = false;
        }
    }

}
