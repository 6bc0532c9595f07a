/*
 * Shows the post-call quick messages in a list and lets the user add, edit or remove them. Each
 * resume restarts a cursor loader for post-call rows, capped at QUICK_MESSAGES_LIMIT. The loaded
 * rows refill the adapter, and the row count decides whether the add button is shown. The adapter
 * calls back editItem and removeItem. Adding and editing both open QuickEditorDialog, which writes
 * to the database itself. Removal deletes the row through QuickMessage directly.
 */
package com.ixvoza.callplus.quickmessages;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.activity.BaseFragmentActivity;

public class QuickEditorActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, QuickMessagesAdapter.QuickMessagesAdapterInterface {

  private static final int POST_CALL_MESSAGES_LOADER_ID = 1;
  public static final String LOGTAG = QuickEditorActivity.class.getSimpleName();

  private QuickMessagesAdapter adapter;
  private FloatingActionButton addButton;
  /**
   * Character limit read from resources in onCreate and handed to every editor dialog this
   * activity opens.
   */
  private int MAX_SBJ_CHARS;

  public static void startActivity(Context context) {
    Intent intent = new Intent(context, QuickEditorActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.c_quick_editor_activity);
    MAX_SBJ_CHARS = getResources().getInteger(R.integer.c_max_subject_after_call_chars);
    setupAddButton();
    setupActionBar();
    setupRecyclerView();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Restarting rather than initializing drops any previous loader, so the list is queried again
    // each time the activity comes back to the foreground.
    getSupportLoaderManager().restartLoader(POST_CALL_MESSAGES_LOADER_ID, null, this);
  }

  private void setupAddButton() {
    addButton = (FloatingActionButton) findViewById(R.id.add_item_btn);
    addButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.c_red_e60000)));
    addButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // A null message tells the dialog to create a new user-inserted message instead of editing
        // an existing one.
        showEditorDialog(null);
      }
    });
  }

  private void setupActionBar() {
    getCallplusActionBar().setUpNavigation(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    getCallplusActionBar().setTitle(R.string.c_edit_quick_messages_after_call);
  }

  private void setupRecyclerView() {
    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(linearLayoutManager);

    adapter = new QuickMessagesAdapter(this);
    recyclerView.setAdapter(adapter);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return QuickMessage.buildNewCursorLoader(this, QuickMessage.TYPE_POST_CALL_MESSAGE, QuickMessage.QUICK_MESSAGES_LIMIT);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // On a null cursor both the list and the add button keep their previous state.
    if (cursor != null) {
      adapter.loadFromCursor(cursor);
      manageAddButton(adapter.getItemCount());
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    adapter.clear();
  }

  // QuickMessagesAdapterInterface callbacks implementations here
  @Override
  public void editItem(QuickMessage qm) {
    showEditorDialog(qm);
  }

  @Override
  public void removeItem(QuickMessage qm) {
    // Only the database row is deleted here; the adapter's list changes only when loadFromCursor
    // receives a new cursor.
    qm.deleteFromDb(this);
  }
  // QuickMessagesAdapterInterface callbacks implementations end here

  private void manageAddButton(int itemCount) {
    // The loader never returns more than QUICK_MESSAGES_LIMIT rows, so the count is at most the
    // limit: with a limit of 6, five rows enable the button and six hide it.
    if (itemCount < QuickMessage.QUICK_MESSAGES_LIMIT) {
      enableAddButton();
    } else {
      disableAddButton();
    }
  }

  private void enableAddButton() {
    // The enabled check makes the pop animation run only on a change from disabled to enabled, not
    // on every load.
    if (!addButton.isEnabled()) {
      addButton.setEnabled(true);
      startButtonPopAnimation(addButton);
    }
  }

  private void disableAddButton() {
    if (addButton.isEnabled()) {
      addButton.setEnabled(false);
      // INVISIBLE rather than GONE keeps the button's space in the layout while it is hidden.
      addButton.setVisibility(View.INVISIBLE);
    }
  }

  private void showEditorDialog(QuickMessage quickMessage) {
    QuickEditorDialog dialog = QuickEditorDialog.newInstance(quickMessage, R.string.c_quick_message_after_call, MAX_SBJ_CHARS);
    dialog.show(getSupportFragmentManager(), QuickEditorDialog.TAG);
  }

  /**
   * Scales the view from nothing to full size around its centre over 200 ms. The overshoot tension
   * of 3 makes it grow past full size briefly before settling.
   */
  public void startButtonPopAnimation(View view) {
    // The view stays hidden until the animation starts and the listener makes it visible, so it
    // never flashes at full size before scaling.
    view.setVisibility(View.INVISIBLE);
    ScaleAnimation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    anim.setDuration(200);
    anim.setInterpolator(new OvershootInterpolator(3f));
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        view.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    // Cancels any animation still running on the view so the new one starts from zero scale.
    view.clearAnimation();
    view.startAnimation(anim);
  }
}
