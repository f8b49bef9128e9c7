/*
 * Binds an image Uri to a grid cell. Glide loads the image resized to bounds read once from
 * resources in the constructor, and the two-argument populate also shows or hides a selection
 * overlay; the Uri is kept as the cell's tag.
 */
package com.lorrenix.subscriber.adapters.viewholders;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.utils.ResourcesUtil;

public class ImagePickerViewHolder extends CustomViewHolder<Uri> {

    private ImageView imageView;
    private ViewGroup vgSelected;

    /**
     * Fixed per holder and passed to Glide's override, so the loaded image is sized to these pixel
     * dimensions rather than the full source.
     */
    private final int maxImageWidth;
    private final int maxImageHeight;

    public ImagePickerViewHolder(View itemView) {
        super(itemView);

        this.imageView = (ImageView) itemView.findViewById(R.id.iip_image_view);
        this.vgSelected = (ViewGroup) itemView.findViewById(R.id.iip_selected);

        Context context = itemView.getContext();

        maxImageWidth = ResourcesUtil.getDimensionPixelSize(context, R.dimen.dip_image_width);
        maxImageHeight = ResourcesUtil.getDimensionPixelSize(context, R.dimen.dip_image_height);
    }

    /**
     * Calling the one-argument populate alone leaves the overlay as the previous binding set it.
     */
    public void populate(Uri uri, boolean selected) {
        populate(uri);

        vgSelected.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    @Override
    public void populate(Uri uri) {
        itemView.setTag(uri);

        Glide.with(itemView)
                .load(uri)
                .apply(new RequestOptions()
                        .override(maxImageWidth, maxImageHeight))
                .into(imageView);
    }
}
