/*
 * Second and last rating step, which keeps "subscriber_super" tags and uses a fixed question and
 * hint with no taxonomy line. It sends through rateSuper with the dispatch's confirmation number
 * and keeps the default limit of 3 for the extra-info check. On success it shows the success
 * dialog with the star count, and dismissing that dialog finishes the activity.
 */
package com.lorrenix.subscriber.fragments.rate;

import android.text.Html;
import android.text.Spanned;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.RatingTag;
import com.lorrenix.subscriber.entities.requests.RatingSuperRequest;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.Util;

import java.util.List;

import retrofit2.Call;

public class RateSuperFragment extends RateFragment
{

    @Override
    protected String getGroupTag()
    {
        return "subscriber_super";
    }

    @Override
    protected String getCommentHint()
    {
        return getString(R.string.fr_super_comment_hint);
    }

    @SuppressWarnings( "deprecation" )
    @Override
    protected Spanned getQuestionText()
    {
        // Uses the one-argument fromHtml, which is deprecated, so the warning is suppressed.
        return Html.fromHtml( getString(R.string.fr_super_question) );
    }

    @Override
    protected int getActionBtnLabel()
    {
        return R.string.rate;
    }

    @Override
    protected String getTaxonomy()
    {
        // Null makes populateData hide the taxonomy line.
        return null;
    }

    @Override
    protected Call<Dispatch> getRatingCall()
    {
        RatingSuperRequest ratingRequest;
        List<RatingTag> selectedTags = getSelectedTags();
        // Sends only the star count when no tag is selected and the comment is empty; otherwise it
        // also sends the comment and the tags.
        if ( Util.isListEmpty( selectedTags ) && etComment.getText().length() <= 0 )
        {
            ratingRequest = new RatingSuperRequest( (int) ratingBar.getRating() );
        }
        else
        {
            ratingRequest = new RatingSuperRequest( (int) ratingBar.getRating(), etComment.getText().toString(), selectedTags );
        }
        // Requires dispatch to be set, since its confirmation number names the dispatch in the
        // request.
        return ServiceBuilder.getRateWS().rateSuper(dispatch.getConfirmationNumber(), ratingRequest);
    }

    @Override
    protected void onRatingCompleted()
    {
        super.onRatingCompleted();
        // getRateDialog ties the dialog's dismissal to finishing the activity, so this step closes
        // the rating flow.
        getRateDialog().show( (int) ratingBar.getRating() );
    }

    @Override
    protected int getPageNumber()
    {
        return 2;
    }
}
