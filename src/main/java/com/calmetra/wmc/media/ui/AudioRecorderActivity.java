/*
 * Hosts audio recording and playback in the content container, choosing the first fragment from
 * the intent extras and adding it only on first creation. Back presses reach the recorder fragment
 * first and are ignored while it has a pending recording.
 */
package com.calmetra.wmc.media.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.calmetra.wmc.AbstractFragActivity;

/**
 * Class to record audio
 */
public class AudioRecorderActivity extends AbstractFragActivity
{
	private AudioRecorderFragment mAudioRecorderFragment;
	private AudioPlayerFragment mAudioPlayerFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// On recreation, the fragment manager restores the earlier fragment, so nothing is added
		// again.
		if(savedInstanceState == null)
		{
			// The player opens only when extras exist and the from-recorder flag is explicitly
			// false; a missing flag defaults to true and opens the recorder.
			if((getIntent() != null) && (getIntent().getExtras() != null) && (!getIntent().getExtras().getBoolean("com.ixvoza.messaging.intent.extra.AUDIO_FROM_RECORDER", true)))
			{
				mAudioPlayerFragment = new AudioPlayerFragment();
				mAudioPlayerFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, mAudioPlayerFragment).commit();
			}
			else
			{
				mAudioRecorderFragment = new AudioRecorderFragment();
		        mAudioRecorderFragment.setArguments(getIntent().getExtras());
		        getSupportFragmentManager().beginTransaction().add(android.R.id.content, mAudioRecorderFragment).commit();
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if(fragment instanceof AudioRecorderFragment)
		{
			 // While the recorder reports a pending recording, the back press is ignored;
			 // otherwise the fragment handles it first and then the activity does.
			 if(!((AudioRecorderFragment)fragment).isPendingRecording)
			 {
				 ((AudioRecorderFragment)fragment).onBackPressed();
				 super.onBackPressed();
			 }
		}
		else
		{
			 super.onBackPressed();
		}
	}
}
