/*
 * Walks the user down a taxonomy tree of up to four cascading spinners, then a problem choice and
 * an optional description, before opening the covered-items screen. The tree is fetched once. Each
 * user pick clears the deeper levels and then either fills the next level from the node's children
 * or, at a leaf, starts six parallel requests. Their callbacks fill fields in whatever order they
 * arrive, and checkValidation and onNextClicked read those fields later. Next validates the form,
 * stores the path on the shared dispatch wrapper, then runs suspension, disabled, plan-limit and
 * inspection checks, any of which may show a dialog instead of navigating.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.CreateDispatchActivity;
import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.adapters.SpinnerAdapter;
import com.lorrenix.subscriber.analytics.AnalyticsHelper;
import com.lorrenix.subscriber.constants.SuperConfig;
import com.lorrenix.subscriber.dialogs.RelatedDispatchesDialog;
import com.lorrenix.subscriber.dialogs.SuperPopupDialog;
import com.lorrenix.subscriber.dialogs.TaxonomySuspendedDialog;
import com.lorrenix.subscriber.entities.CoveredItemTOC;
import com.lorrenix.subscriber.entities.CreateDispatchWrapper;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchStatus;
import com.lorrenix.subscriber.entities.MarketplaceItem;
import com.lorrenix.subscriber.entities.ReportType;
import com.lorrenix.subscriber.entities.Taxonomy;
import com.lorrenix.subscriber.entities.TaxonomyCoverageStatus;
import com.lorrenix.subscriber.entities.TaxonomyInspectionProtection;
import com.lorrenix.subscriber.entities.TaxonomyProblem;
import com.lorrenix.subscriber.entities.TaxonomyQuestion;
import com.lorrenix.subscriber.entities.requests.TaxonomyFeedbackRequest;
import com.lorrenix.subscriber.helpers.AndroidActions;
import com.lorrenix.subscriber.helpers.OnTouchUpListener;
import com.lorrenix.subscriber.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.helpers.TaxonomyQuestionsSorter;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.ResourcesUtil;
import com.lorrenix.subscriber.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as its own Callback<Taxonomy> for the level-1 tree request and as the keyboard listener
 * that restyles Next. The leaf-level requests use the inner callback classes at the end of the
 * class.
 */
public class TaxonomyCdFragment extends CreateDispatchFragment implements KeyboardVisibilityEventListener, Callback<Taxonomy> {

    // Tag marking that the user has touched the spinner, so programmatic selections are ignored
    private static final int SPINNER_OPENED = R.id.tag_spinner_opened;
    /**
     * Delay in milliseconds before selecting the deeper marketplace levels. It lets the previous
     * level's selection listener fill the next adapter first. Each deeper level waits this delay
     * once more, after the level above it has been selected.
     */
    private static final int SPINNER_SELECT_DELAY = 350;

    /**
     * One adapter per cascade level. Whenever this class fills an adapter, that level's
     * placeholder goes in first, so a selected position above 0 always means a real node.
     */
    private ArrayAdapter<Taxonomy> level1Adapter;
    private ArrayAdapter<Taxonomy> level2Adapter;
    private ArrayAdapter<Taxonomy> level3Adapter;
    private ArrayAdapter<Taxonomy> level4Adapter;
    private ArrayAdapter<TaxonomyProblem> problemsAdapter;

    /**
     * Placeholder entries. The selection handlers compare against them by reference (==), so each
     * adapter must hold these exact instances, not equal copies.
     */
    private Taxonomy selectLevel1Taxonomy;
    private Taxonomy selectLevel2Taxonomy;
    private Taxonomy selectLevel3Taxonomy;
    private Taxonomy selectLevel4Taxonomy;
    private TaxonomyProblem selectTaxonomyProblem;

    private Spinner spinnerLevel1;
    private Spinner spinnerLevel2;
    private Spinner spinnerLevel3;
    private Spinner spinnerLevel4;
    private Spinner spinnerProblem;

    /**
     * Each level's card. Its visibility decides whether checkValidation requires a choice at that
     * level, since a hidden level always passes.
     */
    private MaterialCardView vgLevel1Container;
    private MaterialCardView vgLevel2Container;
    private MaterialCardView vgLevel3Container;
    private MaterialCardView vgLevel4Container;

    /**
     * The visibility of these two cards decides which problem rule checkValidation applies and
     * whether onNextClicked stores a problem and a description.
     */
    private MaterialCardView vgProblemSpinnerContainer;
    private MaterialCardView vgProblemDescriptionContainer;

    /**
     * Only the level-1 tree request is kept, so it is the only call onDestroy can cancel.
     */
    private Call<Taxonomy> getTaxonomyCall;

    private TextView tvTitle;
    private TextView tvProblemLabel;
    private TextView tvErrorMessage;
    private TextView tvNotCovered;
    private EditText etProblemDescription;
    private View btnNext;
    private TextView btnRecallReview;

    /**
     * The potential-recall bar invites the user to review candidates. The recall bar shows the
     * chosen relation, and populateRelatedDispatch swaps one for the other.
     */
    private ViewGroup vgPotentialRecallContainer;
    private ViewGroup vgRecallContainer;
    private TextView btnRecallEdit;
    private TextView btnRecallText;

    /**
     * Recall candidates for the current leaf. handlePotentialDispatchesResponse appends to this
     * list and resetRelatedDispatch empties it, so it only holds entries for the latest leaf when
     * a reset came first.
     */
    private List<Dispatch> potentialRelatedDispatches = new ArrayList<>();
    /**
     * Non-null when the recall response held a dispatch that is neither a recall candidate nor
     * canceled or declined. While set, checkValidation refuses Next and shows the in-progress
     * dialog.
     */
    private Dispatch relatedDispatchInProgress;
    /**
     * Null until InspectionProtectionCallback succeeds, and cleared again by resetProblem. Null
     * counts as no restriction in inspectionProtectionCheck.
     */
    private TaxonomyInspectionProtection taxonomyInspectionProtection;
    /**
     * Created lazily by CoveredItemsTocCallback and shared by the plan and optional covered-items
     * responses. It stays null if neither adds an entry, and is handed to the next screen as is.
     */
    private ArrayList<CoveredItemTOC> coveredItemTOCList;

    private ScrollView scrollView;
    /**
     * Margin in pixels that Next gets back when the keyboard hides.
     */
    private int defaultMargin;

