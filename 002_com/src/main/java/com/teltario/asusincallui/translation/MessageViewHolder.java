/*
 * Shows one translated message as a chat bubble. Remote messages sit at the start edge with the
 * "to" bubble, local ones at the end with the "from" bubble, and each shows its before and after
 * texts. For a remote message with isShowAnim set, a newly created animated vector icon is shown
 * and restarted from its end callback so that it loops; in every other case the icon is hidden.
 * setItemPadding changes only the top padding, depending on whether the row above is an advisory.
 */
package com.teltario.asusincallui.translation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.teltario.asusincallui.R;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    private final Context context;
    private final Resources resources;

    private final View parentView;
    private final View containerView;
    private final View textContainer;
    private final TextView beforeTextView;
    private final TextView afterTextView;
    private final ImageView readAnimView;

    /**
     * Creates a new instance of {@link MessageViewHolder}.
     *
     * @param view The item view.
     */
    public MessageViewHolder(Context context, View view) {
        super(view);

        this.context = context;
        resources = context.getResources();

        parentView = view.findViewById(R.id.message_parent);
        containerView = view.findViewById(R.id.message_container);
        textContainer = view.findViewById(R.id.text_container);
        beforeTextView = view.findViewById(R.id.message_before);
        afterTextView = view.findViewById(R.id.message_after);

        readAnimView = view.findViewById(R.id.read_anim);
    }

    /**
     * Static accessor that the anonymous callback in bindMessage uses to reach this holder's icon
     * view.
     */
    static ImageView getReadAnimView(MessageViewHolder holder) {
        return holder.readAnimView;
    }

    public void bindMessage(TranslationMessage message) {
        // Setting gravity needs the container to sit in a LinearLayout; the cast throws otherwise.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) containerView.getLayoutParams();
        params.gravity = message.isRemote ? Gravity.START : Gravity.END;
        containerView.setLayoutParams(params);
        beforeTextView.setText(message.getBeforeText());
        afterTextView.setText(message.getAfterText());
        if (message.isRemote) {
            textContainer.setBackgroundResource(R.drawable.asus_translation_message_bubble_to);
            // A new drawable is created on every remote bind, so a recycled holder never keeps the
            // animation of an earlier message.
            AnimatedVectorDrawableCompat animatedDrawable = AnimatedVectorDrawableCompat
                    .create(context, R.drawable.asus_translation_ic_read_animated);
            if (animatedDrawable != null) {
                Animatable2Compat.AnimationCallback animationCallback = new Animatable2Compat.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        // The restart is posted to the view rather than run inside the end
                        // callback. It repeats for as long as this callback stays registered on
                        // the drawable.
                        MessageViewHolder.getReadAnimView(MessageViewHolder.this).post(animatedDrawable::start);
                    }
                };
                if (message.isShowAnim) {
                    readAnimView.setVisibility(View.VISIBLE);
                    readAnimView.setImageDrawable(animatedDrawable);
                    animatedDrawable.registerAnimationCallback(animationCallback);
                    animatedDrawable.start();
                    // Returns early so the icon stays visible; every other path falls through to
                    // hiding it.
                    return;
                } else {
                    animatedDrawable.unregisterAnimationCallback(animationCallback);
                    animatedDrawable.stop();
                }
            }
        } else {
            textContainer.setBackgroundResource(R.drawable.asus_translation_message_bubble_from);
        }
        readAnimView.setVisibility(View.GONE);
    }

    /**
     * Changes the item padding.
     *
     * @param previousIsAdvisory To check if the previous message is {@code advisory}.
     */
    public void setItemPadding(boolean previousIsAdvisory) {
        // Only the top padding varies; left, right and bottom are set to 0.
        int padding = previousIsAdvisory
                ? resources.getDimensionPixelSize(R.dimen.asus_translation_list_item_extra_space)
                : resources.getDimensionPixelSize(R.dimen.asus_translation_list_item_space);
        parentView.setPadding(0, padding, 0, 0);
    }
}
