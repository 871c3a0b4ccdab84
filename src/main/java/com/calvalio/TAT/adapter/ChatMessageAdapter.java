/*
 * Binds chat messages from a Firebase query into list cells and styles each one as outgoing or
 * incoming by comparing its sender's social id with the current user id. bindView sets the bubble
 * side, colour and byline for one message, then looks at the neighbouring rows. A gap of more than
 * 30 minutes from the previous message shows a time header. Consecutive messages from one sender
 * are grouped, so the first keeps the avatar and the last keeps the byline. populateView forwards
 * each model to bindView.
 */
package com.calvalio.TAT.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.client.Query;
import com.firebase.ui.FirebaseListAdapter;
import com.firebase.ui.FirebaseModel;
import com.squareup.picasso.Picasso;
import com.calvalio.TAT.R;
import com.calvalio.TAT.model.Message;
import com.calvalio.TAT.ui.CircleTransformation;
import com.calvalio.TAT.util.CharSequenceUtils;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.TransitBitmaps;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

public class ChatMessageAdapter extends FirebaseListAdapter {

    /**
     * Social id of the signed-in user. While it is null, isOutgoing returns false, so every
     * message renders as incoming.
     */
    private String currentUserId;
    /**
     * Stop names shown in a row's announcement area, keyed by the message's Firebase key. The map
     * is shared by all binds, so an entry can follow its sender group forward as later rows are
     * bound.
     */
    private Map<String, String> announcements = new HashMap<>();

    public ChatMessageAdapter(Activity ctx, Query query) {
        super(ctx, Message.class, R.layout.cell_chat_message, query);
    }

