/*
 * Supplies the floating chat-head views to an adapter-backed widget. Each row shows either a
 * coloured balloon with the contact name and unread count, or a bubble-shaped avatar when a
 * non-default contact photo can be drawn. getView asks for the contact photo and uses whatever
 * comes back at once; a photo delivered later through the callback is drawn on the main thread,
 * followed by notifyDataSetChanged so rows rebind. Each row gets a touch listener. A release while
 * the close button is visible removes that head, tells a service, and moves the selection to the
 * previous head; a drag past a large slop hides the button instead. The items list and
 * selectedChatHead are the state shared by binding, touch handling and removal.
 */
package com.calmetra.wmc.chatheads;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.components.EllipsizingTextView;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.emoticons.EmoticonsManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chat head adapter
 */
public class ChatHeadAdapter extends BaseAdapter {

    /**
     * Starts as a CopyOnWriteArrayList, but setItems replaces it with whatever list the caller
     * passes.
     */
    private List<ChatHead> items = new CopyOnWriteArrayList<>();
    /**
     * Compared with equals when marking the selected row and when removing a head; stays null
     * until setSelectedChatHead is called.
     */
    private ChatHead selectedChatHead;

    private Context context;

    /**
     * Kept squared so onTouch can compare squared drag distances without a square root.
     */
    private int touchSlopSquared;

    private LayoutInflater inflater;

    public ChatHeadAdapter(Context context) {

        this.context = context;

        // Five times the platform slop: a slop of 8 px gives 40 px here and 1600 once squared.
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 5;
        touchSlopSquared = touchSlop * touchSlop;
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<ChatHead> items) {
        // Stores the caller's list itself rather than a copy, and sends no change notification.
        this.items = items;
    }

    public List<ChatHead> getItems() {
        return items;
    }

    public void setSelectedChatHead(ChatHead chatHead) {
        // The head must already be in items: indexOf returns -1 otherwise, and get(-1) throws. The
        // unread count is cleared on the stored element that equals the argument.
        items.get(items.indexOf(chatHead)).clearMessageCount();
        ChatHeadAdapter.this.selectedChatHead = chatHead;
    }

    public ChatHead getSelectedChatHead() {
        return selectedChatHead;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;

        final ChatHeadViewHolder vh;

        // Width of the balloon's nose, subtracted from both sides when sizing the avatar container
        // below.
        int bubbleNose = context.getResources().getDimensionPixelSize(R.dimen.chat_head_balloon_nose);

        // A new row is inflated only when there is no recycled view or it carries no holder tag.
        if (view == null || view.getTag() == null) {

            view = inflater.inflate(R.layout.chat_head, null);

            vh = new ChatHeadViewHolder();
            vh.container = (LinearLayout) view.findViewById(R.id.chat_head_container);
            vh.container.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            vh.text = (EllipsizingTextView) view.findViewById(R.id.chat_head_text);
            vh.text.setMaxLines(1);
            vh.text.setEllipsizeable(-1);
            vh.text.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            vh.number = (TextView) view.findViewById(R.id.chat_head_number);
            vh.avatarContainer = (LinearLayout) view.findViewById(R.id.chat_head_avatar_container);
            vh.avatarNumber = (TextView) view.findViewById(R.id.chat_head_avatar_number);
            vh.selectedImage = (ImageView) view.findViewById(R.id.iv_selected);
            vh.closeButton = view.findViewById(R.id.chat_head_close);
            view.setTag(vh);
        } else {
            vh = (ChatHeadViewHolder) view.getTag();
        }

        ChatHead chatHead = (ChatHead) getItem(position);

        if (chatHead.equals(selectedChatHead)) {
            vh.selectedImage.setVisibility(View.VISIBLE);
        } else {
            vh.selectedImage.setVisibility(View.INVISIBLE);
        }

        ContactPhotoBitmap avatar = null;

        // Contact is looked up by the head's username; unknown users give null and keep the text
        // balloon.
        Contact contact = ChatManager.getInstanceInternal().getContactInfo(chatHead.getContactUri().getUsername());

        if (contact != null) {
            // The returned photo is used right away. The callback handles a photo that arrives
            // later, posting to the main looper because views may only be changed on the UI
            // thread.
            avatar = ContactManager.getInstanceInternal().getContactPhoto(contact.getId(), true, new IContactLoadedCallback() {

                @Override
                public void onPhotoLoaded(long contactId, final ContactPhotoBitmap photo) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A missing or default photo leaves the text balloon in place.
                            if (photo == null || photo.isDefault()) {
                                return;
                            }
                            if (applyAvatarBackground(vh.avatarContainer, photo.getAvatar())) {
                                ChatHeadAdapter.this.notifyDataSetChanged();
                            }
                        }
                    });
                }

