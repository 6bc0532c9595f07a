/*
 * Hosts the settings screens as fragments in one container, under a custom action bar whose back
 * button and title follow the fragment back stack. onCreate sets up the action bar, then chooses
 * the first fragment from a settings-page intent extra, falling back to the main settings list.
 * replaceFragment installs a fragment and pushes its title onto titleStack, and a back stack
 * listener pops that title again. The deleteMode flag decides which of two cached action bar
 * actions is shown; tapping either one toggles the flag and notifies a plugin settings fragment.
 */
package com.calmetra.wmc.settings.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.webaccess.ui.WebAccessFragment;

import java.util.Stack;

/**
 * New settings structure.
 */
public class NewSettingsActivity extends AbstractFragActivity
{

	/**
	 * Current fragment.
	 */
	private BaseFragment currentFragment;

	/**
	 * Whether the transaction is put on the back stack; replaceFragment sets it from its argument
	 * before committing.
	 */
	private boolean addToBackStack = false;

	/**
	 * Instance of the ActionBar.
	 */
	private ActionBar actionBar;

	/**
	 * Typed value to help resolving theme id's.
	 */
	private TypedValue typedValue = new TypedValue();

	/**
	 * Title stack.
	 */
	private Stack<Integer> titleStack = new Stack<Integer>();

	/**
	 * Whether delete mode is on or not.
	 */
	private boolean deleteMode = false;

	/**
	 * Delete action.
	 */
	private ITextAction deleteAction;

	/**
	 * Disabled delete action.
	 */
	private ITextAction disabledDeleteAction;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The opening animation is set before super.onCreate so that it applies to the transition
		// that starts this activity.
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		// Must run before a fragment is chosen, because it assigns actionBar, which
		// replaceFragment uses to set the title.
		showMultipleClientsDialogIfNeeded();

		// A fragment is chosen only on a fresh start; after recreation currentFragment stays null,
		// so onResume installs the main settings fragment.
		if (savedInstanceState == null)
		{
			// Determine what fragment we are opening
			String open = null;
			if (getIntent() != null)
			{
				open = getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.SETTINGS_PAGE");
			}

			if (open == null)
			{
				currentFragment = new MainSettingsFragment();
				addToBackStack = false;
				replaceFragment(currentFragment, R.string.dialog_settings, false);
			}
			else if (open.equals("chat_automatic_download"))
			{
				replaceFragment(new FileTransferSettingsFragment(), R.string.setting_automatically_download, false);

				// The caller may pass an icon resource for the title; -1 means no icon was given,
				// and the icon is then left unchanged.
				int anIconResId = getIntent().getIntExtra("com.ixvoza.messaging.intent.extra.ACTIONBAR_ICON", -1);
				if (anIconResId != -1 && actionBar != null)
				{
					actionBar.setTitleIcon(anIconResId);
				}
			}
			else if (open.equals("service_options"))
			{
				replaceFragment(new ServiceOptionsFragment(), R.string.settings_service_options_title, false);

				int anIconResId = getIntent().getIntExtra("com.ixvoza.messaging.intent.extra.ACTIONBAR_ICON", -1);
				if (anIconResId != -1 && actionBar != null)
				{
					actionBar.setTitleIcon(anIconResId);
				}
			}
			else if (open.equals("web_access"))
			{
				replaceFragment(new WebAccessFragment(), R.string.setting_web_access_title, false);
			}
			else if (open.equals("manage_calls_sim_cards"))
			{
				replaceFragment(SimSettingsFragment.newInstance(true), R.string.setting_manage_sim_cards, false);
			}
			else
			{
				replaceFragment(new MainSettingsFragment(), R.string.dialog_settings, false);
			}
		}

		final FragmentManager fragmentManager = getSupportFragmentManager();

