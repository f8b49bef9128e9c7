/*
 * Base screen for rating a dispatch: the user picks stars, may toggle tags that match that star
 * count, may type a comment, and a Retrofit call built by the subclass sends the rating.
 * onCreateView inflates the layout, wires the views in initViews, runs the subclass hook
 * onViewsInitialized and then fills text from the abstract getters in populateData; setDispatch
 * and setRatingTags refill parts of the screen later. Once a dispatch is set, each star change is
 * sent at once, and the first accepted answer sets firstRateAt, which starts a five-minute window;
 * after it, checkRatingTimeFrame stops further sends and shows the already-rated dialog. The
 * action button first requires a comment or tag for low ratings, then sends, and a successful
 * answer reaches onRatingCompleted, which subclasses extend.
 */
package com.lorrenix.subscriber.fragments.rate;

import android.os.Bundle;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.RateDispatchActivity;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.dialogs.RateSuccessDialog;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.RatingTag;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.utils.ResourcesUtil;
import com.lorrenix.subscriber.utils.Util;

import java.util.ArrayList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RateFragment
        extends Fragment
        implements KeyboardVisibilityEventListener,
                   TextView.OnEditorActionListener
{

    /**
     * 5 * 60 * 1000 = 300000 ms, so sends stop five minutes after firstRateAt.
     */
    private static final int RATING_TIME_FRAME_MILLIS = 5 * 60 * 1000;
    /**
     * At or below this star count the action button needs a comment or a selected tag; subclasses
     * change the limit by overriding getAdditionalInfoNeededRating.
     */
    private static final int ADDITIONAL_INFO_NEEDED_RATING = 3;

    protected TextView        tvQuestion;
    protected TextView        tvTaxonomy;
    protected RatingBar       ratingBar;
    protected TextView        tvRateMessage;
    private   FlexboxLayout   vgTagsContainer;
    private   TextView        btnAddComment;
    protected EditText        etComment;
    private   TextView        tvStepCount;
    private   TextView        btnAction;
    private   View            vProgress;
    private   ScrollView      scrollView;
    private   ViewGroup       vgMainContainer;
    /**
     * Pixel margin put back around the action button when the keyboard closes.
     */
    private   int             rateBtnMargin;

    /**
     * Clock time in millis of the first star update the server accepted; 0 means none yet, which
     * keeps the time window open.
     */
    private long firstRateAt;

    /**
     * The action button's request, cancelled in onDestroy so its answer can't reach a fragment
     * that is gone.
     */
    private Call<Dispatch> ratingButtonCall;

    /**
     * Only tags whose group matches getGroupTag, filled by setRatingTags; stays null until a
     * non-empty list arrives.
     */
    protected List<RatingTag> ratingTags;
    /**
     * While null, star changes are not sent and the subclass getters return placeholder text.
     */
    protected Dispatch        dispatch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View parent = inflater.inflate(R.layout.fragment_rate, container, false);

        // Read before any keyboard event can arrive, since onVisibilityChanged uses it.
        rateBtnMargin = ResourcesUtil.getDimensionPixelSize(getContext(), R.dimen.secondary_margin);

        initViews(parent);
        onViewsInitialized();
        // Runs while dispatch is usually still null, so every abstract getter must cope with that;
        // setDispatch calls this again.
        populateData();

        return parent;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Registered in onStart so keyboard open and close events reach onVisibilityChanged for
        // the current host activity.
        KeyboardVisibilityEvent.setEventListener( getActivity(), this::onVisibilityChanged );
    }

    @Override
    public void onDestroy()
    {
        RetrofitCallHelper.cancelCalls( ratingButtonCall );
        super.onDestroy();
    }

    protected void initViews(View view)
    {
        scrollView = view.findViewById(R.id.fr_scroll_view);
        vgMainContainer = view.findViewById(R.id.fr_main_container);
        tvQuestion = view.findViewById(R.id.fr_question);
        tvTaxonomy = view.findViewById(R.id.fr_taxonomy);
        ratingBar = view.findViewById(R.id.fr_rating_bar);
        ratingBar.setOnRatingBarChangeListener( this::onRatingChanged );
        tvRateMessage = view.findViewById(R.id.fr_rate_message);
        vgTagsContainer = view.findViewById(R.id.fr_tags_container);
        btnAddComment = view.findViewById(R.id.fr_add_comment_btn);
        btnAddComment.setOnClickListener( (v) -> showCommentEditText() );
        etComment = view.findViewById(R.id.fr_comment_edit_text);
        // The done key sends IME_ACTION_DONE to onEditorAction, which closes the keyboard.
        etComment.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etComment.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etComment.setOnEditorActionListener( this::onEditorAction);
        tvStepCount = view.findViewById(R.id.fr_step_counter);
        btnAction = view.findViewById(R.id.fr_action_btn);
        // getActionBtnLabel returns a string resource id, so this resolves through setText(int).
        btnAction.setText( getActionBtnLabel() );
        btnAction.setOnClickListener( (v) -> onActionButtonClicked() );
        vProgress = view.findViewById(R.id.fr_progress);
    }

    /**
     * Empty here; subclasses run code after all views are found and before populateData.
     */
    protected void onViewsInitialized() {}

    private void populateData()
    {
        tvQuestion.setText( getQuestionText() );
        String taxonomy = getTaxonomy();
        if ( !TextUtils.isEmpty(taxonomy) )
        {
            tvTaxonomy.setText(taxonomy);
            tvTaxonomy.setVisibility(View.VISIBLE);
        }
        else
        {
            tvTaxonomy.setVisibility(View.GONE);
        }
        etComment.setHint( getCommentHint() );
        // The total is fixed at 2: the servicer page reports 1 and the super page reports 2,
        // giving "1 of 2" and "2 of 2".
        tvStepCount.setText(getString(R.string.step_counter, getPageNumber(), 2));
    }

    protected abstract String getCommentHint();
    protected abstract Spanned getQuestionText();
    protected abstract int getActionBtnLabel();
    protected abstract String getTaxonomy();
    protected abstract int getPageNumber();
    protected abstract Call<Dispatch> getRatingCall();
    protected abstract String getGroupTag();

    protected int getAdditionalInfoNeededRating()
    {
        return ADDITIONAL_INFO_NEEDED_RATING;
    }

    public void setRating(float rating)
    {
        // Values below one are raised to one, so setRating(0) selects one star; the change
        // listener then updates the message and tags as it does for a tap.
        ratingBar.setRating( Math.max(1, rating) );
    }

    public void showLoading(boolean show)
    {
        // The button and the progress view are shown in turn, never both.
        btnAction.setVisibility( show? View.GONE : View.VISIBLE );
        vProgress.setVisibility( show? View.VISIBLE : View.GONE );
    }

    protected void onActionButtonClicked()
    {
        // The cast drops fractions: with the default limit, 3 stars and no comment or tag shows
        // the error and sends nothing, while 4 stars goes on.
        if ( (int) ratingBar.getRating() <= getAdditionalInfoNeededRating() &&
             etComment.getText().length() == 0 && Util.isListEmpty( getSelectedTags() ) )
        {
            SuperToast.show(getActivity(), R.string.fr_add_additional_info, R.style.ToastError);
            return;
        }

        // Once the window has passed, the dialog is shown and no call is made.
        if ( checkRatingTimeFrame() ) return;

        // Kept in the field so onDestroy can cancel it.
        ratingButtonCall = getRatingCall();
        ratingButtonCall.enqueue( new RatingButtonCallback() );
    }

    /**
     * When a dispatch is set, every change to one star or more is sent to the server at once, not
     * only when the button is pressed.
     */
    private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
    {
        // Rounds to the nearest whole star, e.g. 2.5 becomes 3 and 2.4 becomes 2, and the bar is
        // snapped to that value.
        int ratingInt = (int) (rating + 0.5f);
        ratingBar.setRating(ratingInt);
        // A rating of 0 (no star chosen) has no message, and is not sent below.
        if ( ratingInt > 0 ) tvRateMessage.setText( getResources().getStringArray(R.array.fr_rate_message)[ratingInt - 1] );
        tvRateMessage.setVisibility( ratingInt > 0 ? View.VISIBLE : View.GONE );
        // Rebuilds the chips for the new count, which drops any selections made for the old count.
        populateTags(ratingInt);
        // The add-comment button appears after a rating unless the comment field is already open.
        if ( etComment.getVisibility() == View.GONE )
        {
            btnAddComment.setVisibility(View.VISIBLE);
        }
        // A rating of 0 leaves the action button disabled.
        btnAction.setEnabled(rating > 0);
        if( dispatch != null && ratingInt > 0 )
        {
            if ( checkRatingTimeFrame() ) return;

            showLoading(true);
            getRatingCall().enqueue( new StarsRatingCallback() );
        }
    }

    // Changing the rating is only allowed for a limited time after the first star rating was sent
    protected boolean checkRatingTimeFrame()
    {
        // Never blocks before the first accepted update, because firstRateAt is still 0; with a
        // first update at time t, a send at t + 300001 ms is blocked.
        if ( firstRateAt > 0 && System.currentTimeMillis() - firstRateAt > RATING_TIME_FRAME_MILLIS )
        {
            getRateDialog().showAlreadyRated();
            return true;
        }
        return false;
    }

    protected RateSuccessDialog getRateDialog()
    {
        // Builds a new dialog on each call; dismissing it finishes the host activity, through
        // RateDispatchActivity's own finish method when that is the host.
        RateSuccessDialog rateDialog = new RateSuccessDialog( getContext() );
        rateDialog.setOnDismissListener((dialog) -> {
            if ( getActivity() instanceof RateDispatchActivity )
            {
                ((RateDispatchActivity) getActivity()).finishAndOpenHomeScreenIfNeeded();
            }
            else getActivity().finish();
        });
        return rateDialog;
    }

    private void showCommentEditText()
    {
        btnAddComment.setVisibility(View.GONE);
        etComment.setVisibility(View.VISIBLE);
        etComment.requestFocus();
    }

    private void populateTags(int rating)
    {
        // Null here means no tags were loaded and is handled like an empty list.
        List<RatingTag> tags = getRatingTags(rating);
        // Old chips are removed first, so chips never pile up across rating changes.
        vgTagsContainer.removeAllViews();

        if ( Util.isListEmpty(tags) )
        {
            vgTagsContainer.setVisibility(View.GONE);
            return;
        }

        for (RatingTag ratingTag : tags)
        {
            TextView tvTag = (TextView) LayoutInflater.from( getContext() ).inflate(R.layout.item_rate_tag, vgTagsContainer, false);
            tvTag.setText( ratingTag.getTagText() );
            // Tapping a chip toggles its selected state, which getSelectedTags later reads back.
            tvTag.setOnClickListener( view -> view.setSelected( !view.isSelected() ) );
            // The RatingTag is kept on the view so getSelectedTags can return it without a lookup.
            tvTag.setTag( ratingTag );

            vgTagsContainer.addView( tvTag );
        }

        vgTagsContainer.setVisibility(View.VISIBLE);
    }

    private List<RatingTag> getRatingTags(int rating)
    {
        // Returns null when nothing is loaded, but an empty list when tags exist and none match
        // this count.
        if ( Util.isListEmpty( ratingTags ) ) return null;

        List<RatingTag> tags = new ArrayList<>();

        for (RatingTag ratingTag : ratingTags)
        {
            // For example, a rating of 2 keeps only the tags whose star count is 2.
            if ( ratingTag.getNumberOfStars() == rating )
            {
                tags.add( ratingTag );
            }
        }

        return tags;
    }

    public void setRatingTags(List<RatingTag> ratingTags)
    {
        // A null or empty list leaves tags set earlier unchanged.
        if ( Util.isListEmpty(ratingTags) ) return;

        this.ratingTags = new ArrayList<>();
        for (RatingTag ratingTag : ratingTags)
        {
            // getGroupTag is the receiver of equals, so a tag with a null group is skipped rather
            // than throwing.
            if ( getGroupTag().equals( ratingTag.getRateGroup() ) )
            {
                this.ratingTags.add( ratingTag );
            }
        }

        // Tags may arrive after a star was picked; the chips for that rating are built now.
        if ( ratingBar.getRating() > 0 )
        {
            populateTags( (int) ratingBar.getRating() );
        }
    }

    @Override
    public void onVisibilityChanged(boolean isOpen)
    {
        if ( isOpen )
        {
            // Posted so the scroll runs after the layout has resized for the keyboard; scrolling
            // to the bottom keeps the comment field and the button in view.
            scrollView.post(() -> scrollView.smoothScrollTo(0, scrollView.getHeight()));
            ((FrameLayout.LayoutParams)btnAction.getLayoutParams()).leftMargin = 0;
            ((FrameLayout.LayoutParams)btnAction.getLayoutParams()).rightMargin = 0;
            ((FrameLayout.LayoutParams)btnAction.getLayoutParams()).bottomMargin = 0;
            // The layout params are changed in place, so requestLayout is needed to apply the zero
            // margins that let the button sit flush above the keyboard.
            btnAction.requestLayout();
            btnAction.setBackgroundResource(R.drawable.selector_dark);
        }
        else
        {
            ((FrameLayout.LayoutParams)btnAction.getLayoutParams()).leftMargin = rateBtnMargin;
            ((FrameLayout.LayoutParams)btnAction.getLayoutParams()).rightMargin = rateBtnMargin;
            ((FrameLayout.LayoutParams)btnAction.getLayoutParams()).bottomMargin = rateBtnMargin;
            // Applies the restored margins, and the rounded background matches the inset button.
            btnAction.requestLayout();
            btnAction.setBackgroundResource(R.drawable.selector_rounded_dark);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
    {
        // The done key closes the keyboard and consumes the event.
        if ( actionId == EditorInfo.IME_ACTION_DONE )
        {
            Util.closeSoftKeyboard( getActivity() );
            return true;
        }

        // Other actions move focus to the main container before closing the keyboard, so the
        // comment field loses its cursor.
        etComment.clearFocus();
        vgMainContainer.requestFocus();
        Util.closeSoftKeyboard( getActivity() );
        return false;
    }

    protected List<RatingTag> getSelectedTags()
    {
        List<RatingTag> selectedTags = new ArrayList<>();
        // Chips are read in display order, and the result is empty when no chips exist.
        for (int i = 0; i < vgTagsContainer.getChildCount(); i++)
        {
            View child = vgTagsContainer.getChildAt(i);
            if ( child.isSelected() )
            {
                selectedTags.add( (RatingTag) child.getTag() );
            }
        }
        return selectedTags;
    }

    public void setDispatch(Dispatch dispatch)
    {
        this.dispatch = dispatch;
        // Refills the text now that the subclass getters can read the dispatch.
        populateData();
    }

    protected void onRatingCompleted()
    {
        if ( getActivity() != null )
        {
            // Sets the activity result so the caller can tell it needs to refresh.
            getActivity().setResult(Codes.RESULT_CODE_REFRESH);
        }
    }

    private class StarsRatingCallback implements Callback<Dispatch>
    {

        @Override
        public void onResponse(Call<Dispatch> call, Response<Dispatch> response)
        {
            // Progress is hidden first, so an error answer does not leave the screen loading.
            showLoading(false);

            // handleError returns true when it dealt with an error answer; firstRateAt is then not
            // set and the window does not start.
            if ( ErrorResponseHelper.handleError(getActivity(), response) ) return;

            // Set by the first accepted star update only, so the window counts from that one.
            if ( firstRateAt == 0 ) firstRateAt = System.currentTimeMillis();
        }

        @Override
        public void onFailure(Call<Dispatch> call, Throwable t)
        {
            showLoading(false);
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }

    private class RatingButtonCallback implements Callback<Dispatch>
    {

        @Override
        public void onResponse(Call<Dispatch> call, Response<Dispatch> response)
        {
            showLoading(false);

            if ( ErrorResponseHelper.handleError(getActivity(), response) ) return;

            // Only answers that pass handleError reach onRatingCompleted, where subclasses move on
            // to their next step.
            onRatingCompleted();
        }

        @Override
        public void onFailure(Call<Dispatch> call, Throwable t)
        {
            showLoading(false);
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }
}
