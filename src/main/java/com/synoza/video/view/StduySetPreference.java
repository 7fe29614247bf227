/*
 * A settings-list item that restyles its title, its summary text and the row background each time
 * the row is bound.
 */
package com.synoza.video.view;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.synoza.video.R;

/**
 * 设置页的列表项，自定义标题、摘要的样式和背景
 *
 */
public class StduySetPreference extends ListPreference{

	private Context mContext;
	public StduySetPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the XML constructor swaps in the custom row layout; the code-built one keeps the
		// default layout.
		this.setLayoutResource(R.layout.studyset_preference);
		this.mContext = context;
	}
	
	public StduySetPreference(Context context){
		super(context);
		this.mContext = context;
	}
	
	@Override
	protected void onBindView(View view) {
		// Styling runs after super binds the text; setTextColor comes after setTextAppearance, so
		// the colour wins over the appearance's colour.
		super.onBindView(view);

		TextView title = (TextView)view.findViewById(android.R.id.title);
		title.setTextAppearance(this.mContext, android.R.style.TextAppearance_Medium);
		title.setTextColor(this.mContext.getResources().getColor(R.color.black));

		TextView summary = (TextView)view.findViewById(android.R.id.summary);
		summary.setTextAppearance(this.mContext, android.R.style.TextAppearance_Small);
		summary.setTextColor(this.mContext.getResources().getColor(R.color.text_gray));
		view.setBackgroundResource(R.drawable.bg_list_item);
	}
}
