package com.draroro.imageview;

import android.content.Context;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

/**
 * ImageView that shows its image as a circle (RoundedImageView in oval mode) and can load an
 * image from a URL itself.
 */
public class CircularImageView extends RoundedImageView {

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOval(true);
    }

    public void setImageUrl(String url) {
        Picasso.with(getContext()).load(url).into(this);
    }
}
