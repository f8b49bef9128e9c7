/*
 * Shows a dispatch's taxonomy questions as one view per question in a vertical container, keeps
 * the answers in the dispatch, and checks required ones before moving on to the appointment step.
 * initViews builds the views from the dispatch's question list. onResume fills them from the saved
 * answers and onPause writes them back. Image questions are hosted by child QuestionImagesFragment
 * instances, kept by question id. Two local broadcast receivers, registered in onCreateView and
 * unregistered in onDestroyView, drive the upload progress dialog and fill the model and serial
 * fields from OCR results. Every child view's tag is cast to its TaxonomyQuestion by the
 * population, collection, positioning and validation code.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.analytics.AnalyticsHelper;
import com.lorrenix.subscriber.customviews.EditTextQuestionView;
import com.lorrenix.subscriber.customviews.ErrorQuestionView;
import com.lorrenix.subscriber.customviews.SpinnerQuestionView;
import com.lorrenix.subscriber.dialogs.ProgressDialog;
import com.lorrenix.subscriber.dialogs.SuperPopupDialog;
import com.lorrenix.subscriber.entities.OcrMetadata;
import com.lorrenix.subscriber.entities.ReportType;
import com.lorrenix.subscriber.entities.TaxonomyAnswer;
import com.lorrenix.subscriber.entities.TaxonomyQuestion;
import com.lorrenix.subscriber.entities.TaxonomyQuestionOption;
import com.lorrenix.subscriber.entities.TaxonomyQuestionType;
import com.lorrenix.subscriber.helpers.ImageUploadStatus;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class QuestionsCdFragment
    extends CreateDispatchFragment
    implements KeyboardVisibilityEventListener {
    /**
     * Generated once per fragment instance and image question, and given to that question's
     * container, so its child fragment is attached by this id.
     */
    private final SparseIntArray imageFragmentViewIds = new SparseIntArray();
    /**
     * Handles "question_image_action_processed". It closes any open progress dialog. It then fills
     * the model and serial text fields from the OcrMetadata extra, or shows the failure dialog
     * when the extra is absent.
     */
    private final BroadcastReceiver ocrDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (uploadProgressDialog != null) {
                uploadProgressDialog.dismiss();
            }

            OcrMetadata ocrMetadata = intent.getParcelableExtra("ocr_metadata");
            if (ocrMetadata != null) {
                populateProcessedData(ocrMetadata);
                SuperToast.show(getContext(), R.string.image_upload_success_message, R.style.ToastSuccess);
            } else {
                showImageProcessingFailDialog();
            }
        }
    };
    /**
     * Handles "question_image_action". STARTED opens a new progress dialog. CANCELLED and FINISHED
     * close the current one, and FINISHED also shows a success toast.
     */
    private final BroadcastReceiver imageUploadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ImageUploadStatus imageUploadStatus = (ImageUploadStatus) intent.getSerializableExtra("image_upload_status");
            switch (imageUploadStatus) {
                case STARTED:
                    // Each STARTED replaces uploadProgressDialog with a new dialog, so later
                    // broadcasts only dismiss the most recent one.
                    showProgressDialog();
                    break;
                case CANCELLED:
                    if (uploadProgressDialog != null) {
                        uploadProgressDialog.dismiss();
                    }
                    break;
                case FINISHED:
                    if (uploadProgressDialog != null) {
                        uploadProgressDialog.dismiss();
                    }
                    SuperToast.show(getContext(), R.string.image_upload_success_message, R.style.ToastSuccess);
                    break;
                default:
                    break;
            }
        }
    };
    private ScrollView scrollView;
    private ViewGroup vgContainer;
    private View btnNext;

    /**
     * Image question fragments keyed by question id, used by validation, answer collection and
     * upload cancelling. It is recreated in initViews, so a rebuilt view starts with an empty map.
     */
    private SparseArray<QuestionImagesFragment> fragmentSparseArray;

    /**
     * Pixel size of default_margin, put back on the Next button's sides and bottom when the
     * keyboard hides.
     */
    private int defaultMargin;
    /**
     * Stays null until the first STARTED broadcast, which is why both receivers null-check it
     * before dismissing.
     */
    private ProgressDialog uploadProgressDialog;

    @Override
    protected void initViews(View v) {
        scrollView = v.findViewById(R.id.fq_cd_scroll_view);
        vgContainer = v.findViewById(R.id.fq_cd_container);
        btnNext = v.findViewById(R.id.fq_cd_next);
        btnNext.setOnClickListener((view) -> onNextClicked());

        defaultMargin = ResourcesUtil.getDimensionPixelSize(
                v.getContext(), R.dimen.default_margin);
        fragmentSparseArray = new SparseArray<>();

        // The listener is set on the host activity until this view is destroyed, and reports
        // keyboard changes to onVisibilityChanged.
        KeyboardVisibilityEvent.setEventListener(getActivity(), getViewLifecycleOwner(), this);
        // Must run after vgContainer and fragmentSparseArray are assigned above, since adding the
        // questions uses both.
        addQuestionViews();
    }

    @Override
    protected void onCreateViewFinished() {
        AnalyticsHelper.getInstance().trackEvent("Subscriber: View Taxonomy Questions");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so the receivers live only as long as
        // the fragment's view.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(imageUploadStatusReceiver, new IntentFilter("question_image_action"));
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(ocrDataReceiver, new IntentFilter("question_image_action_processed"));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so whatever the dispatch holds replaces the current view contents.
        populateAnswers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause lets the answers survive going to the next screen and coming back.
        collectAnswers();
    }


    /**
     * Only text and spinner children are filled here. Image containers get their answers through
     * setPreloadedAnswers when they are created.
     */
    private void populateAnswers() {
        for (int i = 0; i < vgContainer.getChildCount(); i++) {
            View child = vgContainer.getChildAt(i);

            if (child instanceof SpinnerQuestionView) {
                populateSpinnerAnswer(child);
            }
            if (child instanceof EditTextQuestionView) {
                populateEditTextAnswer(child);
            }
        }
    }

    /**
     * Scans every stored answer for this question's id, so if several match, the last one's value
     * stays. A null answer list leaves the text untouched, unlike the spinner, which resets.
     */
    private void populateEditTextAnswer(View child) {
        TaxonomyQuestion taxonomyQuestion = (TaxonomyQuestion) child.getTag();
        EditTextQuestionView myChild = (EditTextQuestionView) child;
        boolean exists = false;
        if (getDispatch().getTaxonomyAnswers() != null) {
            for (TaxonomyAnswer taxonomyAnswer : getDispatch().getTaxonomyAnswers()) {
                if (taxonomyAnswer.getTaxonomyQuestionId() == taxonomyQuestion.getId()) {
                    myChild.setText(taxonomyAnswer.getValue());
                    exists = true;
                }
            }
            // The text is cleared only when an answer list exists but has no entry for this
            // question.
            if (!exists) {
                myChild.setText("");
            }
        }
    }

    private void populateSpinnerAnswer(View child) {
        TaxonomyQuestion taxonomyQuestion = (TaxonomyQuestion) child.getTag();
        SpinnerQuestionView myChild = (SpinnerQuestionView) child;
        boolean exists = false;
        if (getDispatch().getTaxonomyAnswers() != null) {
            for (TaxonomyAnswer taxonomyAnswer : getDispatch().getTaxonomyAnswers()) {
                if (taxonomyAnswer.getTaxonomyQuestionId() == taxonomyQuestion.getId()) {
                    // The option is rebuilt from the stored answer id and value rather than looked
                    // up among the question's own options.
                    TaxonomyQuestionOption option = new TaxonomyQuestionOption(
                            taxonomyAnswer.getTaxonomyAnswerId(),
                            taxonomyAnswer.getValue());
                    myChild.setSelectedOption(option);
                    exists = true;
                }
            }
        }
        // Sits outside the null check, so a null answer list also resets the spinner to its
        // default option.
        if (!exists) {
            myChild.setDefaultSelectedOption();
        }
    }


    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageUploadStatusReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ocrDataReceiver);
        super.onDestroyView();
    }

    private void addQuestionViews() {
        // Clearing both the views and the old child fragments keeps image fragments from staying
        // attached to containers that no longer exist.
        vgContainer.removeAllViews();

        // Removing images fragments
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        // Questions are added in list order. Types other than the four handled get no view, so
        // they are never validated or answered.
        for (TaxonomyQuestion taxonomyQuestion : getDispatch().getTaxonomyQuestions()) {
            switch (taxonomyQuestion.getType()) {
                case TEXT_FIELD:
                case TEXT_AREA:
                    addEditTextQuestion(taxonomyQuestion);
                    break;
                case SELECT:
                    addSpinnerQuestion(taxonomyQuestion);
                    break;
                case UPLOAD:
                    addImageQuestion(taxonomyQuestion);
                    break;
                default:
                    break;
            }
        }
    }

    private void addEditTextQuestion(TaxonomyQuestion taxonomyQuestion) {
        EditTextQuestionView editTextQuestionView = new EditTextQuestionView(getContext());
        editTextQuestionView.setQuestion(taxonomyQuestion);
        if (taxonomyQuestion.isRequired()) {
            // Clears the error once a change reports a positive count. It never shows the error
            // again; that is left to checkValidity during validation.
            editTextQuestionView.addOnTextChangeListener((charSequence, i, i1, count) -> {
                if (count > 0) {
                    editTextQuestionView.showErrorMessage(false);
                }
            });
        }
        vgContainer.addView(editTextQuestionView);
    }

    private void addSpinnerQuestion(TaxonomyQuestion taxonomyQuestion) {
        SpinnerQuestionView spinnerQuestionView = new SpinnerQuestionView(getContext());
        spinnerQuestionView.setQuestion(taxonomyQuestion);
        if (taxonomyQuestion.isRequired()) {
            spinnerQuestionView.setOnItemSelectedListener((adapterView, view, i, l) -> {
                // Position 0 counts as no choice, so only picking a later item clears the error.
                if (i > 0) {
                    spinnerQuestionView.showErrorMessage(false);
                }
            });
        }
        vgContainer.addView(spinnerQuestionView);
    }

    private void addImageQuestion(TaxonomyQuestion taxonomyQuestion) {
        // setLabel changes the question object held in the dispatch's own list, so the appliance
        // label persists there too.
        if (getDispatch().getReportType() == ReportType.APPLIANCE) {
            taxonomyQuestion.setLabel(getString(R.string.ft_cd_appliance_image_question_label));
        }
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        QuestionImagesFragment questionImagesFragment = new QuestionImagesFragment();
        Bundle args = new Bundle();
        args.putParcelable("question", taxonomyQuestion);
        args.putBoolean("report_type_appliance", getDispatch().getReportType() == ReportType.APPLIANCE);
        questionImagesFragment.setArguments(args);

        FrameLayout layout = new FrameLayout(getContext());
        // SparseIntArray.get returns 0 for a missing key, and generateViewId never returns 0. So 0
        // means no id yet, and a rebuild reuses the same container id for the same question.
        if (imageFragmentViewIds.get(taxonomyQuestion.getId()) == 0) {
            imageFragmentViewIds.put(taxonomyQuestion.getId(), View.generateViewId());
        }
        layout.setId(imageFragmentViewIds.get(taxonomyQuestion.getId()));
        layout.setTag(taxonomyQuestion);
        // Position -1 appends to the end. For appliance reports, the image block goes just above
        // the "What is the model number?" question when that question's view is already added:
        // a model question at child index 3 inserts the block at child index 3. If the label
        // appears more than once, the last match wins.
        vgContainer.addView(layout, getImageQuestionPosition());

        // commitAllowingStateLoss lets the add go ahead even after the state has been saved, at
        // the cost of the add not being kept in that saved state.
        fragmentTransaction.add(layout.getId(), questionImagesFragment)
                .commitAllowingStateLoss();
        fragmentSparseArray.put(taxonomyQuestion.getId(), questionImagesFragment);
        // Commits run asynchronously, so the fragment receives its preloaded answers before it is
        // attached.
        questionImagesFragment.setPreloadedAnswers(getDispatch().getImageAnswers());
    }

    /**
     * Returns -1, meaning append, unless the report is an appliance one. Every existing child's
     * tag must be a question with a non-null label, or the cast or equals call throws.
     */
    private int getImageQuestionPosition() {
        int position = -1;
        if (getDispatch().getReportType() == ReportType.APPLIANCE) {
            for (int i = 0; i < vgContainer.getChildCount(); i++) {
                if (((TaxonomyQuestion) vgContainer.getChildAt(i).getTag()).getLabel().equals("What is the model number?")) {
                    position = i;
                }
            }
        }
        return position;
    }

    /**
     * Walks all children without stopping at the first failure, so every invalid view gets to show
     * its error. For example, two empty required fields both show errors and the result is false.
     * Upload questions are checked through their fragment whether or not they are required.
     */
    private boolean checkRequiredQuestionsValidity() {
        boolean isValid = true;
        for (int i = vgContainer.getChildCount() - 1; i >= 0; i--) {
            View childView = vgContainer.getChildAt(i);
            TaxonomyQuestion taxonomyQuestion = (TaxonomyQuestion) childView.getTag();
            if (taxonomyQuestion.getType() == TaxonomyQuestionType.UPLOAD &&
                    !fragmentSparseArray.get(taxonomyQuestion.getId()).validate()) {
                isValid = false;
            }
            if (taxonomyQuestion.isRequired()
                    && childView instanceof ErrorQuestionView) {
                ErrorQuestionView myChildView = (ErrorQuestionView) childView;
                if (!myChildView.checkValidity()) {
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    private void showProgressDialog() {
        // The Cancel button cancels uploads in every image fragment, shows a cancellation toast
        // and closes the dialog.
        uploadProgressDialog = new ProgressDialog(getContext());
        uploadProgressDialog.setTitle(R.string.dialog_image_uploading_title);
        uploadProgressDialog.setActionButton(R.string.dialog_image_cancel, (dialog) -> {
            cancelImageUpload();
            SuperToast.show(getContext(), R.string.image_upload_cancelled_message, R.style.ToastSuccess);
            dialog.dismiss();
        });
        uploadProgressDialog.show();
    }

    private void showImageProcessingFailDialog() {
        SuperPopupDialog imageProcessingDialog = new SuperPopupDialog(getContext());
        imageProcessingDialog.setIcon(R.drawable.ic_image_upload_fail);
        imageProcessingDialog.setTitle(R.string.dialog_image_upload_fail_title);
        imageProcessingDialog.setMessage(R.string.dialog_image_upload_fail_description);
        imageProcessingDialog.setActionButton(R.string.ok_got_it, (alertDialog) -> imageProcessingDialog.dismiss());
        imageProcessingDialog.hideCancelButton();
        imageProcessingDialog.show();
    }

    private void cancelImageUpload() {
        // Iterates every stored image fragment, not only the one currently uploading.
        for (int i = 0; i < fragmentSparseArray.size(); i++) {
            fragmentSparseArray.valueAt(i).cancelUpload();
        }
    }

    /**
     * Children are matched by exact label text, and empty OCR values leave the field as it is. The
     * casts assume these two labels belong to text questions.
     */
    private void populateProcessedData(OcrMetadata ocrMetadata) {
        for (int i = 0; i < vgContainer.getChildCount(); i++) {
            View myChild = vgContainer.getChildAt(i);

            TaxonomyQuestion taxonomyQuestion = (TaxonomyQuestion) myChild.getTag();
            if ("What is the model number?".equals(taxonomyQuestion.getLabel()) && !TextUtils.isEmpty(ocrMetadata.getModelType())) {
                ((EditTextQuestionView) myChild).setText(ocrMetadata.getModelType());
            }
            if ("What is the serial number?".equals(taxonomyQuestion.getLabel()) && !TextUtils.isEmpty(ocrMetadata.getSerialId())) {
                ((EditTextQuestionView) myChild).setText(ocrMetadata.getSerialId());
            }
        }
    }

    private void onNextClicked() {
        if (checkRequiredQuestionsValidity()) {
            // Answers are not saved here. collectAnswers runs in onPause when the next screen
            // replaces this one.
            openNextScreen(AppointmentCdFragment.class, null);
        }
    }

    /**
     * Builds a fresh list that replaces the dispatch's answers. Non-empty text is stored as its
     * value and a chosen spinner option as its id, while empty text and spinners with no selection
     * are dropped. Image questions write their folder name and image answers straight onto the
     * dispatch instead.
     */
    private void collectAnswers() {
        List<TaxonomyAnswer> taxonomyAnswers = new ArrayList<>();
        for (int i = 0; i < vgContainer.getChildCount(); i++) {
            View myChild = vgContainer.getChildAt(i);

            TaxonomyQuestion taxonomyQuestion = (TaxonomyQuestion) myChild.getTag();
            if (myChild instanceof EditTextQuestionView && !TextUtils.isEmpty(((EditTextQuestionView) myChild).getText())) {
                taxonomyAnswers.add(new TaxonomyAnswer(taxonomyQuestion.getId(), ((EditTextQuestionView) myChild).getText()));
            } else if (myChild instanceof SpinnerQuestionView && ((SpinnerQuestionView) myChild).getSelectedOption() != null) {
                taxonomyAnswers.add(new TaxonomyAnswer(taxonomyQuestion.getId(), ((SpinnerQuestionView) myChild).getSelectedOption().getId()));
            } else if (taxonomyQuestion.getType() == TaxonomyQuestionType.UPLOAD) {
                QuestionImagesFragment questionImagesFragment = fragmentSparseArray.get(taxonomyQuestion.getId());
                // With several upload questions, the last one's folder name and image answers are
                // the ones kept.
                getDispatch().setFolderName(questionImagesFragment.getFolderName());
                getDispatch().setImageAnswers(questionImagesFragment.getImageAnswers());
            }
        }

        getDispatch().setTaxonomyAnswers(taxonomyAnswers);
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_questions_cd;
    }

    @Override
    public void onVisibilityChanged(boolean isOpen) {

        if (isOpen) {
            // Posting defers the scroll until after the pending layout pass, so it reaches the
            // real bottom.
            scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));

            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).leftMargin = 0;
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).rightMargin = 0;
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).bottomMargin = 0;
            // The margins were changed in place on the existing params, so a new layout pass is
            // needed for them to take effect.
            btnNext.requestLayout();

            // With the keyboard open the button spans edge to edge with a square background. When
            // it closes, the margins and the rounded background come back.
            btnNext.setBackgroundResource(R.drawable.selector_dark);
        } else {
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).leftMargin = defaultMargin;
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).rightMargin = defaultMargin;
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).bottomMargin = defaultMargin;
            btnNext.requestLayout();

            btnNext.setBackgroundResource(R.drawable.selector_rounded_dark);
        }
    }
}
