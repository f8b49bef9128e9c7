/*
 * Supplies the two pages of a ViewPager2 for one dispatch: page 0 is always the activity page, and
 * page 1 is a fragment picked from the dispatch's state. Both fragments get the same dispatch
 * through their arguments bundle under the "dispatch" key, so each fragment reads it from there.
 * The page-1 choice is made when the pager asks for that page, using the dispatch passed to the
 * constructor.
 */
package com.lorrenix.subscriber.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.ServicerStatus;
import com.lorrenix.subscriber.fragments.dispatchoverview.ActivityDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.AwaitingApprovalDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.CanceledDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.CompletedWithInvoiceDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.ConfirmedDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.InProgressDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.OopChargeRequestDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.PaymentDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.RequestedDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.TrackProDoFragment;

public class DispatchOverviewPagerAdapter extends FragmentStateAdapter {

    private final Dispatch dispatch;

    public DispatchOverviewPagerAdapter(FragmentActivity fragmentActivity, Dispatch dispatch) {
        super(fragmentActivity);
        this.dispatch = dispatch;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        Bundle bundle = new Bundle();
        // The dispatch goes in as a Parcelable, so the fragment gets it back from its arguments,
        // which Android keeps when the fragment is recreated.
        bundle.putParcelable("dispatch", dispatch);
        // Any position other than 0 falls to the state page, and with a count of 2 that is only
        // position 1.
        if (position == 0) {
            fragment = new ActivityDoFragment();
        } else {
            fragment = getFragment(dispatch);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    private Fragment getFragment(Dispatch dispatch) {
        // The charge request is checked before the status, so it wins over every status. For
        // example, a COMPLETED dispatch with an additional OOP charge request still gets
        // OopChargeRequestDoFragment.
        if (dispatch.getHasAdditionalOOPChargeRequest()) {
            return new OopChargeRequestDoFragment();
        }
        // Several statuses share one page. A status with no case here leaves the switch and gets
        // the fallback below.
        switch (dispatch.getStatus()) {
            case UPCOMING_APPOINTMENT:
                return new ConfirmedDoFragment();
            case AWAITING_ESTIMATE:
            case APPROVALS_REVIEW:
            case SERVICE_RESOLUTION:
            case PROCUREMENT_REVIEW:
            case ORDER_PLACED:
                return new InProgressDoFragment();
            case SERVICER_ON_THE_WAY:
                return new TrackProDoFragment();
            case AWAITING_CUSTOMER_CONFIRMATION:
                return new AwaitingApprovalDoFragment();
            case CANCELED:
            case DECLINED:
                return new CanceledDoFragment();
            case COMPLETED:
                // An invoice still to be paid offers paying; a paid one only shows the invoice.
                return dispatch.getServicerStatus() == ServicerStatus.PAYMENT_PENDING
                        ? new PaymentDoFragment() : new CompletedWithInvoiceDoFragment();
            case SCHEDULING_IN_PROGRESS:
            case CLAIM_REVIEW:
                return new RequestedDoFragment();
            case OOP_CHARGE_REQUEST_PENDING:
                return new OopChargeRequestDoFragment();
        }
        // Fallback for any status without a case. It is the same page as for
        // SCHEDULING_IN_PROGRESS and CLAIM_REVIEW.
        return new RequestedDoFragment();
    }

    @Override
    public int getItemCount() {
        // Fixed at two: the activity page and the state page.
        return 2;
    }
}
