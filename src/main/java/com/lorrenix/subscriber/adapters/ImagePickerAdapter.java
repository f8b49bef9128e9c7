/*
 * Displays image URIs in a RecyclerView and tracks which of them the user has picked, up to a
 * fixed maximum. The caller's click listener is set on every row view. onItemClicked toggles one
 * URI in the selection and redraws only that row. The selection list lives here, and
 * getSelectedImages hands out that same list.
 */
package com.lorrenix.subscriber.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.viewholders.ImagePickerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerAdapter extends RecyclerView.Adapter<ImagePickerViewHolder> {

    private final int maxImages;
    private List<Uri> images;
    private List<Uri> selectedImages;
    private View.OnClickListener onImageClickedListener;


    public ImagePickerAdapter(int maxImages, View.OnClickListener onImageClickedListener) {
        this.maxImages = maxImages;
        this.onImageClickedListener = onImageClickedListener;
        // Selection starts empty and keeps the order in which images were picked.
        selectedImages = new ArrayList<>();
    }

    @NonNull
    @Override
    public ImagePickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_picker, parent, false);
        itemView.setOnClickListener(onImageClickedListener);
        return new ImagePickerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ImagePickerViewHolder holder, int position) {
        Uri imgUri = images.get(position);
        // A row shows as selected when its URI equals one in the selection, compared with
        // Uri.equals.
        holder.populate(images.get(position), selectedImages.contains(imgUri));
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    public void setImages(List<Uri> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public List<Uri> getSelectedImages() {
        return selectedImages;
    }

    /**
     * Toggles the selection of the given image.
     *
     * @param selectedImageUri Image URI
     * @return true if item was clicked successfully, false if max items is reached.
     */
    public boolean onItemClicked(Uri selectedImageUri) {
        // The index is found before the toggle so that only this row is redrawn.
        int selectedIndex = images.indexOf(selectedImageUri);
        if (selectedImages.contains(selectedImageUri)) {
            selectedImages.remove(selectedImageUri);
        } else {
            // Only new picks are refused at the limit; removing a pick still works when the
            // selection is full. With maxImages 3 and three picked, a fourth URI returns false and
            // nothing is redrawn.
            if (selectedImages.size() >= maxImages) {
                return false;
            }
            selectedImages.add(selectedImageUri);
        }
        notifyItemChanged(selectedIndex);
        return true;
    }
}
