package com.calmetra.wmc.chats.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.database.adapters.ChatBackgroundDatabaseAdapter;
import com.calmetra.wmc.dialogs.DialogItem;
import com.calmetra.wmc.settings.MoreSettingsTest;
import com.calmetra.wmc.settings.ui.NewSettingsActivity;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.ReadOnlyProvider;
import com.dortatra.wcl.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A chat's wallpaper: chosen from the chat's menu in the wallpaper picker and confirmed for this
 * conversation, it is stored for the chat, and the chat shows it when opened again. A picture
 * picked in the phone's gallery for the default background from the settings opens the crop screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatWallpaperPickerActivityTest {

    @Before
    public void setUp() throws Exception {
        EngineTestSupport.awaitAppSetup();
    }

    /** Taps the row with the given text in the dialog with this id, which the app shows. */
    public static void choose(FragmentActivity activity, String dialogId, int text) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogId);
        ListView rows = dialog.getView().findViewById(R.id.lv_custom_dialog_options);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            texts.add(((DialogItem) rows.getAdapter().getItem(i)).getMainText());
        }
        int row = texts.indexOf(activity.getString(text));
        assertTrue(texts.toString(), row >= 0);
        rows.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    /** A finger's tap in the middle of the view (the picker's buttons answer touches). */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void settle() throws Exception {
        settle(() -> true);
    }

    /** As settle, then on until the condition holds (up to 30 s on the monotonic clock). */
    private static void settle(BooleanSupplier done) throws Exception {
        for (long i = 0, until = System.nanoTime() + 30_000_000_000L; i < 20 || !done.getAsBoolean() && System.nanoTime() < until; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void wallpaperPickedForAChatIsStoredAndShown() throws Exception {
        // No wallpaper yet, not even the one the first start sets for all chats
        ChatBackgroundDatabaseAdapter.getInstance().deleteAll();
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600777888").build();
        Intent chatIntent = IntentUtils.openChat(RuntimeEnvironment.getApplication(), peer);
        ActivityController<SingleChatActivity> chatScreen = Robolectric.buildActivity(SingleChatActivity.class, chatIntent).setup();
        SingleChatActivity chat = chatScreen.get();
        settle();
        assertNull(((ImageView) chat.findViewById(R.id.iv_chat_background)).getDrawable());

        // Menu > Set background > Wallpaper opens the picker
        chat.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        choose(chat, "Sub menu on single chat", R.string.chat_more_option_set_background);
        choose(chat, "Change chat background", R.string.dialog_chat_wallpaper);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ChatWallpaperPickerActivity.class.getName(), pick.intent.getComponent().getClassName());

        // The picker, over the chat, shows the wallpapers; "use" answers with the one on screen
        chatScreen.pause();
        ChatWallpaperPickerActivity picker = Robolectric.buildActivity(ChatWallpaperPickerActivity.class, pick.intent).setup().get();
        settle();
        tap(picker.findViewById(R.id.b_use));
        assertTrue(picker.isFinishing());
        shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        chatScreen.resume();
        settle();

        // Confirmed for this conversation only, it is stored for the chat
        DialogFragment confirm = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("Preview background change");
        confirm.getView().findViewById(R.id.rl_custom_dialog_button_positive).performClick();
        settle(() -> ChatUtils.hasChatBackground(chat, peer.getUsername()));
        assertTrue(ChatUtils.hasChatBackground(chat, peer.getUsername()));
        assertEquals("Transform.jpg", ChatUtils.getChatBackgroundFilename(peer.getUsername()));

        // The chat, opened again, shows it
        chat.finish();
        SingleChatActivity again = Robolectric.buildActivity(SingleChatActivity.class, chatIntent).setup().get();
        settle(() -> ((ImageView) again.findViewById(R.id.iv_chat_background)).getDrawable() != null);
        assertNotNull(((ImageView) again.findViewById(R.id.iv_chat_background)).getDrawable());
    }

    @Test
    public void croppedPictureBecomesTheChatsBackground() throws Exception {
        ChatBackgroundDatabaseAdapter.getInstance().deleteAll();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "garden.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600777999").build();
        SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class,
                IntentUtils.openChat(RuntimeEnvironment.getApplication(), peer)).setup().get();
        settle();

        // Menu > Set background > Select image: the picture picked in the gallery opens the crop screen
        chat.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        choose(chat, "Sub menu on single chat", R.string.chat_more_option_set_background);
        choose(chat, "Change chat background", R.string.dialog_chat_background_select_image);
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle(() -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult crop = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ChatBackgroundCropActivity.class.getName(), crop.intent.getComponent().getClassName());

        ChatBackgroundCropActivity cropper = Robolectric.buildActivity(ChatBackgroundCropActivity.class, crop.intent).setup().get();
        settle();
        tap(cropper.findViewById(R.id.b_use));
        settle();
        DialogFragment confirm = (DialogFragment) cropper.getSupportFragmentManager().findFragmentByTag("Preview background change");
        confirm.getView().findViewById(R.id.rl_custom_dialog_button_positive).performClick();
        settle(() -> ChatUtils.hasChatBackground(chat, peer.getUsername()));
        assertTrue(ChatUtils.hasChatBackground(chat, peer.getUsername()));
    }

    /** The phone's media store, holding one picture. */
    public static class Pictures extends ReadOnlyProvider {
        static File file;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {file.getAbsolutePath()});
            return cursor;
        }
    }

    @Test
    public void galleryPictureForTheDefaultBackgroundOpensTheCropScreen() throws Exception {
        Pictures.file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "lake.png");
        try (FileOutputStream out = new FileOutputStream(Pictures.file)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.buildContentProvider(Pictures.class).create(MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        settle();

        // Settings > Look & feel > Default chat background > Select image: the crop screen opens on the gallery's picture
        for (int title : new int[] {R.string.setting_look_feel_title, R.string.setting_default_chat_background}) {
            MoreSettingsTest.row(MoreSettingsTest.page(settings), settings.getString(title)).performClick();
            settle();
        }
        choose(settings, "Change chat background", R.string.dialog_chat_background_select_image);
        ShadowActivity.IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        settle(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ChatBackgroundCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(Pictures.file.getAbsolutePath(), crop.intent.getStringExtra("com.ixvoza.messaging.intent.extra.FILE_PATH"));
    }
}
