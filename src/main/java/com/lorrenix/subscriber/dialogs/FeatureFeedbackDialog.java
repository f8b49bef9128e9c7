/*
 * Runs a two-step feedback survey in a bottom sheet that back presses and outside touches cannot
 * close. When the view is created it fetches the survey tags. A yes or no answer hides the
 * question, sets the title and shows the tags whose positive flag matches the answer. Send posts
 * the answer with any comment and selected tags, and close posts a dismissal. Either one closes
 * the sheet only when its call returns, and records the survey as shown on success. The useful
 * field and the tag list are shared by the listeners and the tag callback, which may arrive before
 * or after the answer.
 */
package com.lorrenix.subscriber.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.SurveyTag;
import com.lorrenix.subscriber.entities.requests.SendFeedbackRequest;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;
import com.lorrenix.subscriber.utils.Util;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A dialog to rate the user experience.
 */

public class FeatureFeedbackDialog extends BottomSheetDialogFragment {

    private ImageView ivClose;
    private TextView tvTitle;
    private EditText etComment;
    private FlexboxLayout vgTagsContainer;
    private ViewGroup vgUsefulContainer, vgSendFeedbackContainer;

    private View btnNo, btnYes, btnSend;

    /**
     * The answer picked in showFeedbackContainer; the tag filter, the send-enable rule and the
     * request all read it.
     */
    private boolean useful;
    private View vProgress;

    /**
     * Starts empty so populateTags works before the tag call returns; the server list replaces it
     * on success.
     */
    private List<SurveyTag> ratingTagsAll = new ArrayList<>();

    public static FeatureFeedbackDialog newInstance() {

        return new FeatureFeedbackDialog();
    }

    public FeatureFeedbackDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        // The sheet therefore ends only through close or send, once their network calls finish.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_feature_feedback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        setListeners();

