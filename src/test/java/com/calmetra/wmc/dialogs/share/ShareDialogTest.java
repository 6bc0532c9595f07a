package com.calmetra.wmc.dialogs.share;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.R;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.dialogs.SendButtonListener;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The chat's share sheet: the share options the chat offers, six to a page, and the preview of a
 * shared location with its send button.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    private FragmentActivity activity;
    private final List<String> chosen = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        DialogManager.dismissDialog("File transfer dialog");
    }

    private DialogFragment show() {
        FragmentManager fm = activity.getSupportFragmentManager();
        DialogManager.showDialog(fm);
        ShadowLooper.idleMainLooper();
        return (DialogFragment) fm.findFragmentByTag("File transfer dialog");
    }

    private ICustomDialogAction choose(final String name) {
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                chosen.add(name);
            }
        };
    }

    @Test
    public void shareOptionsOfTheChatFillThePagesAndRunWhenTapped() {
        // As the chat builds its share menu
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_PAGER,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("File transfer dialog").title("Share");
        String[] options = {"Photo", "Video", "Audio", "Location", "Contact", "File", "Gallery"};
        for (String option : options) {
            builder.addItem(option, R.drawable.share_item_bg, choose(option));
        }
        DialogManager.createDialog(builder.build());

        DialogFragment dialog = show();
        assertTrue(dialog instanceof ShareDialog);
        View root = dialog.getView();
        SwipeViewPager pager = (SwipeViewPager) root.findViewById(R.id.vp_share_options);
        // Seven options make two pages
        assertEquals(2, pager.getAdapter().getCount());
        View page = pager.findViewWithTag(0);
        assertEquals("Photo", ((TextView) page.findViewById(R.id.tv_row1_title1)).getText().toString());
        assertEquals("File", ((TextView) page.findViewById(R.id.tv_row2_title3)).getText().toString());

        page.findViewById(R.id.rl_row1_container2).performClick();
        assertEquals("[Video]", chosen.toString());
    }

    @Test
    public void sharedLocationPreviewSendsAndCloses() {
        DialogConfig.Builder builder = new DialogConfig.Builder(10, 2).dialogId("File transfer dialog");
        builder.setMediaType(new MediaType("text/plain"));
        builder.setFilePath("/sdcard/notes.txt");
        builder.setShareSendAction(new SendButtonListener() {
            @Override
            public boolean onSendButtonPressed(String path, MediaType fileType, boolean expired, boolean isDelayed) {
                chosen.add(path);
                return true;
            }
        });
        DialogManager.createDialog(builder.build());

        DialogFragment dialog = show();
        View root = dialog.getView();
        assertEquals("notes.txt", ((TextView) root.findViewById(R.id.tv_share_preview)).getText().toString());
        root.findViewById(R.id.tv_share_send).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("[/sdcard/notes.txt]", chosen.toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("File transfer dialog"));
    }
}
