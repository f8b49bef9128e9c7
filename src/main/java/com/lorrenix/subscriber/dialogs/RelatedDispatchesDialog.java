/*
 * Lets the user pick one related dispatch from a list in a full-screen dialog and returns it on
 * Save. init replaces the parent's layout with this one and binds the inherited view fields to its
 * ids, and setItems then supplies the list. Save passes the adapter's selected item to the
 * callback, if one is set, and closes the dialog either way.
 */
package com.lorrenix.subscriber.dialogs;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.RelatedDispatchesAdapter;
import com.lorrenix.subscriber.entities.Dispatch;

import java.util.List;

public class RelatedDispatchesDialog extends SuperFullScreenDialog {

    public interface RelatedDispatchCallback {
        void onRelatedDispatchSelected(Dispatch selectedDispatch);
    }

    private RecyclerView recyclerView;
    private RelatedDispatchesAdapter adapter;
    private RelatedDispatchCallback callback;

    public RelatedDispatchesDialog(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        // The parent's init is not called, so this layout and these lookups are all the setup init
        // gives this dialog.
        setContentView(R.layout.dialog_related_dispatches);
        findViewById(R.id.dsfs_close).setOnClickListener(v -> dismiss());
        ivIcon = findViewById(R.id.dsfs_icon);
        tvTitle = findViewById(R.id.dsfs_title);
        tvSubtitle = findViewById(R.id.dsfs_subtitle);
        tvMessage = findViewById(R.id.dsfs_message);
        btnAction = findViewById(R.id.dsfs_action_button);
        recyclerView = findViewById(R.id.dsfs_rv_dispatches);
        vProgress = findViewById(R.id.dsfs_progress);

        setTitle(R.string.ft_cd_related_dispatches_title);
        setActionButton(R.string.save, dialog -> {
            if (callback != null) {
                callback.onRelatedDispatchSelected(adapter.getSelectedItem());
            }
            dialog.dismiss();
        });
    }

    public void setItems(List<Dispatch> items) {
        // Each call creates a fresh adapter, so a selection made on an earlier list is dropped.
        adapter = new RelatedDispatchesAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.setPotentialItems(items);
    }

    public void setCallback(RelatedDispatchCallback callback) {
        this.callback = callback;
    }
}
