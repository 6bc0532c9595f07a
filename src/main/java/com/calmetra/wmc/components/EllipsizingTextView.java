/*
 * A text view that truncates multi-line text itself when that text carries spans other than
 * foreground colours; plain strings and colour-only text are passed straight to the platform view.
 * Truncation needs the laid-out width, so setText runs a state machine kept in mEllipsizeMode. A
 * new text is first shown as-is (IDLE to PROCESSING), and the next onDraw sets it again, which now
 * computes and shows the truncated copy (PROCESSED). onSizeChanged restarts this cycle when the
 * width changes, and setEllipsize, setMaxLines and setEllipsizeable reset or override the mode.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class EllipsizingTextView extends FontTextView {
	private static final char ELLIPSIS_CHAR = '\u2026';

	@Retention(RetentionPolicy.SOURCE)
	public @interface ELLIPSIZE_MODE {
		int NONE = -1;
		int IDLE = 0;
		int PROCESSING = 1;
		int PROCESSED = 2;
	}

	/**
	 * Defaults to 0, which is IDLE, so custom truncation is on unless init or setEllipsizeable
	 * sets NONE.
	 */
	private int mEllipsizeMode;
	/**
	 * The full text last given to setText; mVisibleText holds what is actually shown, which may be
	 * a truncated copy.
	 */
	private CharSequence mOriginalText;
	private CharSequence mVisibleText = "";

	public EllipsizingTextView(Context context) {
		super(context);
		init();
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// With no truncation mode or no line limit there is nothing to cut, so the custom path
		// only stores and forwards the text.
		if (getEllipsize() == null || getMaxLines() == Integer.MAX_VALUE) {
			mEllipsizeMode = ELLIPSIZE_MODE.NONE;
		}
	}

	private CharSequence getEllipsizedText(CharSequence originalText) {
		if (!shouldUseNativeLogic(originalText)) {
			originalText = processEllipsize(originalText);
		}
		return originalText;
	}

	private CharSequence processEllipsize(CharSequence originalText) {
		int maxLines = getMaxLines();
		int availableWidth = getViewWidth();

		if (availableWidth > 0) {
			int availableSpace = availableWidth * maxLines;
			TextUtils.TruncateAt ellipsize = getEllipsize();
			if (maxLines > 1) {
				// Lays the text out at the usable width to find where line maxLines - 1 starts and
				// ends; the lines before it are kept untouched.
				Layout layout = getMyLayout(originalText);
				int lineCount = layout.getLineCount();
				if (lineCount >= maxLines) {
					int start = layout.getLineStart(maxLines - 1);
					int end = layout.getLineEnd(maxLines - 1);
					CharSequence lastLineText = originalText.subSequence(start, end);
					if (lastLineText.length() > 0 && lastLineText.charAt(lastLineText.length() - 1) == '\n') {
						SpannableStringBuilder ssb = new SpannableStringBuilder(lastLineText);
						ssb.delete(ssb.length() - 1, ssb.length());
						ssb.append(ELLIPSIS_CHAR);
						lastLineText = ssb;
					} else if (layout.getLineCount() > maxLines) {
						SpannableStringBuilder ssb = new SpannableStringBuilder(lastLineText);
						ssb.append(ELLIPSIS_CHAR);
						lastLineText = ssb;
					}
					CharSequence newLine = TextUtils.ellipsize(lastLineText, getPaint(), availableWidth, ellipsize, false, null);
					CharSequence prevLines = originalText.subSequence(0, start);
					originalText = new SpannableStringBuilder(prevLines).append(newLine);
				}

			} else {
				originalText = TextUtils.ellipsize(originalText, getPaint(), availableSpace, ellipsize, false, null);
			}
		}
		return originalText;
	}

	private int getViewWidth() {
		int viewWidth = 0;
		// Before the first layout getWidth is 0, so this returns 0 and processEllipsize leaves the
		// text unchanged.
		if (getWidth() != 0) {
			int drawableSize = getDrawableSize();
			viewWidth = getWidth() - getPaddingLeft() - getPaddingRight() - drawableSize;
		}
		return viewWidth;
	}

	// Left (index 0) and right (index 2) compound drawables
	private int getDrawableSize() {
		return getDrawableSize(0) + getDrawableSize(2);
	}

	private int getDrawableSize(int index) {
		int drawableSize = 0;
		if (getCompoundDrawables().length > 0 && getCompoundDrawables()[index] != null) {
			Rect bounds = getCompoundDrawables()[index].getBounds();
			// Each side drawable takes its bounds width plus the compound drawable padding away
			// from the text area.
			drawableSize = getCompoundDrawablePadding() + bounds.right - bounds.left;
		}
		return drawableSize;
	}

	private Layout getMyLayout(CharSequence text) {
		return new StaticLayout(text, getPaint(), getViewWidth(), Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
	}

	private boolean shouldUseNativeLogic(CharSequence text) {
		boolean shouldUseNativeLogic = false;
		if (text instanceof Spanned) {
			// True for plain strings and for spanned text whose spans are all ForegroundColorSpan,
			// including text with no spans; any other CharSequence type gives false.
			shouldUseNativeLogic = isSpansEllipzable(((Spanned) text).getSpans(0, text.length(), Object.class));
		} else if (text instanceof String) {
			shouldUseNativeLogic = true;
		}
		return shouldUseNativeLogic;
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		if (null == text) {
			text = "";
		}
		if (shouldUseNativeLogic(text)) {
			mOriginalText = text;
			mVisibleText = mOriginalText;
			super.setText(text, type);
		} else {
			if (mEllipsizeMode == ELLIPSIZE_MODE.NONE) {
				mOriginalText = text;
				super.setText(text, type);
			} else {
				// A changed text restarts the cycle. Setting the same text again keeps the current
				// mode, and in PROCESSED no case matches, so the call does nothing.
				if (!isTextEqual(text, mOriginalText)) {
					mOriginalText = text;
					mEllipsizeMode = ELLIPSIZE_MODE.IDLE;
				}
				switch (mEllipsizeMode) {
					case ELLIPSIZE_MODE.IDLE:
						// The first pass shows the full text so the view can be laid out and get a
						// width; the second pass, reached from onDraw, truncates against that
						// width.
						mEllipsizeMode = ELLIPSIZE_MODE.PROCESSING;
						super.setText(text, type);
						break;
					case ELLIPSIZE_MODE.PROCESSING:
						mEllipsizeMode = ELLIPSIZE_MODE.PROCESSED;
						mVisibleText = getEllipsizedText(mOriginalText);
						super.setText(mVisibleText, type);
						break;
				}
			}
		}
	}

	private boolean isSpansEllipzable(Object[] allSpans) {
		boolean allEllipsizable = true;
		for (Object span : allSpans) {
			if (!(span instanceof ForegroundColorSpan)) {
				allEllipsizable = false;
				break;
			}
		}
		return allEllipsizable;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Only a width change on already truncated text matters. The cycle restarts when a fresh
		// truncation differs from the shown text and the shown text's desired width differs from
		// the new width. The setText is posted so that it runs after the current layout pass.
		if (mEllipsizeMode == ELLIPSIZE_MODE.PROCESSED && oldw != w) {
			CharSequence ellipsizedText = getEllipsizedText(mOriginalText);
			boolean isEllipsize = !isTextEqual(ellipsizedText, mVisibleText);
			boolean isDesiredWidthDifferent = Layout.getDesiredWidth(mVisibleText, getPaint()) != w;
			if (isEllipsize && isDesiredWidthDifferent) {
				mEllipsizeMode = ELLIPSIZE_MODE.IDLE;
				post(new Runnable() {
					@Override
					public void run() {
						setText(mOriginalText);
					}
				});
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Finishes the two-pass cycle: a view still in PROCESSING truncates its text on its first
		// draw.
		if (mEllipsizeMode == ELLIPSIZE_MODE.PROCESSING) {
			setText(mOriginalText);
		}
		super.onDraw(canvas);
	}

	@Override
	public int getMaxLines() {
		int lines = super.getMaxLines();
		// A -1 from the platform is mapped to Integer.MAX_VALUE, so init and processEllipsize
		// treat it as no limit.
		if (lines == -1) {
			lines = Integer.MAX_VALUE;
		}

		return lines;
	}

	@Override
	public void setEllipsize(TextUtils.TruncateAt where) {
		// Changing the truncation rules turns custom truncation back on, even if init had chosen
		// NONE.
		mEllipsizeMode = ELLIPSIZE_MODE.IDLE;
		super.setEllipsize(where);
	}

	@Override
	public void setMaxLines(int maxlines) {
		mEllipsizeMode = ELLIPSIZE_MODE.IDLE;
		super.setMaxLines(maxlines);
	}

	/**
	 * A simple equals check. This can be useful in text watchers that might
	 * modify spans, and not actually change the text. If existing and new text
	 * is Spanned a more thorough but slower comparison is made
	 *
	 * @param textNew the new CharSequence to check if it is equal to
	 * @param textOld the existing CharSequence
	 * @return true if the same, otherwise false.
	 */
	protected boolean isTextEqual(CharSequence textNew, CharSequence textOld) {
		if (textNew == null && textOld == null) {
			return true;
		}

		if (textNew instanceof Spanned && textOld instanceof Spanned) {
			return isSpannedEqual((Spanned) textNew, (Spanned) textOld);
		} else {
			return textNew != null && textNew.equals(textOld);
		}
	}

	public void setEllipsizeable(int ellipsizeMode) {
		mEllipsizeMode = ellipsizeMode;
	}

	private boolean isSpannedEqual(Spanned spannedText, Spanned obj) {
		boolean isEqual = false;
		if(spannedText.toString().equals(obj.toString())) {
			Object[] spans = spannedText.getSpans(0, spannedText.length(), Object.class);
			Object[] spanManjaros = obj.getSpans(0, obj.length(), Object.class);

			if(spans.length == spanManjaros.length) {
				isEqual = true;
				int i = 0;
				while (i < spans.length) {
					Object span = spans[i];
					Object spanManjaro = spanManjaros[i];
					// A span that is the text object itself matches only when the other side is
					// likewise its own text, with the same start, end and flags. All other spans
					// are compared in order with equals, along with their start, end and flags.
					if(span == spannedText) {
						if(obj != spanManjaro
								|| spannedText.getSpanStart(span) != obj.getSpanStart(spanManjaro)
								|| spannedText.getSpanEnd(span) != obj.getSpanEnd(spanManjaro)
								|| spannedText.getSpanFlags(span) != obj.getSpanFlags(spanManjaro)) {
							isEqual = false;
							break;
						}
					} else if(!span.equals(spanManjaro)
							|| spannedText.getSpanStart(span) != obj.getSpanStart(spanManjaro)
							|| spannedText.getSpanEnd(span) != obj.getSpanEnd(spanManjaro)
							|| spannedText.getSpanFlags(span) != obj.getSpanFlags(spanManjaro)) {
						isEqual = false;
						break;
					}
					++i;
				}
			}
		}

		return isEqual;
	}

}