        // Runs in parallel with the user's answer; GetSurveyTagsCallback redraws the tags if the
        // answer came first.
        ServiceBuilder.getSubscriberWS().getSurveyTags().enqueue(new GetSurveyTagsCallback());
    }

    private void initViews(View view) {
        ivClose = view.findViewById(R.id.dff_close);
        tvTitle = view.findViewById(R.id.dff_title);
        etComment = view.findViewById(R.id.dff_comment_edit_text);
        vgTagsContainer = view.findViewById(R.id.dff_tags_container);
        vgUsefulContainer = view.findViewById(R.id.dff_useful_container);
        vgSendFeedbackContainer = view.findViewById(R.id.dff_feedback_container);
        btnNo = view.findViewById(R.id.dff_no_button);
        btnYes = view.findViewById(R.id.dff_yes_button);
        btnSend = view.findViewById(R.id.dff_send_button);
        vProgress = view.findViewById(R.id.dff_progress);
    }

    private void setListeners() {
        ivClose.setOnClickListener(v -> {
            // The sheet stays open with the progress shown until DismissFeedbackCallback dismisses
            // it.
            showLoading(true);
            ServiceBuilder.getSubscriberWS().dismissSurveyFeedback().enqueue(new DismissFeedbackCallback());
        });
        btnNo.setOnClickListener(v -> showFeedbackContainer(false));
        btnYes.setOnClickListener(v -> showFeedbackContainer(true));
        btnSend.setOnClickListener(v -> {
            List<SurveyTag> selectedTags = getSelectedTags();
            SendFeedbackRequest sendFeedbackRequest;
            // With no selected tags and an empty comment, the shorter request carries only the
            // subscriber id and the answer. Otherwise both comment text and tags are sent, even if
            // one of them is empty.
            if (Util.isListEmpty(selectedTags) && etComment.getText().length() <= 0) {
                sendFeedbackRequest = new SendFeedbackRequest(SubscriberPrefs.getSubscriberId(), useful);
            } else {
                sendFeedbackRequest = new SendFeedbackRequest(SubscriberPrefs.getSubscriberId(), useful, etComment.getText().toString(), selectedTags);
            }
            // Hiding the send button during the call keeps it from being pressed again.
            showLoading(true);
            ServiceBuilder.getSubscriberWS().sendSurveyFeedback(sendFeedbackRequest).enqueue(new SendFeedbackCallback());
        });
    }

    private void showFeedbackContainer(boolean useful) {
        this.useful = useful;
        vgUsefulContainer.setVisibility(View.GONE);
        vgSendFeedbackContainer.setVisibility(View.VISIBLE);

        tvTitle.setText(this.useful ? R.string.dff_good_title : R.string.dff_problem_title);
        // A positive answer can be sent right away. A negative one stays disabled until
        // onTagSelectionChange sees at least one selected tag, or populateTags finds no tags.
        btnSend.setEnabled(this.useful);

        populateTags();
    }

    /**
     * Create tag views and fill container.
     */
    private void populateTags() {
        vgTagsContainer.removeAllViews();
        if (Util.isListEmpty(ratingTagsAll)) {
            vgTagsContainer.setVisibility(View.GONE);
            // With no tags to choose, a negative answer is sent with its comment alone.
            btnSend.setEnabled(true);
            return;
        }
        for (SurveyTag tag : ratingTagsAll) {
            // Only active tags of the answer's kind appear: a yes answer shows positive tags, a no
            // answer the rest.
            if (tag.isPositive() == this.useful && tag.isActive()) {
                TextView tvTag = (TextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.item_rate_tag, vgTagsContainer, false);
                tvTag.setText(tag.getTagText());
                tvTag.setOnClickListener((v) -> {
                    // Selection state is kept on the view itself, and getSelectedTags reads it
                    // back; each click toggles it and then re-evaluates the send button.
                    v.setSelected(!v.isSelected());
                    onTagSelectionChange();
                });
                // getSelectedTags casts this SurveyTag back, and every child added here carries
                // one.
                tvTag.setTag(tag);
                vgTagsContainer.addView(tvTag);
            }
        }
        vgTagsContainer.setVisibility(View.VISIBLE);
    }

    private void onTagSelectionChange() {
        // A positive answer leaves send enabled whatever the tags. For a negative answer with two
        // tags selected, clearing one keeps send enabled and clearing the second disables it.
        if (!this.useful) {
            btnSend.setEnabled(!getSelectedTags().isEmpty());
        }
    }

    /**
     * Get the tags of all selected tag views (children of vgTagsContainer with view.isSelected()).
     */
    protected List<SurveyTag> getSelectedTags() {
        List<SurveyTag> tags = new ArrayList<>();
        for (int i = 0; i < vgTagsContainer.getChildCount(); i++) {
            View view = vgTagsContainer.getChildAt(i);
            if (view.isSelected()) {
                tags.add((SurveyTag) view.getTag());
            }
        }
        return tags;
    }

    /**
     * Shows or hide the progress, depending on param showLoading
     */
    public void showLoading(boolean showLoading) {
        // The two views swap, so exactly one of send button and progress is visible.
        btnSend.setVisibility(showLoading ? View.GONE : View.VISIBLE);
        vProgress.setVisibility(showLoading ? View.VISIBLE : View.GONE);
    }

    private class DismissFeedbackCallback implements Callback<Object> {
        @Override
        public void onResponse(Call<Object> call, Response<Object> response) {
            // The reply may come after the screen was left, when the state is already saved.
            dismissAllowingStateLoss();
            // The sheet is already dismissed, so an error reply only skips marking the survey as
            // shown.
            if (ErrorResponseHelper.handleError(getActivity(), response)) {
                //  none 200 (OK) code received.
                return;
            }
            // Set only after a successful reply, so a failed dismissal leaves the survey unmarked.
            SubscriberPrefs.putActivitySurveyShown(true);
        }

        @Override
        public void onFailure(Call<Object> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getContext(), t);
            dismissAllowingStateLoss();
        }
    }

    private class SendFeedbackCallback implements Callback<Object> {
        @Override
        public void onResponse(Call<Object> call, Response<Object> response) {
            // The reply may come after the screen was left, when the state is already saved.
            dismissAllowingStateLoss();
            if (ErrorResponseHelper.handleError(getActivity(), response)) {
                //  none 200 (OK) code received.
                return;
            }
            // Success marks the survey as shown and thanks the user; error replies skip both.
            SubscriberPrefs.putActivitySurveyShown(true);
            SuperToast.show(getContext(), R.string.dff_thank_you, R.style.ToastSuccess);
        }

        @Override
        public void onFailure(Call<Object> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getContext(), t);
            dismissAllowingStateLoss();
        }
    }

    /**
     * Get all possible rating tags
     */
    private class GetSurveyTagsCallback implements Callback<List<SurveyTag>> {

        @Override
        public void onResponse(Call<List<SurveyTag>> call, Response<List<SurveyTag>> response) {
            // On an error reply the list stays as it was, and the survey goes on without tags.
            if (ErrorResponseHelper.handleError(getActivity(), response, false)) {
                return;
            }
            // Replaces the empty initial list. Until this arrives, populateTags finds no tags and
            // hides the container, so an answer given before it is shown again with the tags.
            ratingTagsAll = response.body();
            // Re-running showFeedbackContainer with the stored answer rebuilds the tags and resets
            // the title and send button for that answer.
            if (vgSendFeedbackContainer.getVisibility() == View.VISIBLE) {
                showFeedbackContainer(useful);
            }
        }

        @Override
        public void onFailure(Call<List<SurveyTag>> call, Throwable t) {
            // A failed load leaves the initial empty list in place, so the survey continues with
            // comments only.
            ErrorResponseHelper.handleFailure(getContext(), t);
        }
    }
}