    /**
     * Binds all views. The problem and related-dispatch views are bound before any selection
     * handler can fire, because every handler calls resetProblem and that touches them. Retrofit
     * delivers callbacks later on the main thread, so the level-1 response always finds spinners 2
     * to 4 already bound.
     */
    @Override
    protected void initViews(View view) {
        scrollView = view.findViewById(R.id.ft_cd_scroll_view);
        tvTitle = view.findViewById(R.id.ft_cd_taxonomy_title);
        // Spinners
        setupLevel1Taxonomy(view);
        setupLevel2Taxonomy(view);
        setupLevel3Taxonomy(view);
        setupLevel4Taxonomy(view);

        setupTaxonomyProblem(view);
        setupRelatedDispatch(view);

        tvErrorMessage = view.findViewById(R.id.ft_cd_error_message);
        tvNotCovered = view.findViewById(R.id.ft_cd_not_covered_message);
        Util.alignDrawable(getActivity(), tvNotCovered);

        // The not-covered notice doubles as a call button to the support number via
        // AndroidActions.
        tvNotCovered.setOnClickListener(v -> AndroidActions.callNumber(getActivity(), "(555) 010-0199"));

        btnNext = view.findViewById(R.id.ft_cd_next);
        // onNextClicked stores nothing unless validation passes first.
        btnNext.setOnClickListener(v -> {
            if (checkValidation()) {
                onNextClicked();
            }
        });

        defaultMargin = ResourcesUtil.getDimensionPixelSize(view.getContext(), R.dimen.default_margin);
        // Binding to the view lifecycle owner stops keyboard events when the view is destroyed,
        // not only when the fragment is.
        KeyboardVisibilityEvent.setEventListener(getActivity(), getViewLifecycleOwner(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending level-1 tree request. The leaf requests from loadTaxonomyProblems
        // are not stored, so this cannot reach them.
        RetrofitCallHelper.cancelCalls(getTaxonomyCall);
    }

    /**
     * Builds the level-1 adapter and requests the tree only when no adapter exists yet. On a later
     * view recreation the filled adapter is reused, so the tree is fetched once per fragment
     * instance. The request uses the wrapper's report type and subscription id.
     */
    private void setupLevel1Taxonomy(View view) {
        vgLevel1Container = view.findViewById(R.id.ft_cd_level_1_container);
        spinnerLevel1 = view.findViewById(R.id.ft_cd_level_1_spinner);
        if (level1Adapter == null) {
            level1Adapter = new SpinnerAdapter<>(spinnerLevel1.getContext());
            selectLevel1Taxonomy = new Taxonomy(-1, getString(R.string.select_option));
            level1Adapter.add(selectLevel1Taxonomy);

            showProgress();
            getTaxonomyCall = ServiceBuilder.getTaxonomyWS().getTaxonomy(getDispatch().getReportType().rawValue, getDispatch().getSubscription().getId());
            getTaxonomyCall.enqueue(this);
        }
        spinnerLevel1.setAdapter(level1Adapter);
        // The tag starts false and becomes true only on a touch or in selectItemInSpinner. This
        // lets onLevel1Selected ignore the selection Spinner reports after setAdapter and layout.
        // Once true it stays true, so later programmatic selections on this spinner do cascade.
        spinnerLevel1.setTag(SPINNER_OPENED, false);
        spinnerLevel1.setOnTouchListener((OnTouchUpListener) () -> spinnerLevel1.setTag(SPINNER_OPENED, true));
        spinnerLevel1.setOnItemSelectedListener((SimpleOnItemSelectedListener) (parent, view1, position, id) -> {
            onLevel1Selected();
        });
    }

    /**
     * Rebuilds everything below level 1 for the current choice. Levels 2 to 4 are cleared and the
     * problem state reset before the placeholder test, so picking the placeholder again leaves the
     * deeper adapters empty. For example, a node with three children leaves level2Adapter with
     * four entries (placeholder at 0) and shows level 2. A childless node hides level 2 and loads
     * its problems instead.
     */
    private void onLevel1Selected() {
        if (!((Boolean) spinnerLevel1.getTag(SPINNER_OPENED))) {
            return;
        }
        Taxonomy taxonomy = (Taxonomy) spinnerLevel1.getSelectedItem();

        level2Adapter.clear();
        level3Adapter.clear();
        level4Adapter.clear();

        vgLevel3Container.setVisibility(View.GONE);
        vgLevel4Container.setVisibility(View.GONE);

        // Problems, questions, covered items and related dispatches from the previous leaf belong
        // to another branch, so they are dropped before anything new loads.
        resetProblem();

        if (taxonomy == selectLevel1Taxonomy) {
            return;
        }

        hideErrorMessage(vgLevel1Container);
        // A node that cannot be requested, or whose limit is used up, shows the not-covered
        // notice, disables Next and stops the cascade. A later node that passes turns Next back
        // on.
        if (!canBeRequestedCheck(taxonomy)) {
            return;
        }
        if (taxonomy.hasChildren()) {
            level2Adapter.add(selectLevel2Taxonomy);
            level2Adapter.addAll(taxonomy.getChildren());
            // Puts level 2 back on its placeholder so no stale child stays selected.
            spinnerLevel2.setSelection(0);
            vgLevel2Container.setVisibility(View.VISIBLE);
            hideErrorMessage(vgLevel2Container);
        } else {
            vgLevel2Container.setVisibility(View.GONE);
            // call API to show problems
            loadTaxonomyProblems(taxonomy.getId());
        }
    }

    /**
     * Clears everything derived from the leaf taxonomy: problems, questions on the dispatch,
     * covered items, inspection protection and related dispatches. After this the problem
     * adapter is empty, placeholder included. updateTaxonomyProblems adds the placeholder back.
     */
    private void resetProblem() {
        tvProblemLabel.setVisibility(View.GONE);
        vgProblemSpinnerContainer.setVisibility(View.GONE);
        // The selection is reset while the placeholder is still at position 0, before clear()
        // empties the adapter.
        spinnerProblem.setSelection(0);
        problemsAdapter.clear();

        vgProblemDescriptionContainer.setVisibility(View.GONE);
        etProblemDescription.setText(null);
        // Questions from an earlier leaf are removed from the shared wrapper.
        // TaxonomyQuestionsCallback sets them again for the new leaf.
        getDispatch().setTaxonomyQuestions(null);
        hideErrorMessage(vgProblemSpinnerContainer);
        hideErrorMessage(vgProblemDescriptionContainer);

        // Null here makes CoveredItemsTocCallback start a fresh list rather than append to the
        // previous leaf's items.
        coveredItemTOCList = null;
        taxonomyInspectionProtection = null;

        resetRelatedDispatch();
    }

    /**
     * Clears the in-progress block that checkValidation checks, the candidate list, and any
     * relation the user chose on the wrapper, so a new leaf starts with no recall link.
     */
    private void resetRelatedDispatch() {
        relatedDispatchInProgress = null;
        potentialRelatedDispatches.clear();
        getDispatch().setRelatedDispatch(null);

        vgRecallContainer.setVisibility(View.GONE);
        vgPotentialRecallContainer.setVisibility(View.GONE);
    }

    /**
     * Makes no request: the level's contents come from the chosen level-1 node. When the wrapper
     * already holds a level-2 choice on returning to this step, the card is shown and that choice
     * is reselected by its position in the reused adapter.
     */
    private void setupLevel2Taxonomy(View view) {
        vgLevel2Container = view.findViewById(R.id.ft_cd_level_2_container);
        spinnerLevel2 = view.findViewById(R.id.ft_cd_level_2_spinner);
        if (level2Adapter == null) {
            level2Adapter = new SpinnerAdapter<>(spinnerLevel2.getContext());
            selectLevel2Taxonomy = new Taxonomy(-2, getString(R.string.select));
            level2Adapter.add(selectLevel2Taxonomy);
        }
        spinnerLevel2.setAdapter(level2Adapter);
        if (getDispatch().getLevel2Taxonomy() != null) {
            vgLevel2Container.setVisibility(View.VISIBLE);
            spinnerLevel2.setSelection(level2Adapter.getPosition(getDispatch().getLevel2Taxonomy()));
        }

        spinnerLevel2.setTag(SPINNER_OPENED, false);
        spinnerLevel2.setOnTouchListener((OnTouchUpListener) () -> spinnerLevel2.setTag(SPINNER_OPENED, true));
        spinnerLevel2.setOnItemSelectedListener((SimpleOnItemSelectedListener) (parent, view1, position, id) -> {
            onLevel2Selected();
        });
    }

    /**
     * The same cascade one level down. Level 4 and the problem state are cleared on every user
     * pick, while level 3 is only rebuilt once a real node has been chosen.
     */
    private void onLevel2Selected() {
        if (!((Boolean) spinnerLevel2.getTag(SPINNER_OPENED))) {
            return;
        }
        Taxonomy taxonomy = (Taxonomy) spinnerLevel2.getSelectedItem();

        level4Adapter.clear();
        vgLevel4Container.setVisibility(View.GONE);
        resetProblem();

        if (taxonomy == selectLevel2Taxonomy) {
            return;
        }

        level3Adapter.clear();
        hideErrorMessage(vgLevel2Container);
        if (!canBeRequestedCheck(taxonomy)) {
            return;
        }
        if (taxonomy.hasChildren()) {
            level3Adapter.add(selectLevel3Taxonomy);
            level3Adapter.addAll(taxonomy.getChildren());
            spinnerLevel3.setSelection(0);
            vgLevel3Container.setVisibility(View.VISIBLE);
            hideErrorMessage(vgLevel3Container);
        } else {
            vgLevel3Container.setVisibility(View.GONE);
            // call API to show problems
            loadTaxonomyProblems(taxonomy.getId());
        }
    }

    /**
     * Mirrors setupLevel2Taxonomy for the third level, restoring the wrapper's stored level-3
     * choice when present.
     */
    private void setupLevel3Taxonomy(View view) {
        vgLevel3Container = view.findViewById(R.id.ft_cd_level_3_container);
        spinnerLevel3 = view.findViewById(R.id.ft_cd_level_3_spinner);
        if (level3Adapter == null) {
            level3Adapter = new SpinnerAdapter<>(spinnerLevel3.getContext());
            selectLevel3Taxonomy = new Taxonomy(-3, getString(R.string.select));
            level3Adapter.add(selectLevel3Taxonomy);
        }
        spinnerLevel3.setAdapter(level3Adapter);
        if (getDispatch().getLevel3Taxonomy() != null) {
            vgLevel3Container.setVisibility(View.VISIBLE);
            spinnerLevel3.setSelection(level3Adapter.getPosition(getDispatch().getLevel3Taxonomy()));
        }

        spinnerLevel3.setTag(SPINNER_OPENED, false);
        spinnerLevel3.setOnTouchListener((OnTouchUpListener) () -> spinnerLevel3.setTag(SPINNER_OPENED, true));
        spinnerLevel3.setOnItemSelectedListener((SimpleOnItemSelectedListener) (parent, view1, position, id) -> {
            onLevel3Selected();
        });
    }

    /**
     * Third-level cascade. Only the problem state is reset up front, and level 4 is rebuilt only
     * for a real node that passes canBeRequestedCheck.
     */
    private void onLevel3Selected() {
        if (!((Boolean) spinnerLevel3.getTag(SPINNER_OPENED))) {
            return;
        }
        Taxonomy taxonomy = (Taxonomy) spinnerLevel3.getSelectedItem();

        resetProblem();
        if (taxonomy == selectLevel3Taxonomy) {
            return;
        }

        level4Adapter.clear();
        hideErrorMessage(vgLevel3Container);
        if (!canBeRequestedCheck(taxonomy)) {
            return;
        }
        if (taxonomy.hasChildren()) {
            level4Adapter.add(selectLevel4Taxonomy);
            level4Adapter.addAll(taxonomy.getChildren());
            spinnerLevel4.setSelection(0);
            vgLevel4Container.setVisibility(View.VISIBLE);
            hideErrorMessage(vgLevel4Container);
        } else {
            vgLevel4Container.setVisibility(View.GONE);
            // call API to show problems
            loadTaxonomyProblems(taxonomy.getId());
        }
    }

    /**
     * Mirrors setupLevel2Taxonomy for the deepest level.
     */
    private void setupLevel4Taxonomy(View view) {
        vgLevel4Container = view.findViewById(R.id.ft_cd_level_4_container);
        spinnerLevel4 = view.findViewById(R.id.ft_cd_level_4_spinner);
        if (level4Adapter == null) {
            level4Adapter = new SpinnerAdapter<>(spinnerLevel4.getContext());
            selectLevel4Taxonomy = new Taxonomy(-4, getString(R.string.select));
            level4Adapter.add(selectLevel4Taxonomy);
        }
        spinnerLevel4.setAdapter(level4Adapter);
        if (getDispatch().getLevel4Taxonomy() != null) {
            vgLevel4Container.setVisibility(View.VISIBLE);
            spinnerLevel4.setSelection(level4Adapter.getPosition(getDispatch().getLevel4Taxonomy()));
        }

        spinnerLevel4.setTag(SPINNER_OPENED, false);
        spinnerLevel4.setOnTouchListener((OnTouchUpListener) () -> spinnerLevel4.setTag(SPINNER_OPENED, true));
        spinnerLevel4.setOnItemSelectedListener((SimpleOnItemSelectedListener) (parent, view1, position, id) -> {
            onLevel4Selected();
        });
    }

    /**
     * Level 4 has no deeper spinner, so any real choice that passes canBeRequestedCheck goes
     * straight to loadTaxonomyProblems. Unlike the levels above, its error stroke is cleared only
     * after the check passes.
     */
    private void onLevel4Selected() {
        if (!((Boolean) spinnerLevel4.getTag(SPINNER_OPENED))) {
            return;
        }
        Taxonomy taxonomy = (Taxonomy) spinnerLevel4.getSelectedItem();

        resetProblem();
        if (taxonomy == selectLevel4Taxonomy) {
            return;
        }

        if (!canBeRequestedCheck(taxonomy)) {
            return;
        }
        hideErrorMessage(vgLevel4Container);
        loadTaxonomyProblems(taxonomy.getId());
    }


    /**
     * Preselects levels from a marketplace item passed in the arguments, but only when the wrapper
     * holds no level-1 choice, so a stored choice wins. Deeper levels are posted at 350, 700 and
     * 1050 ms, each after the level above has had time to fill its adapter. A null level stops all
     * deeper scheduling, e.g. a null level 3 leaves only levels 1 and 2 chosen.
     */
    private void prepopulateFields() {
        if (getArguments() != null && getArguments().containsKey("marketplace_item")
                && getDispatch().getLevel1Taxonomy() == null) {
            MarketplaceItem marketplaceItem = getArguments().getParcelable("marketplace_item");
            // Level 1 can be chosen at once because onResponse has just filled level1Adapter.
            selectItemInSpinner(marketplaceItem.getLevel_1(), spinnerLevel1, level1Adapter);

            if (marketplaceItem.getLevel_2() == null) {
                return;
            }
            spinnerLevel2.postDelayed(() ->
                    selectItemInSpinner(marketplaceItem.getLevel_2(), spinnerLevel2, level2Adapter), SPINNER_SELECT_DELAY);

            if (marketplaceItem.getLevel_3() == null) {
                return;
            }
            spinnerLevel3.postDelayed(() ->
                    selectItemInSpinner(marketplaceItem.getLevel_3(), spinnerLevel3, level3Adapter), 2 * SPINNER_SELECT_DELAY);

            if (marketplaceItem.getLevel_4() == null) {
                return;
            }
            spinnerLevel4.postDelayed(() ->
                    selectItemInSpinner(marketplaceItem.getLevel_4(), spinnerLevel4, level4Adapter), 3 * SPINNER_SELECT_DELAY);
        }
    }

    /**
     * Matches by display text (toString) and selects the first equal entry. The opened tag is set
     * first so the level's handler treats this as a user choice and cascades to the next level.
     * With no match nothing is selected, and that level's deeper adapter is never filled.
     */
    private void selectItemInSpinner(String item, Spinner spinner, ArrayAdapter<Taxonomy> adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i).toString())) {
                spinner.setTag(SPINNER_OPENED, true);
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * A node passes only if it can be requested and its used-limit value is below 1; for example
     * 0.8 passes, while 1.0 or 1.2 fails. The same result sets the not-covered notice and the
     * enabled state of Next, so the most recently checked node decides both.
     */
    private boolean canBeRequestedCheck(Taxonomy taxonomy) {
        if (!taxonomy.isCanBeRequested() || taxonomy.getUsedLimitPercentage() >= 1) {
            tvNotCovered.setVisibility(View.VISIBLE);
            btnNext.setEnabled(false);
            return false;
        } else {
            tvNotCovered.setVisibility(View.GONE);
            btnNext.setEnabled(true);
            return true;
        }
    }

    /**
     * Binds the problem spinner and the free-text box. On returning to this step, a stored problem
     * reopens the spinner at its position and a stored description reopens the text box. Otherwise
     * the spinner card stays hidden until updateTaxonomyProblems shows it.
     */
    private void setupTaxonomyProblem(View view) {
        tvProblemLabel = view.findViewById(R.id.fsys_cd_problem_label);
        vgProblemSpinnerContainer = view.findViewById(R.id.ft_cd_tax_problem_spinner_container);
        spinnerProblem = view.findViewById(R.id.ft_cd_tax_problem_spinner);
        if (problemsAdapter == null) {
            problemsAdapter = new SpinnerAdapter<>(spinnerProblem.getContext());
            // The placeholder's negative id is what checkValidation rejects through its id > 0
            // test.
            selectTaxonomyProblem = new TaxonomyProblem(-4, getString(R.string.select_problem));
            problemsAdapter.add(selectTaxonomyProblem);
        }
        spinnerProblem.setAdapter(problemsAdapter);
        if (getDispatch().getTaxonomyProblem() != null) {
            tvProblemLabel.setVisibility(View.VISIBLE);
            vgProblemSpinnerContainer.setVisibility(View.VISIBLE);
            spinnerProblem.setSelection(problemsAdapter.getPosition(getDispatch().getTaxonomyProblem()));
        } else {
            vgProblemSpinnerContainer.setVisibility(View.GONE);
        }

        spinnerProblem.setTag(SPINNER_OPENED, false);
        spinnerProblem.setOnTouchListener((OnTouchUpListener) () -> spinnerProblem.setTag(SPINNER_OPENED, true));
        spinnerProblem.setOnItemSelectedListener((SimpleOnItemSelectedListener) (parent, view1, position, id) ->
                onTaxonomyProblemSelected());


        vgProblemDescriptionContainer = view.findViewById(R.id.ft_cd_tax_problem_edit_text_container);
        etProblemDescription = view.findViewById(R.id.ft_cd_tax_problem_edit_text);
        // Only insertions clear the error. A deletion reports count 0 and leaves a shown error in
        // place.
        etProblemDescription.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) -> {
            if (count > 0) {
                hideErrorMessage(vgProblemDescriptionContainer);
            }
        });
        if (getDispatch().getProblemDescription() != null) {
            tvProblemLabel.setVisibility(View.VISIBLE);
            vgProblemDescriptionContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the free-text box only for a problem that asks for it. onNextClicked stores the
     * description only while that box is visible.
     */
    private void onTaxonomyProblemSelected() {
        if (!((Boolean) spinnerProblem.getTag(SPINNER_OPENED))) {
            return;
        }
        hideErrorMessage(vgProblemSpinnerContainer);
        tvProblemLabel.setVisibility(View.VISIBLE);

        if (((TaxonomyProblem) spinnerProblem.getSelectedItem()).isFreeTextInputRequired()) {
            vgProblemDescriptionContainer.setVisibility(View.VISIBLE);
        } else {
            vgProblemDescriptionContainer.setVisibility(View.GONE);
        }
    }

    /*  Potential duplicates  */

    private void setupRelatedDispatch(View view) {
        // Both buttons open the same chooser. populateRelatedDispatch returns at once while no
        // candidates are loaded; on a recreated view with candidates, it restores the chosen
        // relation without a toast.
        vgPotentialRecallContainer = view.findViewById(R.id.ft_cd_potential_recall_container);
        vgRecallContainer = view.findViewById(R.id.ft_cd_recall_container);
        btnRecallReview = view.findViewById(R.id.ft_cd_review_recall_btn);
        btnRecallEdit = view.findViewById(R.id.ft_cd_recall_edit);
        btnRecallText = view.findViewById(R.id.ft_cd_recall_text);

        btnRecallReview.setOnClickListener(v -> showRelatedDispatchesDialog());
        btnRecallEdit.setOnClickListener(v -> showRelatedDispatchesDialog());

        populateRelatedDispatch(false);
    }

    /**
     * Checks all four levels before returning, so every invalid level gets its red stroke, but the
     * shared error text keeps only the last message set. An in-progress related dispatch blocks
     * Next even when the levels are valid. A visible problem spinner then needs a real problem,
     * plus non-blank text when that problem requires it, unless the report is MAINTENANCE.
     */
    private boolean checkValidation() {
        boolean isLevel1Valid = checkLevelValidity(vgLevel1Container, spinnerLevel1);
        if (!isLevel1Valid) {
            showErrorMessage(vgLevel1Container, getLevel1ErrorMessage());
        }
        boolean isLevel2Valid = checkLevelValidity(vgLevel2Container, spinnerLevel2);
        if (!isLevel2Valid) {
            showErrorMessage(vgLevel2Container, R.string.error_selection_required);
        }
        boolean isLevel3Valid = checkLevelValidity(vgLevel3Container, spinnerLevel3);
        if (!isLevel3Valid) {
            showErrorMessage(vgLevel3Container, R.string.error_selection_required);
        }
        boolean isLevel4Valid = checkLevelValidity(vgLevel4Container, spinnerLevel4);
        if (!isLevel4Valid) {
            showErrorMessage(vgLevel4Container, R.string.error_selection_required);
        }
        if (relatedDispatchInProgress != null) {
            showDispatchInProgressDialog();
            return false;
        }
        if (!isLevel1Valid || !isLevel2Valid || !isLevel3Valid || !isLevel4Valid) {
            return false;
        }

        // The spinner card shows only when the leaf returned problems, so its visibility tells
        // which of the two problem rules applies.
        if (vgProblemSpinnerContainer.getVisibility() != View.GONE) {
            TaxonomyProblem problem = (TaxonomyProblem) spinnerProblem.getSelectedItem();
            if (problem != null && problem.getId() > 0) {
                if (problem.isFreeTextInputRequired()) {
                    boolean isProblemDescriptionValid = !etProblemDescription.getText().toString().trim().isEmpty()
                            || getDispatch().getReportType() == ReportType.MAINTENANCE;
                    if (!isProblemDescriptionValid) {
                        showErrorMessage(vgProblemDescriptionContainer, R.string.error_explanation_required);
                    }
                    return isProblemDescriptionValid;
                } else {
                    return true;
                }
            } else {
                showErrorMessage(vgProblemSpinnerContainer, R.string.error_selection_required);
                return false;
            }
        } else {
            // With no problem spinner, MAINTENANCE passes once the problem label is showing. Any
            // other case needs a non-blank description, e.g. a text of only spaces fails after
            // trim().
            if (tvProblemLabel.getVisibility() == View.VISIBLE
                    && getDispatch().getReportType() == ReportType.MAINTENANCE) {
                return true;
            }
            boolean isProblemDescriptionValid = !etProblemDescription.getText().toString().trim().isEmpty();
            if (!isProblemDescriptionValid) {
                showErrorMessage(vgProblemDescriptionContainer, R.string.error_explanation_required);
            }
            return isProblemDescriptionValid;
        }
    }

    /**
     * Only level 1's message depends on the report type. Any type not listed falls back to the
     * generic selection message.
     */
    @StringRes
    private int getLevel1ErrorMessage() {
        switch (getDispatch().getReportType()) {
            case APPLIANCE:
                return R.string.error_appliance_problem_required;
            case SYSTEM:
                return R.string.error_system_problem_required;
            case CONCIERGE:
                return R.string.error_concierge_service_required;
            case MAINTENANCE:
                return R.string.error_maintenance_service_required;
            default:
                return R.string.error_selection_required;
        }
    }

    /**
     * A hidden level always passes, and a visible one needs a position above the placeholder. For
     * example, level 3 hidden gives true; level 2 visible at position 0 gives false.
     */
    private boolean checkLevelValidity(MaterialCardView container, Spinner spinner) {
        return container.getVisibility() == View.GONE || spinner.getSelectedItemPosition() > 0;
    }

    /**
     * Starts six independent requests for the leaf id, and none of them is stored. Both
     * covered-items requests use CoveredItemsTocCallback and append to the same list, so it ends
     * up holding plan and optional items in the order the responses arrive.
     */
    private void loadTaxonomyProblems(int taxonomyId) {
        ServiceBuilder.getTaxonomyWS().getTaxonomyProblems(taxonomyId)
                .enqueue(new TaxonomyProblemsCallback());
        ServiceBuilder.getTaxonomyWS().getTaxonomyQuestions(taxonomyId)
                .enqueue(new TaxonomyQuestionsCallback());
        ServiceBuilder.getTaxonomyWS().getPotentialRecalls(getDispatch().getSubscription().getId(), taxonomyId)
                .enqueue(new PotentialRecallCallback());
        ServiceBuilder.getTaxonomyWS().getPlanCoveredItems(getDispatch().getSubscription().getId(), taxonomyId)
                .enqueue(new CoveredItemsTocCallback());
        // show optional covered items as well
        ServiceBuilder.getTaxonomyWS().getPlanOptionalCoveredItems(getDispatch().getSubscription().getId(), taxonomyId)
                .enqueue(new CoveredItemsTocCallback());

        // Inspection protection is looked up by the subscription's property id, while the other
        // leaf requests use the subscription id.
        ServiceBuilder.getTaxonomyWS().getInspectionProtection(getDispatch().getSubscription().getProperty().getId(), taxonomyId)
                .enqueue(new InspectionProtectionCallback());
    }

    /**
     * With problems, the adapter is refilled as the placeholder plus the problems, the spinner is
     * shown and the text box hidden until a problem needing text is picked. When Util.isListEmpty
     * reports none, the spinner is hidden and the text box shown directly, to be checked by the
     * hidden-spinner rule in checkValidation.
     */
    private void updateTaxonomyProblems(List<TaxonomyProblem> problems) {
        tvProblemLabel.setVisibility(View.VISIBLE);
        if (!Util.isListEmpty(problems)) {
            problemsAdapter.clear();
            problemsAdapter.add(selectTaxonomyProblem);
            problemsAdapter.addAll(problems);
            vgProblemSpinnerContainer.setVisibility(View.VISIBLE);
            vgProblemDescriptionContainer.setVisibility(View.GONE);
        } else {
            vgProblemSpinnerContainer.setVisibility(View.GONE);
            vgProblemDescriptionContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_taxonomy_cd;
    }

    @Override
    protected void onCreateViewFinished() {
        AnalyticsHelper.getInstance().trackEvent("Subscriber: View Taxonomy Select");
        // MAINTENANCE marks the description as optional, matching the validation rules that let
        // MAINTENANCE skip it.
        if (getDispatch().getReportType() == ReportType.MAINTENANCE) {
            tvTitle.setText(R.string.ft_cd_taxonomy_maintenance_title);
            tvProblemLabel.setText(R.string.ft_cd_taxonomy_maintenance_problem_title);
            etProblemDescription.setHint(R.string.optional);
        } else {
            tvTitle.setText(R.string.ft_cd_taxonomy_title);
            tvProblemLabel.setText(R.string.ft_cd_taxonomy_problem_title);
            etProblemDescription.setHint(R.string.briefly_explain);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            // The scroll is posted so it runs after the keyboard resize has been laid out, keeping
            // the field and Next in view.
            scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).leftMargin = 0;
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).rightMargin = 0;
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).bottomMargin = 0;
            // Editing LayoutParams fields does not trigger a layout pass on its own, so
            // requestLayout is needed for the new margins to apply.
            btnNext.requestLayout();
            btnNext.setBackgroundResource(R.drawable.selector_dark);
        } else {
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).leftMargin = defaultMargin;
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).rightMargin = defaultMargin;
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).bottomMargin = defaultMargin;
            btnNext.requestLayout();
            btnNext.setBackgroundResource(R.drawable.selector_rounded_dark);
        }
    }

    /**
     * Stores the chosen path after resetTaxonomies, going deeper only while the current node has
     * children. For example, a level 1 with children and a childless level 2 stores levels 1 and 2
     * and sets level 3 to null. The suspension and disabled checks come after this because they
     * read getTopTaxonomy from the wrapper. The problem and description are stored only when their
     * cards are visible.
     */
    private void onNextClicked() {
        CreateDispatchWrapper wrapper = getDispatch();
        wrapper.resetTaxonomies();
        wrapper.setLevel1Taxonomy((Taxonomy) spinnerLevel1.getSelectedItem());

        if (wrapper.getLevel1Taxonomy().hasChildren()) {
            wrapper.setLevel2Taxonomy((Taxonomy) spinnerLevel2.getSelectedItem());

            if (wrapper.getLevel2Taxonomy().hasChildren()) {
                wrapper.setLevel3Taxonomy((Taxonomy) spinnerLevel3.getSelectedItem());

                if (wrapper.getLevel3Taxonomy().hasChildren()) {
                    wrapper.setLevel4Taxonomy((Taxonomy) spinnerLevel4.getSelectedItem());
                } else {
                    wrapper.setLevel4Taxonomy(null);
                }
            } else {
                wrapper.setLevel3Taxonomy(null);
            }
        } else {
            wrapper.setLevel2Taxonomy(null);
        }

        if (!isTaxonomyEnabled()) {
            return;
        }

        if (vgProblemSpinnerContainer.getVisibility() == View.VISIBLE) {
            wrapper.setTaxonomyProblem((TaxonomyProblem) spinnerProblem.getSelectedItem());
        } else {
            wrapper.setTaxonomyProblem(null);
        }
        if (vgProblemDescriptionContainer.getVisibility() == View.VISIBLE) {
            wrapper.setProblemDescription(etProblemDescription.getText().toString());
        } else {
            wrapper.setProblemDescription(null);
        }

        // The plan-limit and inspection checks each return true after showing a dialog. That
        // dialog's own button then decides whether to navigate, so onNextClicked stops here.
        if (overUpperLimitCheck()) {
            return;
        }

        if (inspectionProtectionCheck()) {
            return;
        }
        goToNextScreen();
    }

    /**
     * Hands the collected covered items to WhatIsCoveredFragment. The list may be null when no
     * covered-items response added anything.
     */
    private void goToNextScreen() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("covered_items_toc_list", coveredItemTOCList);
        openNextScreen(WhatIsCoveredFragment.class, bundle);
    }

    /**
     * Zero usage skips the dialog. At or above SuperConfig.TAXONOMY_UPPER_LIMIT_REACH the dialog
     * shows, and its button goes on only if usage is below 1 and the inspection check shows no
     * dialog of its own. For example, usage 0.9 at or over the threshold leads to the dialog, then
     * a tap runs the inspection check and navigates; usage 1.0 leads to the dialog alone.
     */
    private boolean overUpperLimitCheck() {
        Taxonomy taxonomy = getDispatch().getTopTaxonomy();
        if (taxonomy.getUsedLimitPercentage() == 0) {
            return false;
        }
        if (taxonomy.getUsedLimitPercentage() >= SuperConfig.TAXONOMY_UPPER_LIMIT_REACH) {
            SuperPopupDialog dialog = new SuperPopupDialog(getActivity());
            dialog.setIcon(R.drawable.ic_dialog_request_sent);
            dialog.setTitle(R.string.ft_cd_plan_limit_title);
            dialog.setMessage(R.string.ft_cd_plan_limit_message);
            dialog.setActionButton(R.string.ok_got_it, dialog1 -> {
                if (taxonomy.getUsedLimitPercentage() < 1 && !inspectionProtectionCheck()) {
                    goToNextScreen();
                }
                dialog1.dismiss();
            });
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Warns only for EXCLUDED or LIMITED coverage and embeds the server's note in the message.
     * Continue navigates anyway and the text button only dismisses. A null record, when the
     * response has not arrived or failed, lets onNextClicked go straight on.
     */
    private boolean inspectionProtectionCheck() {
        if (taxonomyInspectionProtection != null
                && (taxonomyInspectionProtection.getCoverageStatus() == TaxonomyCoverageStatus.EXCLUDED
                || taxonomyInspectionProtection.getCoverageStatus() == TaxonomyCoverageStatus.LIMITED)) {
            SuperPopupDialog dialog = new SuperPopupDialog(getActivity());
            dialog.setIcon(R.drawable.ic_dialog_inspection_protection);
            dialog.setTitle(R.string.ft_cd_inspection_protection_title);
            dialog.setMessage(getString(R.string.ft_cd_inspection_protection_message, taxonomyInspectionProtection.getNote()));
            dialog.setActionButton(R.string.continue_, dialog1 -> {
                goToNextScreen();
                dialog1.dismiss();
            });
            dialog.setTextButton(R.string.do_not_proceed, Dialog::dismiss);
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Recall candidates become potential relations. Any other dispatch that is not canceled or
     * declined counts as in progress, and the last such one wins. An in-progress dispatch takes
     * priority: its dialog shows and the candidates are dropped, so the recall bar stays hidden.
     * Otherwise the bar shows only when candidates exist.
     */
    private void handlePotentialDispatchesResponse(List<Dispatch> response) {
        for (Dispatch dispatch : response) {
            if (dispatch.getServicerStatus().isRecallCandidate()) {
                potentialRelatedDispatches.add(dispatch);
            } else if (dispatch.getStatus() != DispatchStatus.CANCELED
                    && dispatch.getStatus() != DispatchStatus.DECLINED) {
                relatedDispatchInProgress = dispatch;
            }
        }
        if (relatedDispatchInProgress != null) {
            showDispatchInProgressDialog();
            potentialRelatedDispatches.clear();
        } else {
            vgPotentialRecallContainer.setVisibility(potentialRelatedDispatches.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Suspension is checked before the disabled message, so at most one of the two dialogs shows.
     */
    private boolean isTaxonomyEnabled() {
        if (showTemporarySuspensionDialog()) {
            return false;
        }
        if (showDisabledMessageDialog()) {
            return false;
        }
        return true;
    }

    /**
     * For a temporarily suspended top taxonomy, shows a dialog with a free-text question. A
     * non-empty answer is sent as feedback with the subscriber id and taxonomy id; an empty one is
     * not sent. Tapping the message dismisses the dialog and, inside CreateDispatchActivity,
     * returns to the marketplace.
     */
    private boolean showTemporarySuspensionDialog() {
        if (getDispatch().getTopTaxonomy().isTemporarySuspension()) {
            TaxonomySuspendedDialog dialog = new TaxonomySuspendedDialog(requireContext());
            dialog.setIcon(R.drawable.ic_concierge_services);
            dialog.setTitle(R.string.ft_cd_taxonomy_disabled_concierge_title);
            dialog.setMessage(R.string.ft_cs_taxonomy_disabled_description, popupDialog -> {
                popupDialog.dismiss();
                if (getActivity() instanceof CreateDispatchActivity) {
                    ((CreateDispatchActivity) getActivity()).returnToMarketPlace();
                }
            });
            dialog.setQuestion(R.string.ft_cs_taxonomy_disabled_question);
            dialog.setActionButton(R.string.ok_got_it, (popupDialog, text) -> {
                if (!text.isEmpty()) {
                    ServiceBuilder.getTaxonomyWS().sendTaxonomyFeedback(new TaxonomyFeedbackRequest(text,
                            getDispatch().getSubscription().getSubscriber().getId(),
                            getDispatch().getTopTaxonomy().getId())).enqueue(new TaxonomyFeedbackCallback());
                }
                popupDialog.dismiss();
            });
            dialog.show();
            return true;
        } else {
            return false;
        }
    }

    private boolean showDisabledMessageDialog() {
        // Any non-empty disabled message from the server is shown word for word, with only an OK
        // button.
        if (!TextUtils.isEmpty(getDispatch().getTopTaxonomy().getDisabledMessage())) {
            SuperPopupDialog dialog = new SuperPopupDialog(getActivity());
            dialog.setIcon(R.drawable.ic_dialog_corona);
            dialog.setTitle(R.string.ft_cd_taxonomy_disabled_title);
            dialog.setMessage(getDispatch().getTopTaxonomy().getDisabledMessage());
            dialog.hideCancelButton();
            dialog.setActionButton(R.string.ok_got_it, Dialog::dismiss);
            dialog.show();
            return true;
        } else {
            return false;
        }
    }

    /*  Potential duplicate dialogs  */

    private void showRelatedDispatchesDialog() {
        // A picked entry is stored on the wrapper and the recall bar is redrawn with a toast.
        // populateRelatedDispatch reads a null relation as "not related".
        if (getActivity() != null) {
            RelatedDispatchesDialog dialog = new RelatedDispatchesDialog(getActivity());
            dialog.setTitle(R.string.ft_cd_related_dispatches_title);
            dialog.setItems(potentialRelatedDispatches);
            dialog.setCallback(dispatch -> {
                getDispatch().setRelatedDispatch(dispatch);
                populateRelatedDispatch(true);
            });
            dialog.show();
        }
    }

    /**
     * Does nothing without candidates. Otherwise it reads the wrapper's relation: null gives the
     * "not related" text, and a dispatch gives text with its confirmation number in bold. The span
     * is located with indexOf in the formatted string. For example, confirmation 123 becomes
     * "#123", bolded from its index to index plus 4. The candidate bar is then swapped for the
     * result bar.
     */
    private void populateRelatedDispatch(boolean showToast) {
        if (potentialRelatedDispatches.isEmpty()) {
            return;
        }
        Dispatch relatedDispatch = getDispatch().getRelatedDispatch();
        if (relatedDispatch == null) {
            if (showToast) {
                SuperToast.show(getContext(), R.string.ft_cd_marked_not_related, R.style.ToastSuccess);
            }
            btnRecallText.setText(getString(R.string.ft_cd_not_related_to_previous));
        } else {
            if (showToast) {
                SuperToast.show(getContext(), R.string.ft_cd_marked_related, R.style.ToastSuccess);
            }
            String confirmationNumber = "#".concat(relatedDispatch.getConfirmationNumber());
            String text = getString(R.string.ft_cd_relates_to_previous, confirmationNumber);
            Spannable span = new SpannableString(text);
            int start = text.indexOf(confirmationNumber);
            span.setSpan(new StyleSpan(Typeface.BOLD), start, start + confirmationNumber.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            btnRecallText.setText(span);
        }

        vgPotentialRecallContainer.setVisibility(View.GONE);
        vgRecallContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Offers to open the in-progress dispatch or to phone support. The view action hides the text
     * button and shows progress while showDispatchInProgress fetches the dispatch; that request's
     * callback dismisses the dialog.
     */
    private void showDispatchInProgressDialog() {
        if (getActivity() == null) {
            return;
        }
        SuperPopupDialog dialog = new SuperPopupDialog(getActivity());
        dialog.setIcon(R.drawable.ic_original_dispatch);
        dialog.setTitle(R.string.ft_cd_related_in_progress_title);
        dialog.setMessage(R.string.ft_cd_related_in_progress_message);
        dialog.setActionButton(R.string.ds_oop_charge_view_request, dialog1 -> {
            dialog1.hideTextButton();
            dialog1.showProgress();
            showDispatchInProgress(dialog1);
        });
        dialog.setTextButton(R.string.call_super, dialog1 -> {
            AndroidActions.dialNumber(getActivity(), "(555) 010-0199");
        });
        dialog.show();
    }

    /**
     * Fetches by relatedDispatchInProgress's confirmation number, read at call time. The dialog is
     * dismissed on both outcomes before error handling, and the overview opens only while an
     * activity is still attached.
     */
    private void showDispatchInProgress(SuperPopupDialog dialog) {
        ServiceBuilder.getDispatchWS().getDispatch(relatedDispatchInProgress.getConfirmationNumber())
                .enqueue(new Callback<Dispatch>() {
                    @Override
                    public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
                        dialog.dismiss();
                        if (ErrorResponseHelper.handleError(getActivity(), response, false)) {
                            return;
                        }
                        if (getActivity() != null) {
                            DispatchOverviewActivity.open(getActivity(), 0, response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<Dispatch> call, Throwable throwable) {
                        dialog.dismiss();
                        ErrorResponseHelper.handleFailure(getActivity(), throwable);
                    }
                });
    }

    /**
     * Puts a red stroke on the given card and shows the single shared error text, so a later call
     * replaces an earlier message.
     */
    private void showErrorMessage(MaterialCardView container, int errorMessage) {
        container.setStrokeWidth(ResourcesUtil.getDimensionPixelSize(container.getContext(), R.dimen.default_divider));
        container.setStrokeColor(ContextCompat.getColor(container.getContext(), R.color.red));

        tvErrorMessage.setText(errorMessage);
        tvErrorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Clears only this card's stroke but hides the shared error text, so clearing one card also
     * hides a message raised for another.
     */
    private void hideErrorMessage(MaterialCardView container) {
        container.setStrokeWidth(0);
        container.setStrokeColor(ContextCompat.getColor(container.getContext(), R.color.white));

        tvErrorMessage.setVisibility(View.GONE);
    }

    /**
     * Refills level 1 as the placeholder plus the root's children. A stored level-1 choice is
     * reselected at its index plus 1 to skip the placeholder: child index 2 gives position 3, and
     * a node not found (-1) gives position 0. indexOf compares with Taxonomy.equals. This
     * selection is programmatic, so the opened tag stops it from cascading. With no stored choice,
     * marketplace prepopulation runs.
     */
    @Override
    public void onResponse(Call<Taxonomy> call, Response<Taxonomy> response) {
        hideProgress();
        if (ErrorResponseHelper.handleError(getActivity(), response)) {
            return;
        }
        level1Adapter.clear();
        level1Adapter.add(selectLevel1Taxonomy);
        List<Taxonomy> taxonomies = response.body().getChildren();
        level1Adapter.addAll(taxonomies);
        Taxonomy level1Taxonomy = getDispatch().getLevel1Taxonomy();
        if (level1Taxonomy != null) {
            spinnerLevel1.setSelection(taxonomies.indexOf(level1Taxonomy) + 1);
        } else {
            prepopulateFields();
        }
    }

    @Override
    public void onFailure(Call<Taxonomy> call, Throwable t) {
        hideProgress();
        ErrorResponseHelper.handleFailure(getActivity(), t);
    }

    /**
     * Hands the problem list to updateTaxonomyProblems. Failures go to the shared handler with the
     * activity.
     */
    private class TaxonomyProblemsCallback implements Callback<List<TaxonomyProblem>> {
        @Override
        public void onResponse(Call<List<TaxonomyProblem>> call, Response<List<TaxonomyProblem>> response) {
            updateTaxonomyProblems(response.body());
        }

        @Override
        public void onFailure(Call<List<TaxonomyProblem>> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }

    private class TaxonomyQuestionsCallback implements Callback<List<TaxonomyQuestion>> {
        @Override
        public void onResponse(Call<List<TaxonomyQuestion>> call, Response<List<TaxonomyQuestion>> response) {
            // Not cancelled in onDestroy: once the screen is left, the dispatch has gone with it.
            if (getDispatch() == null || ErrorResponseHelper.handleError(getContext(), response, false)) {
                return;
            }
            List<TaxonomyQuestion> taxonomyQuestions = response.body();
            // Sorted with TaxonomyQuestionsSorter before storing, so later steps receive the
            // questions in that order.
            Collections.sort(taxonomyQuestions, new TaxonomyQuestionsSorter());
            getDispatch().setTaxonomyQuestions(taxonomyQuestions);
        }

        @Override
        public void onFailure(Call<List<TaxonomyQuestion>> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }

    private class PotentialRecallCallback implements Callback<List<Dispatch>> {
        @Override
        public void onResponse(Call<List<Dispatch>> call, Response<List<Dispatch>> response) {
            // Not cancelled in onDestroy: once the screen is left, no dialog can be shown.
            if (getActivity() == null || ErrorResponseHelper.handleError(getContext(), response, false)) {
                return;
            }
            // A successful response may carry no body. Only a non-null list is split into
            // candidates and an in-progress dispatch.
            if (response.body() != null) {
                handlePotentialDispatchesResponse(response.body());
            }
        }

        @Override
        public void onFailure(Call<List<Dispatch>> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }

    /**
     * Result of the feedback sent from the suspension dialog. Success shows a toast against this
     * fragment.
     */
    private class TaxonomyFeedbackCallback implements Callback<Object> {

        @Override
        public void onResponse(Call<Object> call, Response<Object> response) {
            if (ErrorResponseHelper.handleError(getContext(), response, false)) {
                return;
            }
            SuperToast.show(TaxonomyCdFragment.this, R.string.ft_cs_taxonomy_disabled_feedback_success,
                    R.style.ToastSuccess);
        }

        @Override
        public void onFailure(Call<Object> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }

    /**
     * Stores the record that inspectionProtectionCheck reads. If Next is pressed before it
     * arrives, the check sees null and lets the user through.
     */
    private class InspectionProtectionCallback implements Callback<TaxonomyInspectionProtection> {
        @Override
        public void onResponse(Call<TaxonomyInspectionProtection> call, Response<TaxonomyInspectionProtection> response) {
            if (ErrorResponseHelper.handleError(getContext(), response, false)) {
                return;
            }
            taxonomyInspectionProtection = response.body();
        }

        @Override
        public void onFailure(Call<TaxonomyInspectionProtection> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }

    /**
     * Serves both the plan and the optional covered-items requests, appending to one list. The
     * list is created only when a successful response has entries, so it stays null if both come
     * back empty or with errors.
     */
    private class CoveredItemsTocCallback implements Callback<List<CoveredItemTOC>> {

        @Override
        public void onResponse(Call<List<CoveredItemTOC>> call, Response<List<CoveredItemTOC>> response) {
            if (!ErrorResponseHelper.handleError(getContext(), response, false)) {
                if (!Util.isListEmpty(response.body())) {
                    if (coveredItemTOCList == null) {
                        coveredItemTOCList = new ArrayList<>();
                    }
                    for (CoveredItemTOC coveredItemTOC : response.body()) {
                        // show only items with description
                        if (!TextUtils.isEmpty(coveredItemTOC.getCovered())
                                || !TextUtils.isEmpty(coveredItemTOC.getNotCovered())
                                // show all "It's Covered upgrade" items
                                || "It's Covered upgrade".equals(coveredItemTOC.getName())) {
                            // TextUtils.isEmpty treats null as empty, and the name test is an
                            // exact, case-sensitive equals that tolerates a null name.
                            coveredItemTOCList.add(coveredItemTOC);
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<List<CoveredItemTOC>> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }
}
