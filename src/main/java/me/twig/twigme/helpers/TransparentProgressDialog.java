/*
 * Builds a dialog with no title and a transparent window whose only content is an ImageView of the
 * given drawable resource.
 */
package me.twig.twigme.helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

/**
 * A dialog without frame that shows one drawable while work runs.
 */
public class TransparentProgressDialog extends Dialog {

    public TransparentProgressDialog(Context context, int drawable) {
        super(context);
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(drawable);
        setContentView(imageView);
    }
}
