/*
 * Lets the user pick one dispatch from a list of candidates, or a final entry that holds no
 * dispatch. Each candidate is wrapped with a selected flag. When a row reports a pick, the adapter
 * stores it, rewrites every flag so only matching entries stay selected, then redraws.
 * getSelectedItem returns the picked dispatch, which is null both when nothing is picked and when
 * the no-dispatch entry is picked.
 */
package com.lorrenix.subscriber.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.viewholders.RelatedDispatchViewHolder;
import com.lorrenix.subscriber.entities.Dispatch;

import java.util.ArrayList;
import java.util.List;

public class RelatedDispatchesAdapter extends RecyclerView.Adapter<RelatedDispatchViewHolder> {


    private List<SelectableDispatchWrapper> potentialItems;
    private SelectableDispatchWrapper selectedItem;

    @NonNull
    @Override
    public RelatedDispatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_related_dispatch, parent, false);
        return new RelatedDispatchViewHolder(itemView, (SelectableDispatchWrapper selectedItem) -> {
            RelatedDispatchesAdapter.this.selectedItem = selectedItem;
            for (SelectableDispatchWrapper item : potentialItems) {
                // The no-dispatch entry was picked, so only entries without a dispatch get the
                // flag.
                if (selectedItem.getDispatch() == null) {
                    item.setRelatedSelected(item.getDispatch() == null);
                } else {
                    // Entries match by confirmation number, not by object, so two wrappers with
                    // equal numbers both show as selected.
                    item.setRelatedSelected(item.getDispatch() != null &&
                            selectedItem.getDispatch().getConfirmationNumber().equals(item.getDispatch().getConfirmationNumber()));
                }
            }
            // Full redraw, because the previously selected row can be anywhere in the list.
            notifyDataSetChanged();
        });
    }

    @Override
    public void onBindViewHolder(@NonNull RelatedDispatchViewHolder holder, int position) {
        holder.populate(potentialItems.get(position));
    }

    @Override
    public int getItemCount() {
        return potentialItems != null ? potentialItems.size() : 0;
    }

    /**
     * Builds fresh wrappers, so earlier selection flags are dropped, while selectedItem itself is
     * left as it was.
     */
    public void setPotentialItems(List<Dispatch> potentialItems) {
        this.potentialItems = new ArrayList<>();
        for (Dispatch d : potentialItems) {
            this.potentialItems.add(new SelectableDispatchWrapper(d));
        }
        // Added after the candidates, so the no-dispatch option is always last, and an empty input
        // gives a one-row list.
        this.potentialItems.add(new SelectableDispatchWrapper());
        notifyDataSetChanged();
    }

    public Dispatch getSelectedItem() {
        return selectedItem == null ? null : selectedItem.getDispatch();
    }

    public interface OnSelectionListener {
        void onItemSelected(SelectableDispatchWrapper dispatch);
    }

    /**
     * Pairs a candidate dispatch, or null for the no-dispatch option, with whether its row shows
     * as selected.
     */
    public static class SelectableDispatchWrapper {

        private boolean relatedSelected;
        private Dispatch dispatch;

        public SelectableDispatchWrapper() {
        }

        public SelectableDispatchWrapper(Dispatch dispatch) {
            setDispatch(dispatch);
        }

        public Dispatch getDispatch() {
            return dispatch;
        }

        public void setDispatch(Dispatch dispatch) {
            this.dispatch = dispatch;
        }

        public boolean isRelatedSelected() {
            return relatedSelected;
        }

        public void setRelatedSelected(boolean relatedSelected) {
            this.relatedSelected = relatedSelected;
        }
    }
}
