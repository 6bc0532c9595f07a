/*
 * A test screen for call-log rows. It shows the typed number in E.164 form for region GB and, when
 * create is pressed, inserts an incoming call for that number. It then sets the new row's cached
 * name to the raw number and shows what it reads back from the row. The watcher keeps the
 * normalized label in step with the input while the screen is resumed. The create handler treats a
 * non-empty label as proof that the number formatted.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;

public class UKCallLogTestActivity extends BaseFragmentActivity {

	private EditText mEditText;
	private TextView mNormNumText;
	private TextWatcher mTextWatcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_testuk);

		mEditText = (EditText) findViewById(R.id.number);
		mNormNumText = (TextView) findViewById(R.id.normnum);

		// The watcher clears the label when the text has fewer than 6 characters. For example,
		// "07700" (5 characters) clears it, while "077009" and longer text are formatted with
		// region "GB" and the final flag set to true.
		mTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				if (s != null && s.length() >= 6) {
					mNormNumText.setText(PhoneNumberUtilsWrapper.formatNumberToE164(UKCallLogTestActivity.this, s.toString(), "GB", true));
				}
				else {
					mNormNumText.setText(null);
				}
			}
		};

		// The watcher is called once by hand so the label matches any text already in the field,
		// because the watcher is only attached later, in onResume.
		mTextWatcher.afterTextChanged(mEditText.getEditableText());
	}

	public void onCreateClick(final View v) {
		final Editable editable = mEditText.getEditableText();
		final String num = editable == null ? null : editable.toString();
		final String normNum = mNormNumText.getText() == null ? null : mNormNumText.getText().toString();

		String cachedName = null;
		String cachedCountryIso = null;

		// The raw number must be at least 6 characters and its normalized form must not be empty.
		// Text that is long enough but fails to format is still rejected.
		if (TextUtils.isEmpty(num) || num.length() < 6 || TextUtils.isEmpty(normNum)) {
			Toast.makeText(this, "Please, try with a suitable number", Toast.LENGTH_SHORT).show();
		}
		else {
			final ContentValues cv = new ContentValues();
			cv.put(Calls.NUMBER, num);
			cv.put(Calls.DATE, System.currentTimeMillis());
			cv.put(Calls.DURATION, 10);
			cv.put(Calls.TYPE, Calls.INCOMING_TYPE);
			// The country ISO column is written by its literal column name, "countryiso".
			cv.put("countryiso", "GB");

			// The insert returns the URI of the new row, or null if the provider refused it.
			final Uri retVal = getContentResolver().insert(Calls.CONTENT_URI, cv);

			if (retVal == null) {
				Toast.makeText(this, "Cannot insert into call log!", Toast.LENGTH_SHORT).show();
			}
			else {

				// The row URI returned by the insert is queried, so moveToFirst takes the newly
				// inserted row.
				final Cursor c = getContentResolver().query(retVal, null, null, null, null);
				if (c != null && c.moveToFirst()) {
					final ContentValues values = new ContentValues();
					values.put(Calls.CACHED_NAME, num);
					values.put("countryiso", "GB");
					// The update goes through the table URI, filtered by the _id read from the
					// queried row, not through the returned row URI.
					final int updatedRows = getContentResolver().update(Calls.CONTENT_URI, values, "_id=?",
							new String[] { c.getString(c.getColumnIndex(Calls._ID)) });
					if (updatedRows < 1) {
						Toast.makeText(this, "Cannot update cached name", Toast.LENGTH_SHORT).show();
					}

					// These values come from the cursor opened before the update ran.
					cachedName = c.getString(c.getColumnIndex(Calls.CACHED_NAME));
					cachedCountryIso = c.getString(c.getColumnIndex("countryiso"));
				}

				Toast.makeText(this, "Insert succesful, cached name = '" + cachedName + "' " + cachedCountryIso, Toast.LENGTH_SHORT)
						.show();
				DBUtils.closeCursor(c);
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The watcher is attached only while the screen is resumed and removed again in onPause,
		// so it is never registered twice.
		mEditText.addTextChangedListener(mTextWatcher);

	}

	@Override
	protected void onPause() {
		super.onPause();

		mEditText.removeTextChangedListener(mTextWatcher);
	}

}
