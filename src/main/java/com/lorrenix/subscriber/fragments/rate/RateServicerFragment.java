/*
 * First rating step, for the servicer of the dispatch. It keeps tags in the "subscriber_servicer"
 * group, builds the question and comment hint from the servicer's name, shows the dispatch's
 * level-1 taxonomy, and sends the rating through rate() using the dispatch's confirmation number.
 * A limit of 0 lets the action button send any chosen star count without a comment or tag. After a
 * successful send it asks RateDispatchActivity to open the super rating step.
 */
package com.lorrenix.subscriber.fragments.rate;

import android.text.SpannableString;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.RateDispatchActivity;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.RatingTag;
import com.lorrenix.subscriber.entities.requests.RatingRequest;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.Util;

import java.util.List;

import retrofit2.Call;

public class RateServicerFragment extends RateFragment
{

    @Override
    protected void onViewsInitialized()
    {
        super.onViewsInitialized();
        // The page opens with the progress view in place of the action button.
        showLoading(true);
    }

    @Override
    protected String getGroupTag()
    {
        return "subscriber_servicer";
    }

    @Override
    protected String getCommentHint()
    {
        if ( dispatch == null || dispatch.getServicer() == null )
        {
            // With no servicer known, an empty name is put in the hint.
            return getString(R.string.fr_technician_comment_hint, "");
        }
        return getString(R.string.fr_technician_comment_hint, dispatch.getServicer().getName());
    }

    @Override
    protected Spanned getQuestionText()
    {
        if ( dispatch == null ) return new SpannableString("");
        String servicerName;
        if ( dispatch.getServicer() != null )
        {
            // The name goes on a new line in bold; with no servicer, the generic technician text
            // is used without bold.
            servicerName = "<br/><b>" + dispatch.getServicer().getName() + "</b>";
        }
        else
        {
            servicerName = "<br/>" + getString(R.string.technician);
        }
        return HtmlCompat.fromHtml(getString(R.string.fr_servicer_question, servicerName), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    @Override
    protected String getTaxonomy()
    {
        if ( dispatch == null ) return null;

        if ( dispatch.getDispatchTaxonomy() == null ||
             dispatch.getDispatchTaxonomy().getLevel1() == null )
        {
            // With no level-1 taxonomy, the dispatch's own string form is shown instead.
            return dispatch.toString();
        }

        return dispatch.getDispatchTaxonomy().getLevel1();
    }

    @Override
    protected int getPageNumber()
    {
        return 1;
    }

    @Override
    protected Call<Dispatch> getRatingCall()
    {
        RatingRequest ratingRequest;
        List<RatingTag> selectedTags = getSelectedTags();
        // Sends only the star count when no tag is selected and the comment is empty; otherwise it
        // also sends the comment text and the tags.
        if ( Util.isListEmpty( selectedTags ) && etComment.getText().length() <= 0 )
        {
            ratingRequest = new RatingRequest( (int) ratingBar.getRating() );
        }
        else
        {
            ratingRequest = new RatingRequest( (int) ratingBar.getRating(), etComment.getText().toString(), selectedTags );
        }
        // Requires dispatch to be set, since its confirmation number names the dispatch in the
        // request.
        return ServiceBuilder.getRateWS().rate(dispatch.getConfirmationNumber(), ratingRequest);
    }

    @Override
    protected void onRatingCompleted()
    {
        super.onRatingCompleted();
        ((RateDispatchActivity) getActivity()).openSuperRating();
    }

    @Override
    protected int getAdditionalInfoNeededRating()
    {
        // The cast rating is at most 0 only for an empty bar, so any chosen star passes the
        // extra-info check.
        return 0;
    }

    @Override
    protected int getActionBtnLabel()
    {
        return R.string.next;
    }
}
