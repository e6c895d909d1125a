/*
 * Builds an invitation dialog from dialog_novice_invite with an image, an optional title, three
 * action views and a close view. The Builder's setters store the image resource id, the title and
 * three DialogInterface listeners. create() applies them and wires each action to its listener
 * with a different button constant, so one shared listener can tell the actions apart. The close
 * view always cancels the dialog, while an action without a listener stays visible but does
 * nothing.
 */
package com.weldero.msater.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;

/**
 * 类描述：新手邀请函
 */
public class NoviceInviteDialog extends Dialog {

    public NoviceInviteDialog(Context context) {
        super(context);
    }

    public NoviceInviteDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        /**
         * Stays 0 if setImageResource is never called, and create() passes it to the ImageView
         * unchanged.
         */
        private int imageResId;
        /**
         * Clicks report BUTTON_POSITIVE for add-skill, BUTTON_NEGATIVE for share1 and
         * BUTTON_NEUTRAL for share2. None of the handlers dismisses the dialog.
         */
        private DialogInterface.OnClickListener addSkillListener,share1Listener,share2Listener;
        /**
         * Held on the Builder and reassigned on every create() call, so it refers to the image of
         * the most recently built dialog.
         */
        private ImageView imageView;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置图片
         */
        public Builder setImageResource(int resId) {
            this.imageResId = resId;
            return this;
        }

        /**
         * 设置添加技能的监听
         */
        public Builder setAddSkillListener(DialogInterface.OnClickListener listener) {
            this.addSkillListener = listener;
            return this;
        }

        /**
         * 设置标题
         */
        public Builder setTitle(String message) {
            this.title = message;
            return this;
        }

        /**
         * 设置分享一的监听
         */
        public Builder setShare1Listener(DialogInterface.OnClickListener listener) {
            this.share1Listener = listener;
            return this;
        }

        /**
         * 设置分享二的监听
         */
        public Builder setShare2Listener(DialogInterface.OnClickListener listener) {
            this.share2Listener = listener;
            return this;
        }

        /**
         * Handlers are attached only for listeners that are non-null at this point, but they read
         * the listener fields when clicked, so replacing a set listener later changes what an
         * existing dialog calls.
         */
        public NoviceInviteDialog create() {
            LayoutInflater inflater = null;
            try {
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
            }

            // instantiate the dialog with the custom Theme
            final NoviceInviteDialog dialog = new NoviceInviteDialog(context,
                    R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_novice_invite,
                    null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            imageView = ((ImageView) layout.findViewById(R.id.novice_invite_image));
            imageView.setImageResource(imageResId);

            //标题
            if (title != null) {
                ((TextView) layout.findViewById(R.id.novice_invite_title))
                .setText(title);
            }

            // Unlike the other dialogs here, a missing listener does not hide its view; the view
            // stays visible with no handler.
            if (addSkillListener != null) {
                ((TextView) layout.findViewById(R.id.novice_invite_add_skill))
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                addSkillListener.onClick(dialog,
                                        DialogInterface.BUTTON_POSITIVE);
                            }
                        });
            }

            if (share1Listener != null) {
                ((TextView) layout.findViewById(R.id.novice_invite_share1))
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                share1Listener.onClick(dialog,
                                        DialogInterface.BUTTON_NEGATIVE);
                            }
                        });
            }

            if (share2Listener != null) {
                ((TextView) layout.findViewById(R.id.novice_invite_share2))
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                share2Listener.onClick(dialog,
                                        DialogInterface.BUTTON_NEUTRAL);
                            }
                        });
            }

            // set the cancel button
            ((TextView) layout.findViewById(R.id.novice_invite_cancel))
                    .setOnClickListener(new View.OnClickListener() {
                        // cancel() runs any OnCancelListener set on the dialog and then dismisses
                        // it, without calling any of the three action listeners.
                        public void onClick(View v) {
                            dialog.cancel();
                        }
            });

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
