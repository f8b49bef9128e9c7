/*
 * A card that inflates a layout with an image, title and message and fills them from XML
 * attributes or from its setters.
 */
package com.lorrenix.subscriber.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.utils.ResourcesUtil;

import timber.log.Timber;

public class ServiceItemView extends CardView {

    private ImageView ivImage;
    private TextView tvTitle;
    private TextView tvMessage;

    public ServiceItemView(final Context context) {
        this(context, null);
    }

    public ServiceItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ServiceItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.item_service, this, true);

        // The background comes from a colour state list, so its colour can change with the card's
        // state.
        setCardBackgroundColor(ContextCompat.getColorStateList(getContext(), R.color.selector_white_to_dark));
        setRadius(ResourcesUtil.getDimensionPixelSize(getContext(), R.dimen.default_corners));
        setMinimumHeight(ResourcesUtil.getDimensionPixelSize(getContext(), R.dimen.iser_height));

        // The views must be looked up before extractAttributes runs, because its setters write
        // into them.
        initViews();
        extractAttributes(attrs);
    }

    private void initViews() {
        ivImage = findViewById(R.id.iser_image);
        tvTitle = findViewById(R.id.iser_title);
        tvMessage = findViewById(R.id.iser_message);
    }

    private void extractAttributes(AttributeSet attrs) {
        // attrs is null when the view is built in code, and then no attributes are read.
        if (attrs != null) {
            final TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ServiceItemView, 0, 0);
            try {
                setImage(typedArray.getDrawable(R.styleable.ServiceItemView_isi_image));
                // getString and getDrawable return null for attributes that are not set, which
                // leaves the text empty and the image cleared.
                setTitle(typedArray.getString(R.styleable.ServiceItemView_isi_title));
                setMessage(typedArray.getString(R.styleable.ServiceItemView_isi_message));
            } catch (RuntimeException e) {
                Timber.e(e);
            } finally {
                typedArray.recycle();
            }
        }
    }

    public void setImage(final Drawable image) {
        ivImage.setImageDrawable(image);
    }

    public void setTitle(final String title) {
        tvTitle.setText(title);
    }

    public void setMessage(final String message) {
        tvMessage.setText(message);
    }

}
