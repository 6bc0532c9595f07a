package com.calmetra.wmc.components;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ixvoza.messaging.R;

/**
 * Controls appearance of an undo bar that is made visible via a
 * {@link #showUndoBar(boolean, CharSequence, Parcelable)} call.
 * 
 */
public class UndoBarController
{
	/**
	 * Undo listener to be notified of any undo events
	 */
	private UndoListener mUndoListener;
	
	/**
	 * Undo bar view
	 */
	private View mBarView;
	
	/**
	 * ViewPropertyAnimator per compatibility purposes
	 */
	private ViewPropertyAnimator mBarAnimator;
	
	/**
	 * Handler of animation delays
	 */
	private Handler mHideHandler = new Handler();
	
	/**
	 * Undo message
	 */
	private CharSequence mUndoMessage;
	
	/**
	 * Local copy of the undo token
	 */
	private Parcelable mUndoToken;
	
	/**
	 * Defines if toast ended listener should be ignored or not 
	 */
	private boolean mIgnoreToastEnd;
	
	/**
	 * Toast ended listener
	 */
	private ToastEndedListener mToastEndedListener;
	
	/**
	 * Undobar message text view
	 */
	private TextView mMessageView;

	/**
	 * Runnable that hides the bar
	 */
	private Runnable mHideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			hideUndoBar(false);
		}
	};
	

	/**
	 * Constructor
	 * 
	 * @param undoBarView
	 * 				undo bar view
	 * @param undoListener
	 * 				undo listener
	 * @param toastEndedListener
	 * 				toast ended listener
	 */
	public UndoBarController(View undoBarView, UndoListener undoListener, ToastEndedListener toastEndedListener)
	{
		mBarView = undoBarView;
		mBarAnimator = ViewPropertyAnimator.animate(mBarView);
		mUndoListener = undoListener;
		mToastEndedListener = toastEndedListener;

		mMessageView = (TextView) mBarView.findViewById(R.id.undobar_message);

		mBarView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View view)
					{
						if (mBarView.getVisibility() == View.VISIBLE)
						{
							// An undo click suppresses the end listener for this hide; the end of
							// the hide animation resets the flag.
							mIgnoreToastEnd = true;
							
							// the undo bar is still showing
							hideUndoBar(false);
							
							if (mUndoListener != null)
								mUndoListener.onUndo(mUndoToken);
						}
					}
			});

		// The bar starts hidden, and the end listener is called here with a null token.
		hideUndoBar(true);
	}

	/**
	 * Show undo bar.
	 * 
	 * @param immediate
	 *            {@code true} to display the undo bar immediately
	 * @param message
	 *            Message to show in the undo bar
	 * @param undoToken
	 *            Optional token to be passed back to the listener's #onUndo
	 */
	public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken)
	{
		// A bar that is already showing is reported as ended with its own token before it is
		// reused, unless its undo was clicked.
		if(mBarView.getVisibility() == View.VISIBLE && !mIgnoreToastEnd && mToastEndedListener != null)
			mToastEndedListener.onEnd(mUndoToken);
		
		mUndoToken = undoToken;
		mUndoMessage = message;
		mMessageView.setText(mUndoMessage);
		mIgnoreToastEnd = false;
		
		mHideHandler.removeCallbacks(mHideRunnable);
		// Removing the pending callback first restarts the five-second auto-hide instead of
		// queueing a second one.
		mHideHandler.postDelayed(mHideRunnable, 5000);
		
		mBarView.setVisibility(View.VISIBLE);
		
		if (immediate)
		{
			// Cancelling and clearing the listener stops a running hide animation from setting the
			// bar GONE after it is shown again.
			mBarAnimator.cancel();
			mBarAnimator.alpha(1).setDuration(0).setListener(null);
		}
		else
		{
			mBarAnimator.cancel();
			mBarAnimator.alpha(1).setDuration(mBarView.getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
		}
	}
	
	/**
	 * Sets the listener that will be notified by any undo events
	 * 
	 * @param undoListener
	 */
	public void setUndoListener(UndoListener undoListener)
	{
		mUndoListener = undoListener;
	}
	
	/**
	 * Sets toast ended listener
	 * 
	 * @param toastEndedListener
	 */
	public void setToastEndedListener(ToastEndedListener toastEndedListener)
	{
		mToastEndedListener = toastEndedListener;
	}

	/**
	 * Hide the undo bar if it is visible.
	 * 
	 * @param immediate
	 *            {@code true} to hide the undo bar immediately
	 */
	public void hideUndoBar(boolean immediate)
	{
		mHideHandler.removeCallbacks(mHideRunnable);
		
		if (immediate)
		{
			mBarView.setVisibility(View.GONE);
			
			if(!mIgnoreToastEnd && mToastEndedListener != null)
				mToastEndedListener.onEnd(mUndoToken);
			
			// Alpha goes to 0 so the next non-immediate show fades in from transparent.
			mBarAnimator.alpha(0).setDuration(0).setListener(null);

			// Once cleared, a later onSaveInstanceState stores nothing and a restore does not
			// reopen the bar.
			mUndoMessage = null;
			mUndoToken = null;
		}
		else
		{
			mBarAnimator.cancel();
			mBarAnimator.alpha(0).setDuration(mBarView.getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new AnimatorListenerAdapter()
			{
					private boolean mCanceled;

					@Override
					public void onAnimationCancel(Animator animation)
					{
						mCanceled = true;
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						if (mCanceled)
							return;
						mBarView.setVisibility(View.GONE);
						if(!mIgnoreToastEnd && mToastEndedListener != null)
							mToastEndedListener.onEnd(mUndoToken);
						
						// Reset here because the end of the hide animation is the last place that
						// reads the flag.
						mIgnoreToastEnd = false;

						mUndoMessage = null;
						mUndoToken = null;
					}
			});
		}
	}

	/**
	 * @return true if the undo bar is currently being shown
	 */
	public boolean isVisible()
	{
		return mBarView != null && mBarView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Call from your {@link android.app.Activity}'s
	 * {@link android.app.Activity#onSaveInstanceState(android.os.Bundle)} and
	 * {@link android.app.Activity#onRestoreInstanceState(android.os.Bundle)}
	 * methods to have this controller save and restore its state.
	 * 
	 * @param outState
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putCharSequence("undo_message", mUndoMessage);
		outState.putParcelable("undo_token", mUndoToken);
	}

	/**
	 * Call from your {@link android.app.Activity}'s
	 * {@link android.app.Activity#onSaveInstanceState(android.os.Bundle)} and
	 * {@link android.app.Activity#onRestoreInstanceState(android.os.Bundle)}
	 * methods to have this controller save and restore its state.
	 * 
	 * @param savedInstanceState
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			mUndoMessage = savedInstanceState.getCharSequence("undo_message");
			mUndoToken = savedInstanceState.getParcelable("undo_token");

			// The bar is reopened only if a token or a non-empty message was saved. It reopens
			// without a fade, and its five-second timer starts over.
			if (mUndoToken != null || !TextUtils.isEmpty(mUndoMessage))
				showUndoBar(true, mUndoMessage, mUndoToken);
		}
	}

	/**
	 * This interface needs to be implemented by the activity or fragment using the controller
	 * so that it can be notified of any undo events.
	 * 
	 */
	public interface UndoListener
	{
		/**
		 * Invoked when the undo button in the undo bar is clicked.
		 * 
		 * @param token
		 */
		void onUndo(Parcelable token);
	}
	
	public interface ToastEndedListener
	{
		/**
		 * Invoked when the toast ended visible time without undo button being clicked.
		 * 
		 * @param token
		 */
		void onEnd(Parcelable token);
	}
}