		// Remove all saved back stack states
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		// This listener will be invoked every time there is a change in the
		// FragmentManager fragments back stack.
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{

				// Each installed fragment pushes one title, and the first fragment is not on the
				// back stack, so titles equal entries + 1 while the two are in step. Example: main
				// (1 title, 0 entries), then a sub-page added to the stack (2 titles, 1 entry);
				// after a pop, 0 + 1 < 2, so the sub-page title is dropped and the main title is
				// shown again.
				if (fragmentManager.getBackStackEntryCount() + 1 < titleStack.size())
				{
					titleStack.pop();
					currentFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.fl_fragment_root);
					initPermissionState();
				}
				// The back action sets this flag to true only when it finishes the activity; any
				// back stack change resets it to false.
				setIgnorePauseApplication(false);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (currentFragment == null)
		{
			currentFragment = new MainSettingsFragment();
			addToBackStack = false;
			replaceFragment(currentFragment, R.string.dialog_settings, false);
		}
	}

	/**
	 * Installs fragment in the root container and shows titleId in the action bar; with addToStack
	 * true the transaction goes on the back stack, so the back action can pop it later.
	 */
	protected void replaceFragment(BaseFragment fragment, int titleId, boolean addToStack)
	{
		currentFragment = fragment;
		addToBackStack = addToStack;
		titleStack.add(titleId);

		// Start fragment transaction
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if (currentFragment instanceof MainSettingsFragment)
		{
			transaction.setCustomAnimations(0, R.anim.exit, 0, R.anim.pop_exit);
		}
		else
		{
			transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		}

		transaction.replace(R.id.fl_fragment_root, currentFragment);
		if (addToBackStack)
		{
			transaction.addToBackStack(null);
		}
		transaction.commit();
		initPermissionState();
	}

	/**
	 * Sets up the action bar.
	 */
	private void showMultipleClientsDialogIfNeeded()
	{
		// Assigns the actionBar field that the title and delete-action methods rely on; home and
		// logo display are turned off, so only the back icon and title show.
		actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
		// set the logo enabled property with false, to avoid app icon tap
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowBackEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowTitleIconEnabled(false);
		actionBar.setDisplayShowSubtitleEnabled(false);
		actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
		actionBar.hideStatusRollout(false, null, null);

		actionBar.setBackAction(new IAction()
		{
			@Override
			public int getDrawable()
			{
				return 0;
			}

			@Override
			public void performAction(View view)
			{
				// Get the fragment manager
				FragmentManager fragmentManager = getSupportFragmentManager();

				// No more fragments are in stack, so we leave the activity
				if (fragmentManager.getBackStackEntryCount() == 0)
				{
					// With an empty back stack the activity finishes, and the ignore-pause flag is
					// set before finish() is called.
					setIgnorePauseApplication(true);
					finish();
				}
				else
				{
					// Remove current fragment
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					// Otherwise the current fragment is removed using pop animations and the back
					// stack is popped; the listener then restores the previous title and
					// currentFragment.
					transaction.setCustomAnimations(R.anim.pop_enter, R.anim.pop_exit);
					transaction.remove(currentFragment);
					transaction.commit();
					fragmentManager.popBackStack();
					hideKeyboard();
				}
			}
		});
	}

	/**
	 * Hides the keyboard.
	 */
	public void hideKeyboard()
	{
		// The window token of a focused view is needed; when no view has focus nothing is hidden.
		View view = getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Updates the action bar title from the title stack.
	 */
	private void initPermissionState()
	{
		// Shows the title at the top of titleStack; at least one title must have been pushed, or
		// peek throws EmptyStackException.
		actionBar.setTitle(titleStack.peek());
	}

	/**
	 * Remove all actions.
	 */
	public void removeAllActions()
	{
		deleteMode = false;
		actionBar.removeAllActions();
	}

	/**
	 * Show delete action.
	 */
	public void showDeleteAction()
	{
		if (actionBar != null)
		{
			// In delete mode the delete action replaces the disabled one, otherwise the reverse,
			// so at most one of the two is shown; the hasAction checks keep an action from being
			// added twice.
			if (deleteMode)
			{
				if (!actionBar.hasAction(checkPermissionChanges()))
				{
					actionBar.addAction(checkPermissionChanges());
				}

				if (actionBar.hasAction(startComLibService()))
				{
					actionBar.removeAction(startComLibService());
				}
			}
			else
			{
				if (actionBar.hasAction(checkPermissionChanges()))
				{
					actionBar.removeAction(checkPermissionChanges());
				}

				if (!actionBar.hasAction(startComLibService()))
				{
					actionBar.addAction(startComLibService());
				}
			}
		}
	}

	/**
	 * Get the delete action.
	 */
	private IAction checkPermissionChanges()
	{
		// Built once and cached, so that hasAction and removeAction compare against the same
		// instance on every call.
		if (deleteAction != null)
		{
			return deleteAction;
		}

		deleteAction = new ITextAction()
		{
			@Override
			public String getText()
			{
				return null;
			}

			@Override
			public void performAction(View view)
			{
				// Shown only in delete mode, so the toggle turns delete mode off; the plugin
				// fragment is told false.
				deleteMode = !deleteMode;
				showDeleteAction();
				if (currentFragment != null && currentFragment instanceof PluginSettingsFragment)
				{
					((PluginSettingsFragment) currentFragment).deleteModeChanged(false);
				}
			}

			@Override
			public int getTextColor()
			{
				return Color.WHITE;
			}

			@Override
			public int getDrawable()
			{
				getTheme().resolveAttribute(R.attr.actionBarDeleteIcon, typedValue, true);
				return typedValue.resourceId;
			}

			@Override
			public Drawable getBackgroundDrawable()
			{
				return ContextCompat.getDrawable(NewSettingsActivity.this, R.drawable.ab_text_item_selector);
			}
		};
		return deleteAction;
	}

	/**
	 * Get the disabled delete action.
	 */
	private IAction startComLibService()
	{
		if (disabledDeleteAction != null)
		{
			return disabledDeleteAction;
		}

		disabledDeleteAction = new ITextAction()
		{
			@Override
			public String getText()
			{
				return null;
			}

			@Override
			public void performAction(View view)
			{
				// Shown only outside delete mode, so the toggle turns delete mode on; the plugin
				// fragment is told true.
				deleteMode = !deleteMode;
				showDeleteAction();
				if (currentFragment != null && currentFragment instanceof PluginSettingsFragment)
				{
					((PluginSettingsFragment) currentFragment).deleteModeChanged(true);
				}
			}

			@Override
			public int getTextColor()
			{
				return Color.WHITE;
			}

			@Override
			public int getDrawable()
			{
				getTheme().resolveAttribute(R.attr.actionBarDisabledDeleteIcon, typedValue, true);
				return typedValue.resourceId;
			}

			@Override
			public Drawable getBackgroundDrawable()
			{
				return ContextCompat.getDrawable(NewSettingsActivity.this, R.drawable.ab_text_item_disabled_selector);
			}
		};

		return disabledDeleteAction;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The hardware menu key is forwarded to the current fragment, and the event still reaches
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU && currentFragment != null)
		{
			currentFragment.onOptionsPressed();
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The closing animation is set right after super.finish so that it replaces the default exit
	 * transition.
	 */
	@Override
	public void finish()
	{
		// Do the normal finish
		super.finish();

		// Override to custom animations
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}

	/**
	 * A WebAccessFragment gets the back press first; default handling runs only when it returns
	 * false.
	 */
	@Override
	public void onBackPressed()
	{
		// Check if current fragment is web access one
		if (currentFragment instanceof WebAccessFragment)
		{
			// Invoke the onBackPressed in the web access fragment; if it is true then we handled the event,
			// which means we should not invoke the super-class method
			if (((WebAccessFragment) currentFragment).onBackPressed())
			{
				return;
			}
		}
		// Call the super-class
		super.onBackPressed();
	}
}
