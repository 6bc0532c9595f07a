package com.calmetra.wmc.chats.balloon;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;

import java.util.Date;

/** 
 * Module that represents the messages separator
 * 
 */
public class SeparatorItem extends MessageItem2 {

	/** The text to show */
	private String label;
	/** The date of the separator */
	private Date date;
	/** The SeparatorType */
	private int separatorType;

	/**
	 * Constructor
	 * 
	 * @param context The context
	 * @param label The label
	 * @param date The date
	 * @param onCall If it is on call
	 * @param separatorType The separator type
	 */
	public SeparatorItem(BaseChatFragment context, String label, Date date, boolean onCall, int separatorType) {
		this.adapter = context;
		this.label = label;
		this.date = date;
		this.oncall = onCall;
		this.separatorType = separatorType;
	}

	/**
	 * @param label the label to set
	 */
	public void setTimestamp(String label) {
		// Despite the name, this replaces only the label text. The date returned by
		// getDateTimestamp is unchanged.
		this.label = label;
	}

	/**
	 * @return the date of the separator
	 */
	public Date getDateTimestamp() {
		return this.date;
	}

	private class SeparatorViewHolder {
		View topSpace;
		FontTextView label;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
		SeparatorViewHolder holder;
		// A recycled view is reused only when its tag is a SeparatorViewHolder. A view without a
		// tag, or with another holder, is inflated fresh.
		if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof SeparatorViewHolder)) {

			convertView = inflater.inflate(R.layout.chat_separator, parent, false);

			holder = new SeparatorViewHolder();
			holder.topSpace = convertView.findViewById(R.id.v_top_space);
			holder.label = (FontTextView) convertView.findViewById(R.id.tv_chat_separator);

			convertView.setTag(holder);
		} else {
			holder = (SeparatorViewHolder) convertView.getTag();
		}

		holder.label.setText(label);
		// Visibility is set on every bind so a reused view never keeps an earlier state.
		convertView.setVisibility(View.VISIBLE);

		// Only the first row may show the top space, and only when the adapter's
		// firstItemTopMargin is set. Other rows hide it, which clears any state left by reuse.
		if (position == 0) {
			holder.topSpace.setVisibility(adapter.firstItemTopMargin ? View.VISIBLE : View.GONE);
		} else {
			holder.topSpace.setVisibility(View.GONE);
		}

		setOncallMessageStatus(convertView);

		return convertView;
	}

	/**
	 * @param separatorType the separatorType to set
	 */
	public void setSeparatorType(int separatorType) {
		this.separatorType = separatorType;
	}

	/**
	 * @return the separatorType
	 */
	public int getSeparatorType() {
		return separatorType;
	}

	@Override
	public int getViewType() {
		return 12;
	}
}