    /**
     * Changing the user changes which rows count as outgoing, so the list is redrawn right away.
     */
    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
        super.notifyDataSetChanged();
    }

    protected void bindView(int position, View view, Message message) {
        TextView textView = (TextView) view.findViewById(R.id.message_content);
        textView.setText(message.getContent());

        // The message text sits inside the bubble layout; the gravity and tinted background are
        // applied to this parent further down.
        View messageLayout = (View) textView.getParent();
        View theirAvatar = view.findViewById(R.id.his_avatar);
        TextView nameLocation = (TextView) view.findViewById(R.id.name_location);
        int layoutGravity;
        int backgroundResourceId;

        boolean ours = isOutgoing(message);
        // Outgoing messages sit on the right with black text and no avatar or byline. Incoming
        // ones get an avatar, a byline and the sender's text colour.
        if (ours) {
            layoutGravity = Gravity.RIGHT;
            theirAvatar.setVisibility(View.GONE);
            backgroundResourceId = R.drawable.chat_bubble_outgoing;
            textView.setTextColor(Color.BLACK);
            nameLocation.setVisibility(View.GONE);
        } else {
            layoutGravity = Gravity.LEFT;
            String url = message.getAvatarUrl();
            theirAvatar.setVisibility(View.VISIBLE);
            // The time uses the default locale's short format. The location variant of the byline
            // is used only when the message has a non-empty location name.
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(message.getTimestamp());
            String bylineText;
            if (!CharSequenceUtils.isEmpty(message.getLocationName())) {
                bylineText = view.getContext().getString(R.string.by_user_near_location_at, message.getDisplayName(), message.getLocationName(), time);
            } else {
                bylineText = view.getContext().getString(R.string.by_user_far_away_at, message.getDisplayName(), time);
            }
            SpannableString nameLoc = new SpannableString(bylineText);
            // Bolds the first occurrence of the display name inside the formatted byline, wherever
            // the string resource places it.
            int nameStart = bylineText.indexOf(message.getDisplayName());
            nameLoc.setSpan(new StyleSpan(Typeface.BOLD), nameStart, nameStart + message.getDisplayName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameLocation.setText(nameLoc);
            nameLocation.setVisibility(View.VISIBLE);
            backgroundResourceId = R.drawable.chat_bubble_incoming;
            // A text colour of 0 is treated as unset and falls back to black.
            if (message.getTextColor() != 0) {
                textView.setTextColor(message.getTextColor());
            } else {
                textView.setTextColor(Color.BLACK);
            }
            // Without a stored avatar url, one is built from the sender's social id. Picasso then
            // loads it and crops it to a circle.
            if (CharSequenceUtils.isEmpty(url))
                url = TransitBitmaps.getAvatarUrl(message.getSocialId());
            Picasso.with(view.getContext())
                    .load(url)
                    .transform(new CircleTransformation())
                    .into((ImageView) theirAvatar);
        }
        ((FrameLayout.LayoutParams) messageLayout.getLayoutParams()).gravity = layoutGravity;
        // The separator is decided before grouping because a time header breaks a run of
        // same-sender messages. Row 0 always gets a header.
        boolean showSeparator = needsTimeSeparator(position);
        if (showSeparator)
            showTimeSeparator(view, message);
        if (position > 0) {
            Message previousMessage = (Message) super.getItem(position - 1);
            if (!showSeparator) {
                // A previous message with a null social id never groups, even with another null-id
                // message.
                boolean sameUser =
                        previousMessage.getSocialId() != null
                                && previousMessage.getSocialId().equals(message.getSocialId());
                // A continued message drops the avatar and top padding and uses the grouped bubble
                // drawable. Otherwise a 20dp top padding separates it from another sender.
                if (sameUser) {
                    theirAvatar.setVisibility(View.GONE);
                    view.setPadding(0, 0, 0, 0);
                    backgroundResourceId = ours ? R.drawable.chat_bubble_outgoing_grouped : R.drawable.chat_bubble_incoming_grouped;
                } else {
                    view.setPadding(0, (int) DisplayUnits.dipToPx(20, view.getResources()), 0, 0);
                }
                // Hidden explicitly because the recycled cell may have shown a separator for an
                // earlier row.
                view.findViewById(R.id.time_separator).setVisibility(View.GONE);
            } else {
                view.setPadding(0, (int) DisplayUnits.dipToPx(20, view.getResources()), 0, 0);
            }
        }
        // Looks ahead: if the next row continues this sender's group (same id and no time header
        // before it), this row's byline is hidden, so only the group's last row shows it.
        if (position + 1 < super.getCount()) {
            Message nextMessage = (Message) super.getItem(position + 1);
            boolean sameUser =
                    nextMessage.getSocialId() != null
                            && nextMessage.getSocialId().equals(message.getSocialId())
                            && !needsTimeSeparator(position + 1);
            if (sameUser) {
                nameLocation.setVisibility(View.GONE);
                // The announcement moves down to the last message of the group
                if (announcements.containsKey(message.getFirebaseKey())) {
                    String stop = announcements.remove(message.getFirebaseKey());
                    announcements.put(nextMessage.getFirebaseKey(), stop);
                }
            }
        }

        // A background colour of 0 means unset and selects the default colour for the bubble's
        // side.
        int bgcolor = message.getBackgroundColor();
        if (bgcolor == 0)
            bgcolor = ContextCompat.getColor(view.getContext(),
                    ours ? R.color.outgoing_bubble_color : R.color.incoming_bubble_color);
        tintBubble(backgroundResourceId, bgcolor, messageLayout);
        String stopName = announcements.get(message.getFirebaseKey());
        View stopContainer = view.findViewById(R.id.chat_announcement);
        // The span starts at text.length() - stopName.length(), which is 0 here, so the whole stop
        // name is bold.
        if (!CharSequenceUtils.isEmpty(stopName)) {
            SpannableString text = new SpannableString(stopName);
            text.setSpan(new StyleSpan(Typeface.BOLD), text.length() - stopName.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) view.findViewById(R.id.chat_announcement_stop)).setText(text);
            stopContainer.setVisibility(View.VISIBLE);
        } else {
            stopContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Example: timestamps 12:00:00 and 12:31:00 differ by 1,860,000 ms, which is above 1,800,000,
     * so the later row gets a header.
     */
    private boolean needsTimeSeparator(int position) {
        boolean needsSeparator;
        if (position > 0) {
            Message current = (Message) super.getItem(position);
            Message previous = (Message) super.getItem(position - 1);
            // More than 30 minutes between two messages
            needsSeparator = (current.getTimestamp() - previous.getTimestamp()) > 1800000;
        } else {
            needsSeparator = true;
        }
        return needsSeparator;
    }

    /**
     * Uppercases the relative date-time text and bolds it up to two characters before the first
     * colon. For "YESTERDAY, 10:30" the colon is at index 13, so indices 0 to 11 cover "YESTERDAY,
     * ". A missing colon, or one at index 2 or lower, leaves the text plain.
     */
    private void showTimeSeparator(View view, Message message) {
        TextView separatorView = ((TextView) view.findViewById(R.id.time_separator));
        separatorView.setVisibility(View.VISIBLE);
        CharSequence time = DateUtils.getRelativeDateTimeString(separatorView.getContext(), message.getTimestamp(), DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_TIME);
        String timeString = time.toString().toUpperCase();
        int timeIndex = timeString.indexOf(":");
        SpannableString timeSpan = new SpannableString(timeString);
        if (timeIndex > 2)
            timeSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, timeIndex - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        separatorView.setText(timeSpan);
    }

    public boolean isOutgoing(Message message) {
        return currentUserId != null && currentUserId.equals(message.getSocialId());
    }

    /**
     * SRC_IN keeps the drawable's shape and alpha but paints it in the given colour. A null
     * drawable leaves the background unchanged.
     */
    private void tintBubble(int resId, int color, View chatMessage) {
        Drawable drawable = ContextCompat.getDrawable(chatMessage.getContext(), resId);
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            chatMessage.setBackgroundDrawable(drawable);
        }
    }

    /**
     * The cast assumes every model from the query is a Message, matching the class passed to the
     * superclass constructor.
     */
    @Override
    protected void populateView(int position, View view, FirebaseModel model) {
        bindView(position, view, (Message) model);
    }
}