                @Override
                public void onDetailsLoaded(Contact contact) {

                }

            }, true, true);
        }

        // The text balloon is used when there is no photo, the photo is a default one, or drawing
        // it as a bubble fails. In each branch the close button is aligned to the right edge of
        // whichever container stays visible.
        if (avatar == null || avatar.isDefault() || !applyAvatarBackground(vh.avatarContainer, avatar.getAvatar())) {

            ((RelativeLayout.LayoutParams) vh.closeButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_RIGHT, R.id.chat_head_container);
            vh.avatarContainer.setVisibility(View.GONE);
            // A count of zero shows empty text rather than "0".
            vh.number.setText(chatHead.getMessageCount() > 0 ? "" + chatHead.getMessageCount() : "");
            vh.container.setVisibility(View.VISIBLE);

        } else {

            ((RelativeLayout.LayoutParams) vh.closeButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_RIGHT, R.id.chat_head_avatar_container);
            vh.avatarContainer.setVisibility(View.VISIBLE);

            if (chatHead.getMessageCount() > 0) {
                vh.avatarNumber.setVisibility(View.VISIBLE);
                vh.avatarNumber.setText("" + chatHead.getMessageCount());
            } else {
                vh.avatarNumber.setVisibility(View.GONE);
            }

            vh.container.setVisibility(View.GONE);
        }

        // An id of 0 means no background has been generated yet, so generateResource creates one
        // lazily on first bind.
        int resId = chatHead.getResourceId();

        if (resId == 0) {
            chatHead.generateResource();
            resId = chatHead.getResourceId();
        }

        vh.container.setBackgroundResource(resId);
        // The close button is hidden on every bind; it reappears only through showCloseButton.
        vh.closeButton.setVisibility(View.INVISIBLE);
        vh.container.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.chat_head_balloon_height);
        // The avatar fills the balloon width minus both noses and 1 dp. For example, a width of
        // 100 px, a nose of 10 px and 1 dp = 2 px give 78 px.
        vh.avatarContainer.getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.chat_head_balloon_width) - 2 * bubbleNose - (int) AppUtils.convertDpToPixel(context, 1);

        int padding = (int) AppUtils.convertDpToPixel(context, 8);
        vh.container.setPadding(padding, vh.container.getPaddingTop(), padding, vh.container.getPaddingBottom());
        // Clears any padding left on a recycled root view.
        view.setPadding(0, 0, 0, 0);

        // A fresh listener is created on each bind so it captures this row's current position.
        view.setOnTouchListener(onTouchListener(position));

        // The size is in scaled pixels; getTextSize then returns pixels, which sizes the emoticon
        // images.
        vh.text.setTextSize(20);

        SpannableString spannableString = EmoticonsManager.getInstance().replaceEmoticonsWithImages(WmcApplication.getContext(),
                chatHead.getName(), vh.text.getTextSize(), Color.WHITE, false);

        vh.text.setText(spannableString);

        // Layout params were changed in place, so both containers must be laid out again.
        vh.container.requestLayout();
        vh.avatarContainer.requestLayout();

        return view;
    }

    protected View.OnTouchListener onTouchListener(final int position) {

        return new View.OnTouchListener() {

            // Per-listener state holding where the current gesture started.
            int touchDownX, touchDownY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates keep the drag distance correct even if the view itself
                // moves during the gesture.
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        touchDownX = X;
                        touchDownY = Y;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        View closeButton = v.findViewById(R.id.chat_head_close);

                        // The head is removed only if the close button is still visible, that is,
                        // no drag has hidden it since it was shown.
                        if (closeButton.getVisibility() == View.VISIBLE) {
                            removeChatHeadAt(position);
                        }

                        break;

                    case MotionEvent.ACTION_MOVE:

                        int x_diff = X - touchDownX;
                        int y_diff = Y - touchDownY;

                        int distanceSquared = x_diff * x_diff + y_diff * y_diff;

                        // With touchSlopSquared 1600, a move of (30, 30) gives 1800 and hides the
                        // button, while (20, 20) gives 800 and does not.
                        if (distanceSquared > touchSlopSquared) {

                            View closeButton1 = v.findViewById(R.id.chat_head_close);
                            closeButton1.setVisibility(View.INVISIBLE);
                        }

                        break;
                }

                // Never consumes the event, so the view's own touch handling still runs.
                return false;
            }
        };
    }

    protected void showCloseButton(View v) {

        View closeButton = v.findViewById(R.id.chat_head_close);
        closeButton.setVisibility(View.VISIBLE);

        int bubbleNose = context.getResources().getDimensionPixelSize(R.dimen.chat_head_balloon_nose);

        // The overlay extends past the view by one nose on each side.
        int width = v.getWidth() + 2 * bubbleNose;
        int height = v.getHeight();

        // The whole bitmap is filled with the red overlay colour and then cut to the balloon
        // shape.
        int[] red = new int[width * height];
        Arrays.fill(red, context.getResources().getColor(R.color.vf_red_overlay));
        Bitmap redOverlay = Bitmap.createBitmap(red, width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas();
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(mask);
        NinePatchDrawable np = (NinePatchDrawable) context.getResources().getDrawable(WmcApplication.getAttributeId(R.attr.imageChatHeadBackgroundCenterMask));
        np.setBounds(0, 0, width, height);
        Bitmap npB = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        np.draw(new Canvas(npB));
        Paint p = new Paint();
        p.setFilterBitmap(false);
        canvas.drawBitmap(redOverlay, 0, 0, p);
        // DST_IN keeps the red pixels only where the nine-patch mask is opaque, giving the overlay
        // the balloon outline.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(npB, 0, 0, p);
        p.setXfermode(null);

        AppUtils.setBackgroundDrawable(closeButton, new BitmapDrawable(context.getResources(), mask));
    }

    private void removeChatHeadAt(int index) {

        // Ignores positions that no longer exist, such as a stale position captured before the
        // list shrank.
        if (index < items.size()) {

            ChatHead chatHead = items.get(index);

            // Removes by equality, so the first equal element is dropped.
            items.remove(chatHead);

            context.startService(IntentUtils.removeChatHead(context, chatHead));

            // The selection moves to the previous head. Removing index 2 selects the new index 1,
            // while removing index 0 selects the head that slid into index 0.
            int newIndex = index != 0 ? index - 1 : 0;

            // If the list is now empty, the selection is left unchanged.
            if (items.size() > newIndex) {
                // Only a removal of the selected head moves the selection.
                if (selectedChatHead.equals(chatHead)) {

                    selectedChatHead = items.get(newIndex);
                }
            }

            notifyDataSetChanged();
        }
    }

    private boolean applyAvatarBackground(LinearLayout avatarContainer, Bitmap avatar) {

        // Centre-crops the photo to a square on its shorter side.
        final int size = Math.min(avatar.getWidth(), avatar.getHeight());

        avatar = ThumbnailUtils.extractThumbnail(avatar, size, size);

        int balloonHeight = context.getResources().getDimensionPixelSize(R.dimen.chat_head_balloon_height);
        int bubbleNose = context.getResources().getDimensionPixelSize(R.dimen.chat_head_balloon_nose);
        int balloonWidth = context.getResources().getDimensionPixelSize(R.dimen.chat_head_balloon_width);

        Canvas canvas;
        Bitmap roundBubble;

        canvas = new Canvas();
        roundBubble = Bitmap.createBitmap(balloonWidth, balloonHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(roundBubble);
        NinePatchDrawable np = (NinePatchDrawable) context.getResources().getDrawable(WmcApplication.getAttributeId(R.attr.imageChatHeadBackgroundCenterMask));
        np.setBounds(0, 0, balloonWidth, balloonHeight);
        Bitmap npB = Bitmap.createBitmap(balloonWidth, balloonHeight, Bitmap.Config.ARGB_8888);
        np.draw(new Canvas(npB));
        Paint p = new Paint();
        p.setFilterBitmap(false);
        // Picks the scale at which the square covers the balloon on both axes. For example, a 200
        // px square and a 120x80 balloon give max(0.6, 0.4) = 0.6.
        float balloonScale = Math.max((float) balloonWidth / avatar.getWidth(), (float) balloonHeight / avatar.getHeight());
        // Continuing that example: 120/0.6 = 200 gives 0, and 80/0.6 = 133 gives |133 - 200|/2 =
        // 33, so the crop is 33. The same inset is applied on every side.
        final int cropping = Math.max((int) (Math.abs(balloonWidth / balloonScale - avatar.getWidth()) / 2f),
                (int) (Math.abs(balloonHeight / balloonScale - avatar.getHeight()) / 2f));
        // A 6 px nose at scale 0.6 becomes 10 avatar pixels. The source is then the square (43,
        // 43, 157, 157), stretched into the full balloon.
        int nosePadding = (int) (bubbleNose / balloonScale);
        canvas.drawBitmap(avatar,
                new Rect(cropping + nosePadding,
                        cropping + nosePadding,
                        avatar.getWidth() - cropping - nosePadding,
                        avatar.getHeight() - cropping - nosePadding),
                new Rect(0, 0, balloonWidth, balloonHeight), p);
        // DST_IN trims the avatar to the opaque area of the balloon mask.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(npB, 0, 0, p);
        p.setXfermode(null);

        ((RelativeLayout.LayoutParams) avatarContainer.getLayoutParams()).leftMargin = (int) AppUtils.convertDpToPixel(context, 0.5f);

        AppUtils.setBackgroundDrawable(avatarContainer, new BitmapDrawable(context.getResources(), roundBubble));

        // Returns true whenever drawing completes; callers use the result to choose the avatar
        // layout over the text balloon.
        return true;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Skips null observers, which the base observable would reject with an exception.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    class ChatHeadViewHolder {

        public LinearLayout container;
        public EllipsizingTextView text;
        public TextView number;
        public LinearLayout avatarContainer;
        public TextView avatarNumber;
        public ImageView selectedImage;
        public View closeButton;
    }
}
