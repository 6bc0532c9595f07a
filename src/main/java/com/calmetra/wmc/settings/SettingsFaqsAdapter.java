/*
 * Backs an expandable list in which each question and answer pair is a group with exactly one
 * child: the group row shows the question and the child row shows the answer. Row views are reused
 * through the convertView passed in, with a small holder stored in the view's tag so the TextView
 * is looked up only once. Ids are the positions themselves and are reported as unstable, and
 * answers cannot be selected.
 */
package com.calmetra.wmc.settings;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;

import java.util.List;

/**
 * Custom adapter for the ExpandableListView of Settings FAQS
 */
public class SettingsFaqsAdapter extends BaseExpandableListAdapter
{
    private final Context context;

    // Contains the collection of FAQs questions and answers
    private List<Pair<String, String>> items;

    public SettingsFaqsAdapter(final Context context, List<Pair<String, String>> items)
    {
        this.items = items;
        this.context = context;
    }

    @Override
    public String getChild(int groupPosition, int childPosition)
    {
        // Child 0 is the answer; any other index logs an error and returns an empty string.
        // getChildrenCount returns 1, so the list only asks for index 0.
        String answer = "";

        switch (childPosition)
        {
            case 0:
                answer = items.get(groupPosition).second;
                break;

            default:
                Logger.error("SettingsFaqsExpandableListAdapter", "Wrong answer id for FAQ");
        }

        return answer;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        AnswerHolder holder;
        // A recycled view already carries its holder in its tag; a newly inflated view gets a
        // holder here.
        if(convertView != null)
        {
            holder = (AnswerHolder) convertView.getTag();
        }
        else
        {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.settings_faqs_answer, null);
            holder = new AnswerHolder();
            holder.answerText = (TextView) convertView.findViewById(R.id.tv_answer);
            convertView.setTag(holder);
        }

        holder.answerText.setText(getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return 1;
    }

    @Override
    public String getGroup(int groupPosition)
    {
        return items.get(groupPosition).first;
    }

    @Override
    public int getGroupCount()
    {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        QuestionHolder holder;
        if(convertView != null)
        {
            holder = (QuestionHolder) convertView.getTag();
        }
        else
        {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.settings_faqs_question, null);
            holder = new QuestionHolder();
            holder.questionText = (TextView) convertView.findViewById(R.id.tv_question);
            convertView.setTag(holder);
        }

        holder.questionText.setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }

    /**
     * Caches the question TextView of a group row, and AnswerHolder does the same for the answer
     * row.
     */
    public static class QuestionHolder
    {
        TextView questionText;
    }

    public static class AnswerHolder
    {
        TextView answerText;
    }

}
