package com.calmetra.wmc.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.filetransfer.FileTransferManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The gallery composer: shows the chosen pictures and videos large in a pager with a strip of
 * thumbnails under it, takes a message and sends them all to the recipient. Going back, or asking
 * for more items, hands the items and the message back to the caller (the gallery or the
 * conversation picker) as the result; sending gives RESULT_OK without items.
 */
public class GalleryComposerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private static final String EXTRA_ITEMS = "com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST";
    private static final String EXTRA_MESSAGE = "com.ixvoza.messaging.intent.extra.CHAT_MESSAGE";
    private static final String EXTRA_TECH = "com.ixvoza.messaging.intent.extra.PREFERRED_TECH";

    /** Tech name the chat passes in PREFERRED_TECH for chat; any other one sends by SMS/MMS. */
    static final String TECH_CHAT = "CHAT";

    private FragmentActivity activity;

    private ArrayList<GalleryItem> items = new ArrayList<>();

    private URI recipientUri;

    private String techType;

    private int currentSelectedPage;

    private ViewPager pager;

    private ComposerPreviewPagerAdapter pagerAdapter;

    private ComposerPreviewRecyclerAdapter previewAdapter;

    private EditText messageText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.media_gallery_composer_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        Intent intent = activity.getIntent();

        List<GalleryItem> given = intent.getParcelableArrayListExtra(EXTRA_ITEMS);
        if (given != null) {
            items = new ArrayList<>(given);
        }
        recipientUri = (URI) intent.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
        if (techType == null) {
            techType = intent.getStringExtra(EXTRA_TECH) != null ? intent.getStringExtra(EXTRA_TECH) : TECH_CHAT;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        pager = (ViewPager) getView().findViewById(R.id.vp_preview);
        pagerAdapter = new ComposerPreviewPagerAdapter(activity, items, metrics.widthPixels, metrics.heightPixels);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        // Asking for more items only makes sense when the gallery opened the composer.
        boolean addButtonHidden = intent.getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_EXTERNAL_INTENT", false);
        RecyclerView previewList = (RecyclerView) getView().findViewById(R.id.rv_preview);
        previewList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        previewAdapter = new ComposerPreviewRecyclerAdapter(activity, this, items, addButtonHidden);
        previewList.setAdapter(previewAdapter);

        messageText = (EditText) getView().findViewById(R.id.et_message);
        messageText.setText(intent.getStringExtra(EXTRA_MESSAGE));

        getView().findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (previewAdapter != null) {
            previewAdapter.destroy();
        }
        super.onDestroyView();
    }

    public String getTechType() {
        return techType;
    }

    public void setTechType(String techType) {
        if (techType != null) {
            this.techType = techType;
        }
    }

    public int getCurrentSelectedPage() {
        return currentSelectedPage;
    }

    /** Shows the item at the index large and marks its thumbnail. */
    public void setCurrentSelectedPage(int page) {
        if (page < 0 || page >= items.size()) {
            return;
        }
        currentSelectedPage = page;
        if (pager != null && pager.getCurrentItem() != page) {
            pager.setCurrentItem(page);
        }
        if (previewAdapter != null) {
            previewAdapter.notifyDataSetChanged();
        }
    }

    /** The "add more" tile: back to the caller with the items, so it can add to them. */
    public void addMore() {
        returnItems();
    }

    public void onBackPressed() {
        returnItems();
    }

    private void returnItems() {
        Intent result = new Intent();
        result.putParcelableArrayListExtra(EXTRA_ITEMS, items);
        result.putExtra(EXTRA_MESSAGE, messageText != null ? messageText.getText().toString() : null);
        result.putExtra(EXTRA_TECH, techType);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /**
     * Sends each item as a file transfer, then the message (if any) as a text, to the recipient,
     * and closes the composer with RESULT_OK.
     */
    private void send() {
        if (recipientUri == null || items.isEmpty()) {
            return;
        }
        ChatMessage.Tech tech = TECH_CHAT.equals(techType) ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS;
        boolean group = GroupChatUtils.isGroupChatURI(recipientUri);
        for (GalleryItem item : items) {
            FileStorePath file = new FileStorePath(item.getPath());
            MediaType mediaType = new MediaType(item.getMimeType());
            if (group) {
                FileTransferManager.getInstance().sendGroupFileTransfer(recipientUri, file, mediaType, null, tech);
            } else {
                FileTransferManager.getInstance().sendFileTransfer(recipientUri, file, mediaType, null, tech);
            }
        }
        String message = messageText.getText().toString().trim();
        if (!TextUtils.isEmpty(message)) {
            com.dortatra.wcl.COMLibApp.comLibInstance().apis().conversation()
                    .sendMessage(null, recipientUri, message, new MediaType("text/plain"), tech);
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentSelectedPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
