/*
 * Shows the device's images in a horizontal list and hands the ones the user ticks, up to
 * maxImages, to an ImagePickerCallback. Images load only once read-storage permission is held.
 * onResume either asks for the permission or fills an empty adapter, and the permission result
 * either fills the adapter or closes the sheet. Tapping an image toggles it in ImagePickerAdapter
 * and relabels the attach button with the count; attach passes the adapter's selection on and
 * dismisses.
 */
package com.lorrenix.subscriber.dialogs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.ImagePickerAdapter;
import com.lorrenix.subscriber.helpers.MediaHelper;
import com.lorrenix.subscriber.helpers.SuperToast;

import java.util.List;

/**
 * A dialog to let the user trigger image select.
 */

public class ImagePickerDialog extends BottomSheetDialogFragment {

    public static final String TAG = "ImagePickerDialog";

    /**
     * Matches the result in onRequestPermissionsResult to the request sent from onResume.
     */
    private static final int RC_READ_STORAGE_PERMISSION = 100;

    private int maxImages;

    private ImagePickerCallback callback;

    private RecyclerView recyclerView;
    private ImagePickerAdapter adapter;
    private TextView btnAttachImages;

    public static ImagePickerDialog newInstance(ImagePickerCallback imagePickerCallback, int maxImages) {

        return new ImagePickerDialog(imagePickerCallback, maxImages);
    }

    /**
     * Used when the framework re-creates the picker, e.g. after a rotation; onCreate takes the
     * callback back from the fragment that showed it.
     */
    public ImagePickerDialog() {
    }

    /**
     * The limit is kept in the arguments, so it outlives a re-creation.
     */
    public ImagePickerDialog(ImagePickerCallback imagePickerCallback, int maxImages) {
        // Held only in this field, so a re-created picker relies on onCreate to find it again.
        callback = imagePickerCallback;
        Bundle arguments = new Bundle();
        arguments.putInt("max_images", maxImages);
        setArguments(arguments);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxImages = requireArguments().getInt("max_images");
        // Only a parent fragment is tried; if there is none, or it does not implement the
        // callback, the field stays null and attach just closes the sheet.
        if (callback == null && getParentFragment() instanceof ImagePickerCallback) {
            callback = (ImagePickerCallback) getParentFragment();
        }
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_image_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.dip_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The click handler expects each item view's tag to be its image Uri.
        adapter = new ImagePickerAdapter(maxImages, v -> onImageClicked((Uri) v.getTag()));
        recyclerView.setAdapter(adapter);

        btnAttachImages = view.findViewById(R.id.dip_attach);
        btnAttachImages.setOnClickListener(v -> onAttachClicked());

        view.findViewById(R.id.dip_cancel).setOnClickListener(v -> dismiss());
    }

    private void onAttachClicked() {
        // Null after a re-creation without a matching parent; the selection is then dropped.
        if (callback != null) {
            callback.onImagesSelected(adapter.getSelectedImages());
        }
        dismiss();
    }

    private void onImageClicked(Uri imageUri) {
        // A false result is reported as the maxImages limit being reached, and the label is left
        // unchanged.
        if (adapter.onItemClicked(imageUri)) {
            int selectedImagesCount = adapter.getSelectedImages().size();
            // With 2 images selected the button shows the attach-count text formatted with 2; with
            // zero it falls back to the plain label.
            if (selectedImagesCount > 0) {
                btnAttachImages.setText(getString(R.string.attach_count_images, selectedImagesCount));
            } else {
                btnAttachImages.setText(R.string.attach_images);
            }
        } else {
            SuperToast.show(getContext(), getString(R.string.error_max_images_reached, maxImages), R.style.ToastInfo);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume because the permission can be revoked while the sheet is in the
        // background. When the permission is held, the empty-adapter test keeps later resumes from
        // reloading the gallery over the current one.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Requested through the fragment, so the answer comes back to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    RC_READ_STORAGE_PERMISSION);
        } else if (adapter.getItemCount() == 0) {
            // already grantedPermission
            // Init images gallery.
            adapter.setImages(MediaHelper.getAllShownImagesPath(getActivity()));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because only one permission is requested; an empty array
        // from a cancelled request counts as a denial.
        if (requestCode == RC_READ_STORAGE_PERMISSION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                adapter.setImages(MediaHelper.getAllShownImagesPath(getActivity()));
            } else {
                // permission denied
                SuperToast.show(getContext(), R.string.error_image_read_external_storage_permission_not_granted, R.style.ToastError);
                // Without the permission there is nothing to show, so the picker closes after the
                // error toast.
                dismiss();
            }
        }
    }


    /**
     * Callback for image selection.
     */
    public interface ImagePickerCallback {
        /**
         * Get a set of Uris for each image selected.
         * @param chosenImages Uri set.
         */
        void onImagesSelected(List<Uri> chosenImages);
    }
}
