/*
 * Lets the user attach photos to one question, from the camera or a picker dialog, shows each
 * photo as a row, and uploads, processes or deletes it on the server in background tasks. Each
 * row's view is tagged with an ImageViewHolder, and the holder's ImageAnswer is what
 * getImageAnswers reads back. Every running task sits in ongoingTasks, and that count decides when
 * the start and end broadcasts go out and whether validate passes. The folder name returned by a
 * successful upload is kept in a shared field and sent with later uploads. For appliance reports,
 * each successful upload is followed by a processing call whose result is broadcast once no task
 * remains.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.SuperConfig;
import com.lorrenix.subscriber.dialogs.ImagePickerDialog;
import com.lorrenix.subscriber.entities.ImageAnswer;
import com.lorrenix.subscriber.entities.OcrMetadata;
import com.lorrenix.subscriber.entities.TaxonomyQuestion;
import com.lorrenix.subscriber.entities.requests.DeleteImageRequest;
import com.lorrenix.subscriber.entities.requests.OcrRequest;
import com.lorrenix.subscriber.entities.requests.UploadImageRequest;
import com.lorrenix.subscriber.entities.responses.ResponseMessage;
import com.lorrenix.subscriber.entities.responses.UploadImageResponse;
import com.lorrenix.subscriber.helpers.ImageUploadStatus;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;
import com.lorrenix.subscriber.utils.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class QuestionImagesFragment extends Fragment implements ImagePickerDialog.ImagePickerCallback {

	/**
	 * Request codes that tell the camera result and the two permission callbacks apart.
	 */
	private static final int RC_CAMERA_IMAGE = 101;
	private static final int RC_WRITE_EXTERNAL_STORAGE_PERMISSION = 102;
	private static final int RC_CAMERA_PERMISSION = 103;

	/**
	 * Holds the latest successful processing result; a failed processing call leaves the earlier
	 * value in place.
	 */
	private OcrMetadata ocrMetadata;
	private TaxonomyQuestion question;
	/**
	 * Starts as null or as the folder of the preloaded answers, and is then replaced by each
	 * successful upload's folder, so later uploads and the host both see the most recent one.
	 */
	private String folderName;
	private boolean isApplianceType;
	/**
	 * Set before the camera starts and read when its result arrives, which can be after the
	 * fragment was rebuilt, so it is kept in the saved state.
	 */
	private Uri cameraImageUri;

	private ViewGroup vgImagesContainer;
	private View btnAddImage;
	private TextView tvLabel;

	/**
	 * Answers to show when the view is built; they must be set before onCreateView to appear.
	 */
	private List<ImageAnswer> preloadedAnswers;
	/**
	 * Holds upload, processing and delete tasks alike, from onPreExecute until they finish or are
	 * cancelled.
	 */
	private List<AsyncTask> ongoingTasks = new ArrayList<AsyncTask>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_question_images, container, false);

		// Arguments are used only on first creation; after that the saved state carries the same
		// two keys, written in onSaveInstanceState, and the camera photo's location.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			question = savedInstanceState.getParcelable("question");
			isApplianceType = savedInstanceState.getBoolean("report_type_appliance", false);
			cameraImageUri = savedInstanceState.getParcelable("camera_image_uri");
		}
		// Tags the root view with its question.
		v.setTag(question);
		initViews(v);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("question", question);
		outState.putBoolean("report_type_appliance", isApplianceType);
		outState.putParcelable("camera_image_uri", cameraImageUri);
		super.onSaveInstanceState(outState);
	}

	private void initViews(View view) {
		tvLabel = (TextView) view.findViewById(R.id.fqi_label);
		tvLabel.setText(question.getLabel());
		// The "optional" suffix is added only for questions that are not required and only outside
		// appliance reports.
		if (!question.isRequired() && !isApplianceType) {
			tvLabel.append(" ");
			tvLabel.append(getString(R.string.optional_in_brackets));
		}

		vgImagesContainer = (ViewGroup) view.findViewById(R.id.fqi_images_container);

		btnAddImage = view.findViewById(R.id.fqi_add_image);
		btnAddImage.setOnClickListener(v -> onAddImagesClicked());

		populatePreloadImageAnswers();
	}

	public void populatePreloadImageAnswers() {
		if (Util.isListEmpty(preloadedAnswers)) {
			return;
		}

		// With several answers the last one's folder wins, since each pass overwrites folderName.
		for (ImageAnswer imageAnswer : preloadedAnswers) {
			// A rebuilt fragment takes its folder from the answers uploaded before.
			folderName = imageAnswer.getFolderName();
			ViewGroup vg = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.item_question_image, vgImagesContainer, false);
			vgImagesContainer.addView(vg);

			ImageViewHolder listenerImageViewHolder = new ImageViewHolder(vg, imageAnswer);
			listenerImageViewHolder.btnRemove.setOnClickListener(view -> {
				new DeleteImageTask(listenerImageViewHolder).execute();
			});

			Glide.with(getContext()).load(listenerImageViewHolder.imageAnswer.getImageUri()).into(listenerImageViewHolder.imageView);
		}

		// Cleared so that building the view again does not add the same rows twice.
		preloadedAnswers = null;
	}

	private void onAddImagesClicked() {
		// At most 3 images per question
		if (SuperConfig.MAX_NUMBER_OF_IMAGE_PER_QUESTION == getImageAnswers().size()) {
			SuperToast.show(getContext(), getString(R.string.error_max_images_reached, SuperConfig.MAX_NUMBER_OF_IMAGE_PER_QUESTION),
					R.style.ToastInfo);

			return;
		}

		// Without any camera the choice dialog is skipped and the picker opens at once.
		if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			openImagePicker();

			return;
		}

		// The item order must match the indexes 0, 1 and 2 handled in
		// onAddImagesDialogItemClicked.
		final CharSequence[] items = {getString(R.string.take_photo), getString(R.string.choose_from_library), getString(R.string.cancel)};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.add_a_photo);
		builder.setItems(items, (dialog, which) -> onAddImagesDialogItemClicked(dialog, which));
		builder.show();
	}

	private void openImagePicker() {
		// Caps the picker at the room left, so with a limit of 3 and one row shown the picker
		// allows 2.
		int maxAllowed = SuperConfig.MAX_NUMBER_OF_IMAGE_PER_QUESTION - getImageAnswers().size();
		ImagePickerDialog.newInstance(this::onImagesSelected, maxAllowed).show(getChildFragmentManager(), "ImagePickerDialog");
	}

	private void onAddImagesDialogItemClicked(DialogInterface dialog, int item) {
		switch (item) {
			case 0:
				takeAPhoto();
				break;
			case 1:
				openImagePicker();
				break;
			case 2:
			default:
				dialog.dismiss();
				break;
		}
	}

	@Override
	public void onImagesSelected(final List<Uri> images) {
		uploadImages(images);
	}

	/**
	 * The storage permission is checked first; once it is granted the permission callback calls
	 * this again and the camera starts.
	 */
	private void takeAPhoto() {
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_WRITE_EXTERNAL_STORAGE_PERMISSION);
		} else {
			getImageFromCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == RC_WRITE_EXTERNAL_STORAGE_PERMISSION) {
			// On a grant either permission re-enters takeAPhoto, which checks storage again and
			// then opens the camera; on a denial only a toast is shown.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takeAPhoto();
			} else {
				SuperToast.show(getContext(), R.string.error_image_write_external_storage_permission_not_granted, R.style.ToastError);
			}
		}

		if (requestCode == RC_CAMERA_PERMISSION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takeAPhoto();
			} else {
				SuperToast.show(getContext(), R.string.error_image_camera_permission_not_granted, R.style.ToastError);
			}
		}
	}

	/**
	 * The timestamp prefix plus the digits createTempFile adds keep names unique within the app's
	 * external pictures folder.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
		);
	}

	private void getImageFromCamera() {

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Returns silently when no app can take the photo.
		if (cameraIntent.resolveActivity(getActivity().getPackageManager()) == null) {
			return;
		}

		try {
			File file = createImageFile();
			if (file == null) {
				return;
			}

			// The camera app writes the full image to this content URI, so onActivityResult can
			// upload it from the same URI.
			cameraImageUri = FileProvider.getUriForFile(getContext(), "com.lorrenix.subscriber.fileprovider", file);

			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			//start camera intent
			startActivityForResult(cameraIntent, RC_CAMERA_IMAGE);
		} catch (IOException e) {
			Timber.e(e);
		} catch (SecurityException e) {
			Timber.e(e);

			// A SecurityException here leads to asking for the camera permission, whose grant
			// starts the photo flow again.
			requestCameraPermission();
		}
	}

	/**
	 * If the camera permission is already granted, this restarts the photo flow straight away.
	 */
	private void requestCameraPermission() {
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_CAMERA_PERMISSION);
		} else {
			takeAPhoto();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed capture is ignored, and no row is added.
		if (requestCode == RC_CAMERA_IMAGE && resultCode == Activity.RESULT_OK) {
			addImageToGallery();

			uploadImage(cameraImageUri);
		}
	}

	private void uploadImages(List<Uri> images) {
		if (Util.isListEmpty(images)) {
			return;
		}

		for (Uri uri : images) {
			uploadImage(uri);
		}
	}

	/**
	 * The row is added and shown before its upload starts, so the user sees the photo at once.
	 */
	private void uploadImage(Uri image) {
		ViewGroup vg = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.item_question_image, vgImagesContainer, false);
		vgImagesContainer.addView(vg);

		ImageViewHolder listenerImageViewHolder = new ImageViewHolder(vg, image);
		listenerImageViewHolder.btnRemove.setOnClickListener(view -> {
			new DeleteImageTask(listenerImageViewHolder).execute();
		});

		// execute runs onPreExecute at once on this thread, so the task is in ongoingTasks before
		// this method returns.
		new UploadImageTask(listenerImageViewHolder).execute();
	}

	private void removeImageView(ImageViewHolder imageViewHolder) {
		int count = vgImagesContainer.getChildCount();
		// Index 0 is skipped, as in getImageAnswers and validate, because the first child is not
		// an image row.
		for (int i = 1; i < count; i++) {
			Object ivh = vgImagesContainer.getChildAt(i).getTag();
			// ImageViewHolder does not override equals, so this matches the exact holder stored as
			// the row's tag.
			if (imageViewHolder.equals(ivh)) {
				vgImagesContainer.removeViewAt(i);

				break;
			}
		}
	}

	private void addImageToGallery() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(cameraImageUri);
		getActivity().sendBroadcast(mediaScanIntent);
	}

	/**
	 * Returns false while any upload, processing or delete task is running, whatever the question.
	 */
	public boolean validate() {
		if (ongoingTasks.size() > 0) {
			return false;
		}

		if (!question.isRequired()) {
			return true;
		}

		// A required question needs at least one image row besides the first child.
		return vgImagesContainer.getChildCount() > 1;
	}

	public String getFolderName() {
		return folderName;
	}

	public List<ImageAnswer> getImageAnswers() {
		List<ImageAnswer> imageAnswers = new ArrayList<ImageAnswer>();

		int count = vgImagesContainer.getChildCount();
		// Rows whose upload is still running are included, so their answers may not yet carry a
		// folder or image name.
		for (int i = 1; i < count; i++) {
			ImageViewHolder ivh = (ImageViewHolder) vgImagesContainer.getChildAt(i).getTag();

			imageAnswers.add(ivh.imageAnswer);
		}

		return imageAnswers;
	}

	public void setPreloadedAnswers(List<ImageAnswer> preloadedAnswers) {
		this.preloadedAnswers = preloadedAnswers;
	}

	/**
	 * cancel(true) interrupts the background work; each task's onCancelled then cancels its
	 * network call, removes its row and leaves ongoingTasks.
	 */
	public void cancelUpload() {
		for (AsyncTask asyncTask : ongoingTasks) {
			asyncTask.cancel(true);
		}
	}

	/**
	 * Pairs an image row's views with its answer and sets itself as the row's tag, which is how
	 * the container's children are mapped back to answers.
	 */
	private class ImageViewHolder {
		private ImageView imageView;
		private View btnRemove;
		private ImageAnswer imageAnswer;

		public ImageViewHolder(ViewGroup viewGroup, Uri imageUri) {
			imageView = (ImageView) viewGroup.findViewById(R.id.iqi_image);
			btnRemove = viewGroup.findViewById(R.id.iqi_image_remove);
			imageAnswer = new ImageAnswer(imageUri);

			viewGroup.setTag(this);
		}

		public ImageViewHolder(ViewGroup viewGroup, ImageAnswer imageAnswer) {
			imageView = (ImageView) viewGroup.findViewById(R.id.iqi_image);
			btnRemove = viewGroup.findViewById(R.id.iqi_image_remove);
			this.imageAnswer = imageAnswer;

			viewGroup.setTag(this);
		}
	}

	/**
	 * Base for the row tasks: it registers the task in ongoingTasks, dims the row and hides its
	 * remove button until the task ends, and subclasses must call super so the count stays right.
	 */
	private abstract class ImageActionTask<T> extends AsyncTask<Void, Void, Response<T>> {
		protected ImageViewHolder holder;
		protected Call<T> call;

		public ImageActionTask(ImageViewHolder holder) {
			this.holder = holder;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ongoingTasks.add(this);

			holder.imageView.setAlpha(0.6f);
			holder.btnRemove.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Response<T> response) {
			super.onPostExecute(response);

			ongoingTasks.remove(this);
		}

		/**
		 * A cancelled task removes its row whichever kind it is, including a delete that never
		 * reached the server.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (call != null) {
				call.cancel();
			}

			removeImageView(holder);
			ongoingTasks.remove(this);
		}
	}

	private class UploadImageTask extends ImageActionTask<UploadImageResponse> {

		public UploadImageTask(ImageViewHolder holder) {
			super(holder);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Glide.with(getContext()).load(holder.imageAnswer.getImageUri()).into(holder.imageView);

			// The task has already added itself in super.onPreExecute, so a size of 1 means no
			// other task is running; picking three images sends STARTED once, for the first.
			if (ongoingTasks.size() == 1) {
				Intent intent = new Intent("question_image_action");
				intent.putExtra("image_upload_status", ImageUploadStatus.STARTED);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
		}

		@Override
		protected Response<UploadImageResponse> doInBackground(Void... voids) {
			Uri uri = holder.imageAnswer.getImageUri();

			try {
				// Blocks until Glide decodes the image, which is why this runs in the background. The
				// row's context stays set if the fragment is detached meanwhile.
				Bitmap bitmap = Glide.with(holder.imageView.getContext()).asBitmap().load(uri).submit().get();

				String encodedImage = Util.encodeImage(bitmap);

				// The current folderName is sent, so a first upload with no folder yet sends null,
				// and later ones reuse the folder the last success returned.
				call = ServiceBuilder.getDispatchWS().uploadImage(new UploadImageRequest(encodedImage, question.getId(), folderName, Util.getMimeType(holder.imageView.getContext(), uri)));

				return call.execute();
			} catch (ExecutionException | InterruptedException | IOException e) {
				Timber.e(e);
			}

			// A null result is treated as a failed upload in onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(Response<UploadImageResponse> response) {
			super.onPostExecute(response);

			// A successful response without a body counts as a failure too, and its row is
			// removed.
			if (response != null && response.isSuccessful() && response.body() != null) {
				holder.imageView.setAlpha(1.0f);
				holder.btnRemove.setVisibility(View.VISIBLE);

				UploadImageResponse uploadImageResponse = response.body();
				// Every later upload uses this folder, as does getFolderName.
				folderName = uploadImageResponse.getFolderName();

				holder.imageAnswer.setFolderName(folderName);
				holder.imageAnswer.setImageName(uploadImageResponse.getImageName());

				// For appliance reports FINISHED is not sent here; the processing task keeps
				// ongoingTasks non-empty and sends its own broadcast when it finishes.
				if (isApplianceType) {
					new ProcessImageTask(holder, uploadImageResponse).execute();
				} else if (ongoingTasks.size() == 0) {
					Intent intent = new Intent("question_image_action");
					intent.putExtra("image_upload_status", ImageUploadStatus.FINISHED);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				}
			} else {
				removeImageView(holder);
				SuperToast.show(getContext(), R.string.error_image_upload, R.style.ToastError);
				// The batch ends here too, so listeners of STARTED hear that it stopped.
				if (ongoingTasks.size() == 0) {
					Intent intent = new Intent("question_image_action");
					intent.putExtra("image_upload_status", ImageUploadStatus.CANCELLED);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Asks the server to read data from an uploaded photo and broadcasts the last successful
	 * result once no task remains.
	 */
	private class ProcessImageTask extends ImageActionTask<OcrMetadata> {
		private final UploadImageResponse response;

		public ProcessImageTask(ImageViewHolder holder, UploadImageResponse response) {
			super(holder);
			this.response = response;
		}

		@Override
		protected Response<OcrMetadata> doInBackground(Void... voids) {
			try {
				// Builds "folder/image", so folder "abc" and image "x.jpg" give "abc/x.jpg".
				String photoName = response.getFolderName() + "/" + response.getImageName();
				OcrRequest request = new OcrRequest(SubscriberPrefs.getSubscriberNumber(), photoName);
				call = ServiceBuilder.getDispatchWS().getOcrInfo(request);

				return call.execute();
			} catch (IOException e) {
				Timber.e(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Response<OcrMetadata> response) {
			super.onPostExecute(response);

			holder.imageView.setAlpha(1.0f);
			holder.btnRemove.setVisibility(View.VISIBLE);

			// The row is restored whether or not processing worked; only a successful response
			// replaces ocrMetadata, whose body may be null.
			if (response != null && response.isSuccessful()) {
				ocrMetadata = response.body();
			}

			// Sent once no task remains, with the metadata extra only when some processing call
			// has succeeded before.
			if (ongoingTasks.size() == 0) {
				Intent intent = new Intent("question_image_action_processed");

				if (ocrMetadata != null) {
					intent.putExtra("ocr_metadata", ocrMetadata);
				}

				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
		}
	}

	/**
	 * Deletes the row's image on the server, using the image and folder names stored on its
	 * answer, which makes it work for preloaded rows as well.
	 */
	private class DeleteImageTask extends ImageActionTask<ResponseMessage> {

		public DeleteImageTask(ImageViewHolder holder) {
			super(holder);
		}

		@Override
		protected Response<ResponseMessage> doInBackground(Void... voids) {
			try {
				// Sends the folder stored on this image's answer, where its upload put it.
				call = ServiceBuilder.getDispatchWS().deleteImage(new DeleteImageRequest(holder.imageAnswer.getImageName(), question.getId(), holder.imageAnswer.getFolderName()));

				return call.execute();
			} catch (IOException e) {
				Timber.e(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Response<ResponseMessage> response) {
			super.onPostExecute(response);

			// On failure the row stays and its controls come back, so the user can try again.
			if (response != null && response.isSuccessful()) {
				removeImageView(holder);
			} else {
				SuperToast.show(getContext(), R.string.error_image_remove, R.style.ToastError);

				holder.imageView.setAlpha(1.0f);
				holder.btnRemove.setVisibility(View.VISIBLE);
			}
		}
	}

}
