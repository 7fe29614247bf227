/*
 * Shows study progress for every stored word book, with one section per book type. initUI groups
 * the books from WordBookDao by getType and builds a section per group. Each row reads a
 * last-study time and a count from WordDao to fill its text and progress bar. Tapping a row opens
 * ScheduleDetailActivity with that row's WordBook, and when there are no books a dialog says so
 * and leaves the screen once it is confirmed.
 */
package com.synoza.video.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synoza.video.R;
import com.synoza.video.db.WordBookDao;
import com.synoza.video.db.WordDao;
import com.synoza.video.domain.WordBook;
import com.synoza.video.utils.DateUtil;
import com.synoza.video.utils.UIUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScheduleActivity extends BaseFunctionActivity {

    private WordBookDao mWordBookDao;
    private WordDao mWordDao;

    /**
     * Maps a book type to its books; built by initUI and checked in onCreate to decide whether the
     * empty-state dialog is shown.
     */
    private Map<String, List<WordBook>> maps;
    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.schedule);
        mContext = this;
        mWordBookDao = new WordBookDao();
        mWordDao = new WordDao();

        initTitleBar(true, getIntent().getStringExtra("home_func_name"), null);
        initUI();
        // initUI must run first because it creates maps; an empty map means WordBookDao returned
        // no books.
        if(maps.size() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_tips)
                    .setMessage(getResources().getString(R.string.dialog_mybook_null))
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Leaves the screen once the dialog is acknowledged, since there is
                            // nothing to list.
                            onBackPressed();
                        }
                    }).show();
        }
    }

    private void initUI() {

        maps = new HashMap<String, List<WordBook>>();
        List<WordBook> infos = mWordBookDao.getAllBook();
        for (WordBook info : infos) {
            // Fetches or creates the list for this type; put runs every time so a newly created
            // list gets registered, e.g. books of types A, B, A give A with 2 books and B with 1.
            List<WordBook> temp = maps.get(info.getType());
            if (temp == null) {
                temp = new ArrayList<WordBook>();
            }
            temp.add(info);
            maps.put(info.getType(), temp);
        }

        container = (LinearLayout) findViewById(R.id.container);
        // HashMap order is unspecified, so sections can appear in any order, while rows inside a
        // section follow getAllBook's order.
        Iterator<String> iterator = maps.keySet().iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            createItemParent(key, maps.get(key));
        }
    }

    private LinearLayout createItemParent(String subjectStr, List<WordBook> infos) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.schedule_parent, null);
        TextView subject = (TextView) view.findViewById(R.id.tv_subject);
        subject.setText(subjectStr);
        LinearLayout parent = (LinearLayout) view.findViewById(R.id.parent);
        for (WordBook info : infos) {
            parent.addView(createItemChild(info));
            // A divider follows every row, the last one included.
            parent.addView(UIUtil.createBoxDivide(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        container.addView(view);
        return view;
    }

    private View createItemChild(WordBook info) {
        View item = inflater.inflate(R.layout.schedule_child, null);
        // Each row carries its WordBook as its tag so the shared listener knows which book was
        // tapped.
        item.setOnClickListener(mOnClickListener);
        item.setTag(info);

        TextView title = (TextView) item.findViewById(R.id.title);
        title.setText(info.getTitle());

        TextView datetime = (TextView) item.findViewById(R.id.datetime);
        // A positive value is used as a millisecond timestamp for Date; zero or less shows the
        // placeholder text instead.
        long maxTime = mWordDao.getMaxLastTime(info.getBid());
        if(maxTime > 0) {
            datetime.setText(DateUtil.format2(new Date(maxTime)));
        }else {
            datetime.setText(R.string.text_desc_schedule_weixue);
        }

        TextView desc = (TextView) item.findViewById(R.id.desc);
        String descText = getString(R.string.text_desc_schedule);
        long zhangwo = mWordDao.getZhangwoCount(info.getBid());
        // The resource string takes two format arguments, the book's count and then the
        // getZhangwoCount result, e.g. 200 and 50.
        descText = String.format(descText, info.getCount(), zhangwo);
        desc.setText(descText);

        ProgressBar process = (ProgressBar) item.findViewById(R.id.process);
        // The bar's maximum is the book's count, so 50 of 200 fills a quarter; the long count is
        // narrowed to int for setProgress.
        process.setMax(info.getCount());
        process.setProgress((int) zhangwo);

        return item;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ScheduleActivity.this, ScheduleDetailActivity.class);
            intent.putExtra("book_info", (WordBook) v.getTag());
            startActivity(intent);
        }
    };

}
