package com.calmetra.wmc.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's dialogs: a screen queues a dialog with the dialog manager, which shows it on the screen's
 * fragment manager; the user's choice runs the action the screen gave.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

    private FragmentActivity activity;
    private final List<String> chosen = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        for (String id : new String[]{"question", "progress", "options"}) {
            DialogManager.dismissDialog(id);
        }
    }

    private SelectionListener choose(final String name) {
        return new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                chosen.add(name);
            }
        };
    }

    private DialogFragment show(String dialogId) {
        FragmentManager fm = activity.getSupportFragmentManager();
        DialogManager.showDialog(fm);
        ShadowLooper.idleMainLooper();
        return (DialogFragment) fm.findFragmentByTag(dialogId);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void buttonDialogShowsItsTextsAndRunsTheChosenButtonsAction() {
        DialogConfig config = new DialogConfig.Builder(0, 2).dialogId("question").title("Delete chat?")
                .message("All messages go").addButton("Delete", 0, choose("delete"))
                .addButton("Keep", 2, choose("keep")).build();
        DialogManager.createDialog(config);
        // Queued again under the same id, it stays one dialog
        DialogManager.createDialog(config);

        DialogFragment dialog = show("question");
        assertTrue(dialog instanceof CustomButtonDialog);
        View root = dialog.getView();
        assertEquals("Delete chat?", text(root, R.id.tv_custom_dialog_title));
        assertEquals("All messages go", text(root, R.id.tv_custom_dialog_message));
        assertEquals("Delete", text(root, R.id.tv_custom_dialog_button_positive));
        assertEquals("Keep", text(root, R.id.tv_custom_dialog_button_negative));
        assertEquals(View.GONE, root.findViewById(R.id.rl_custom_dialog_button_neutral).getVisibility());

        root.findViewById(R.id.rl_custom_dialog_button_negative).performClick();
        assertEquals("[keep]", chosen.toString());

        DialogManager.dismissDialog("question");
        assertFalse(DialogManager.dialogExists("question"));
    }

    @Test
    public void listDialogRunsTheTappedRowsAction() {
        DialogManager.createDialog(new DialogConfig.Builder(1, 2).dialogId("options").title("Sound")
                .addItem("Chime", choose("chime")).addItem("Bell", choose("bell")).build());

        DialogFragment dialog = show("options");
        assertTrue(dialog instanceof ListDialog);
        ListView rows = (ListView) dialog.getView().findViewById(R.id.lv_custom_dialog_options);
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(null, 1, 1);
        assertEquals("[bell]", chosen.toString());
        // A tap closes the list
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("options"));
    }
}
