/*
 * Binds one row of the related-dispatch picker, either a dispatch or, when the wrapper holds no
 * dispatch, a "not related" choice. The adapter passes in one selection listener, and populate
 * fills the texts and visibility for the wrapper. It then rewires the radio button so that
 * checking it, directly or by tapping the row, reports that wrapper. Because holders are recycled,
 * each bind replaces the radio and row listeners set by the previous bind.
 */
package com.lorrenix.subscriber.adapters.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.RelatedDispatchesAdapter;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.utils.CalendarUtils;

public class RelatedDispatchViewHolder extends CustomViewHolder<RelatedDispatchesAdapter.SelectableDispatchWrapper> {

    private LinearLayout llInfoContainer;
    private TextView tvTitle;
    private TextView tvNotRelated;
    private TextView tvConfirmationNumber;
    private TextView tvTime;
    private TextView tvServicer;
    private RadioButton rbSelection;

    private RelatedDispatchesAdapter.OnSelectionListener selectionListener;

    public RelatedDispatchViewHolder(View itemView, RelatedDispatchesAdapter.OnSelectionListener selectionListener) {
        super(itemView);
        tvTitle = itemView.findViewById(R.id.ird_tv_dispatch_title);
        tvNotRelated = itemView.findViewById(R.id.ird_tv_not_related);
        tvConfirmationNumber = itemView.findViewById(R.id.ird_tv_confirmation_number);
        tvTime = itemView.findViewById(R.id.ird_tv_time);
        tvServicer = itemView.findViewById(R.id.ird_tv_servicer);
        rbSelection = itemView.findViewById(R.id.ird_rb_selection);
        llInfoContainer = itemView.findViewById(R.id.ird_info_container);
        this.selectionListener = selectionListener;
    }

    @Override
    public void populate(RelatedDispatchesAdapter.SelectableDispatchWrapper wrapper) {
        // A null dispatch stands for the "not related" option: only the not-related label is
        // visible and the title and info block are hidden.
        if (wrapper.getDispatch() == null) {
            tvTitle.setVisibility(View.GONE);
            tvNotRelated.setVisibility(View.VISIBLE);
            llInfoContainer.setVisibility(View.GONE);
        } else {
            Dispatch dispatch = wrapper.getDispatch();
            tvTitle.setText(dispatch.getDispatchTaxonomy().toString());
            tvTitle.setVisibility(View.VISIBLE);
            tvNotRelated.setVisibility(View.GONE);

            llInfoContainer.setVisibility(View.VISIBLE);
            // The confirmation number is formatted into a localized string resource that carries
            // the prefix.
            tvConfirmationNumber.setText(
                    tvConfirmationNumber.getContext().getString(R.string.confirmation_no_prefix,
                            dispatch.getConfirmationNumber()));
            // Both ends are required to format an interval; if either is missing, a dash is shown
            // instead.
            if (dispatch.getStarting() != null && dispatch.getEnding() != null) {
                tvTime.setText(CalendarUtils.getIntervalTimeFormatted(dispatch.getStarting(),
                                                                      dispatch.getEnding()));
            } else {
                tvTime.setText("-");
            }
            // TextUtils.isEmpty covers both a null and an empty name, so either case shows a dash.
            if (dispatch.getServicer() != null && !TextUtils.isEmpty(dispatch.getServicer().getName())) {
                tvServicer.setText(dispatch.getServicer().getName());
            }else{
                tvServicer.setText("-");
            }
        }
        // The previous bind's listener is removed and the checked state set before the listener
        // for this wrapper is attached.
        rbSelection.setOnCheckedChangeListener(null);
        // Without clearing first, this call on a recycled row would fire the listener bound for
        // the previous wrapper and report that wrapper as selected.
        rbSelection.setChecked(wrapper.isRelatedSelected());
        rbSelection.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Only a change to checked is reported; unchecking, which happens when another row is
            // chosen, is ignored.
            if (isChecked) {
                selectionListener.onItemSelected(wrapper);
            }
        });
        // Tapping anywhere on the row checks the radio, which reaches the listener above; if the
        // radio is already checked, no change fires and nothing is reported again.
        itemView.setOnClickListener(v -> rbSelection.setChecked(true));
    }

}
