/*
 * Shows a dialog without a title that holds three social buttons, each wired to open a page.
 * bindSocialButtons can also be called on its own with any Dialog or View whose layout holds the
 * same button ids. Each click first tries an app-specific URI; if starting that activity throws,
 * it opens the matching web address instead.
 */
package ru.gg.lib.social;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import ru.gg.lib.R;

public class SocialDialog extends Dialog {

    public SocialDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.social_dialog);
        // Binding runs after setContentView because the buttons are looked up in the layout set
        // just above.
        bindSocialButtons(getContext(), this);
    }

    /**
     * parent must be a Dialog or a View; any other object makes the method return without binding
     * anything. context is final because the click listeners capture it.
     */
    public static void bindSocialButtons(final Context context, Object parent) {
        ImageView fb = null;
        ImageView vk = null;
        ImageView gplus = null;
        if (parent instanceof Dialog) {
            fb = (ImageView) ((Dialog) parent).findViewById(R.id.social_fb_button);
            vk = (ImageView) ((Dialog) parent).findViewById(R.id.social_vk_button);
            gplus = (ImageView) ((Dialog) parent).findViewById(R.id.social_gplus_button);
        } else if (parent instanceof View) {
            fb = (ImageView) ((View) parent).findViewById(R.id.social_fb_button);
            vk = (ImageView) ((View) parent).findViewById(R.id.social_vk_button);
            gplus = (ImageView) ((View) parent).findViewById(R.id.social_gplus_button);
        } else {
            return;
        }
        // Each of the three listeners follows the same pattern. The app URI is tried first, and
        // any exception from startActivity, such as ActivityNotFoundException when no app handles
        // that scheme, switches to the web address.
        fb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/example.page"));
                    context.startActivity(intent);
                }
            }
        });
        vk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vk://vk.com/example.page"));
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.com/example.page"));
                    context.startActivity(intent);
                }
            }
        });
        gplus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("gplus://plus.google.com/000000000000000000000"));
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://plus.google.com/000000000000000000000"));
                    context.startActivity(intent);
                }
            }
        });
    }

}
