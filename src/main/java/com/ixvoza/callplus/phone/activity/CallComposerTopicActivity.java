/*
 * Lets the user type or pick a call subject and returns it as the "subject_extra" result. Typing
 * updates a remaining-character counter and enables the add button. The add button and the
 * keyboard's Done action both return through returnSubject. Tapping one of three preset topics
 * fills the field, records "preset" as the subject source in default shared preferences, and
 * returns at once. A subject passed in through the same extra pre-fills the field. Finishing with
 * an empty subject sets no result.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.callplus.R;

public class CallComposerTopicActivity extends BaseFragmentActivity {

	private TextView sbjCharCount;
	private EditText subjectEditText;
	private View mSubjectBottomLine;
	private View mAddSubjectBtn;
	private String mCurrentSubject;
	/**
	 * Read from an integer resource in onCreate; the counter shows this value minus the current
	 * text length.
	 */
	private int MAX_SBJ_CHARS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_composer_topic_activity);

		//
		// Setup action bar
		//
		getCallplusActionBar().setUpNavigation(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		getCallplusActionBar().setTitle(R.string.c_add_call_topic);

		//
		// Fetch refences, initialize values, register callbacks
		//
		MAX_SBJ_CHARS = getResources().getInteger(R.integer.c_max_subject_call_composer_chars);
		sbjCharCount = (TextView) findViewById(R.id.composer_topic_charcount);
		subjectEditText = (EditText) findViewById(R.id.composer_topic_edittext);
		mAddSubjectBtn = findViewById(R.id.composer_topic_add_subject);
		mSubjectBottomLine = findViewById(R.id.c_subject_bottom_line_container);

		// The field is still empty here, so the button starts disabled until text is typed, picked
		// or pre-filled.
		mAddSubjectBtn.setEnabled(subjectEditText.getText().length() > 0);
		// The counter starts at the full limit.
		sbjCharCount.setText("" + MAX_SBJ_CHARS);
		subjectEditText.requestFocus();

		//
		// Text change listener
		//
		subjectEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change, before afterTextChanged updates the button and
				// mCurrentSubject.
				refreshCounter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mAddSubjectBtn.setEnabled(s.length() > 0);
				// returnSubject reads this field rather than the EditText, so it must always track
				// the latest text.
				mCurrentSubject = s.toString();
			}
		});

		//
		// Keyboard callback acting as add button
		//
		subjectEditText.setImeActionLabel(getString(R.string.c_done), EditorInfo.IME_ACTION_DONE);
		subjectEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only IME_ACTION_DONE is consumed; onAddSubject then returns nothing while the
				// field is empty.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onAddSubject(null);
					handled = true;
				}
				return handled;
			}
		});

		//
		// Suggestions list view
		//
		final ArrayAdapter<String> topicsAdapter = new ArrayAdapter<String>(this, R.layout.c_composer_topic_list_item, 
			new String[] { 
				getResources().getString(R.string.c_topic_default_0), 
				getResources().getString(R.string.c_topic_default_1), 
				getResources().getString(R.string.c_topic_default_2)});
		ListView topicsListView = (ListView) findViewById(R.id.composer_topic_listview);
		topicsListView.setAdapter(topicsAdapter);
		topicsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// setText fires the watcher synchronously, so mCurrentSubject already holds the
				// preset when returnSubject reads it.
				subjectEditText.setText(topicsAdapter.getItem(position));

				//
				// Record that the subject was taken from a preset
				//
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// commit writes synchronously, so the value is stored before the activity
				// finishes.
				prefs.edit().putString("SMAPI_CALL_SUBJECT_SOURCE", "preset").commit();

				returnSubject();
			}
		});
		
		//
		// Read previous value
		//
		mCurrentSubject = getIntent().getStringExtra("subject_extra");
		// Pre-filling goes through the watcher, which enables the button and updates the counter;
		// with no extra, mCurrentSubject stays null.
		if(!TextUtils.isEmpty(mCurrentSubject)) {
			subjectEditText.setText(mCurrentSubject);
		}

	}

	private void refreshCounter(CharSequence s) {
		// For example, a limit of 60 with 12 characters typed shows 48.
		sbjCharCount.setText("" + (MAX_SBJ_CHARS - s.length()));
		// Any text switches the line and counter to the red style; an empty field restores the
		// neutral style.
		if (s.length() > 0) {
			mSubjectBottomLine.setBackgroundResource(R.drawable.c_leave_a_message_bottom_line_e6);
			sbjCharCount.setTextColor(getResources().getColor(R.color.c_red_e60000));
		} else {
			mSubjectBottomLine.setBackgroundResource(R.drawable.c_leave_a_message_bottom_line_666);
			sbjCharCount.setTextColor(getResources().getColor(R.color.c_secondary_dark_text_color));
		}
	}

	public void onAddSubject(View view) {
		// The button's enabled state gates both this click path and the Done key, which calls this
		// with a null view.
		if (mAddSubjectBtn.isEnabled()) {
			returnSubject();
		}
	}

	private void returnSubject() {
		// An empty subject finishes without setting a result.
		if (!TextUtils.isEmpty(mCurrentSubject)) {
			final Intent data = new Intent();
			data.putExtra("subject_extra", mCurrentSubject);
			setResult(RESULT_OK, data);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The soft keyboard is hidden before finishing.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		// The home/up item finishes, just like the action bar's navigation listener.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;

	}
}
