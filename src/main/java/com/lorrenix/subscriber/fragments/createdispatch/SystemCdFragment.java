/*
 * Lets the user pick a system from a list loaded from the server and type a problem description,
 * enabling Next only when both are filled in. The spinner starts with a placeholder entry while
 * the request runs, and this fragment is itself the Retrofit callback that rebuilds the list. The
 * rebuilt list keeps the placeholder first and reselects any system already stored on the
 * dispatch. Next writes the system and description into the shared dispatch and opens the
 * appointment step. When the keyboard is shown, the Next button switches from an inset rounded
 * style to a flat full-width one.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.SpinnerAdapter;
import com.lorrenix.subscriber.analytics.AnalyticsHelper;
import com.lorrenix.subscriber.entities.SubscriptionSystem;
import com.lorrenix.subscriber.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.ResourcesUtil;

import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SystemCdFragment extends CreateDispatchFragment implements KeyboardVisibilityEventListener, Callback<List<SubscriptionSystem>> {

    protected Spinner spinnerSystems;

    protected EditText etProblemDescription;

    protected ArrayAdapter<SubscriptionSystem> systemsAdapter;

    protected SubscriptionSystem selectSystem;

    private View btnNext;

    private ScrollView scrollView;

    private int defaultMargin;

    @Override
    protected void initViews(View v) {
        setupSystems(v);
        setupDescription(v);
        scrollView = (ScrollView) v.findViewById(R.id.fsys_cd_scroll_view);
        btnNext = v.findViewById(R.id.fsys_cd_next);
        // btnNext must be assigned before the description text is restored below, because setText
        // fires the text watcher, and the watcher reads btnNext in updateNextButton.
        btnNext.setOnClickListener(v1 -> onNextClicked());
        defaultMargin = ResourcesUtil.getDimensionPixelSize(v.getContext(), R.dimen.default_margin);

        // The listener is registered against the view lifecycle owner, so its registration follows
        // the fragment's view rather than the fragment.
        KeyboardVisibilityEvent.setEventListener(getActivity(), getViewLifecycleOwner(), this::onVisibilityChanged);
        etProblemDescription.setText(getDispatch().getProblemDescription());
    }

    @Override
    protected void onCreateViewFinished() {
        AnalyticsHelper.getInstance().trackEvent("Subscriber: View System Appointment Detail Select");
    }

    private void setupSystems(View v) {
        spinnerSystems = v.findViewById(R.id.fsys_cd_systems_spinner);

        // The adapter is a field, so when the view is recreated the already loaded list and
        // placeholder are reused and no new request is sent.
        if (systemsAdapter == null) {
            systemsAdapter = new SpinnerAdapter<>(spinnerSystems.getContext());
            // The placeholder has id -1 and sits at position 0, and updateNextButton compares the
            // selected item against this exact object.
            selectSystem = new SubscriptionSystem(-1, getSelectSystemLabel());
            systemsAdapter.add(selectSystem);
            showProgress();
            loadSystems();
        }

        spinnerSystems.setAdapter(systemsAdapter);

        spinnerSystems.setOnItemSelectedListener((SimpleOnItemSelectedListener) (parent, view, position, id) -> {
            updateNextButton();
        });
    }

    protected void loadSystems() {
        // The request runs asynchronously, and its result arrives in this fragment's onResponse or
        // onFailure.
        ServiceBuilder.getSubscriberWS().getSystems().enqueue(this);
    }

    private void setupDescription(View v) {
        etProblemDescription = v.findViewById(R.id.fsys_cd_problem_description);
        etProblemDescription.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) -> updateNextButton());
    }

    protected String getSelectSystemLabel() {
        return getString(R.string.choose_a_system);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_system_cd;
    }

    @Override
    public void onVisibilityChanged(boolean isOpen) {
        if (isOpen) {
            // The scroll is posted so that it runs after pending layout, using the height of the
            // keyboard-resized view.
            scrollView.post(() -> scrollView.smoothScrollTo(0, scrollView.getHeight()));
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).leftMargin = 0;
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).rightMargin = 0;
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).bottomMargin = 0;
            // The margins are changed in place on the existing LayoutParams, so requestLayout is
            // needed for them to take effect.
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

    private void updateNextButton() {
        // Next is enabled only for a real system and non-empty text. For example, with the
        // placeholder selected and the text "leak", the button stays disabled.
        boolean enable = !selectSystem.equals(spinnerSystems.getSelectedItem());
        enable = enable && etProblemDescription.getText().length() > 0;
        btnNext.setEnabled(enable);
    }

    protected void onNextClicked() {
        // There is no placeholder check here; this relies on the Next button being disabled while
        // the placeholder is selected.
        getDispatch().setSubscriptionSystem((SubscriptionSystem) spinnerSystems.getSelectedItem());
        getDispatch().setProblemDescription(etProblemDescription.getText().toString());
        openNextScreen(AppointmentCdFragment.class, null);
    }

    @Override
    public void onResponse(Call<List<SubscriptionSystem>> call, Response<List<SubscriptionSystem>> response) {
        // Progress is hidden before the error check, so it is cleared on both the error and the
        // success path.
        hideProgress();
        if (ErrorResponseHelper.handleError(getActivity(), response)) return;
        // Clearing the list and adding the placeholder back keeps it at position 0, with the
        // loaded systems after it.
        systemsAdapter.clear();
        systemsAdapter.add(selectSystem);
        List<SubscriptionSystem> systems = response.body();
        systemsAdapter.addAll(systems);
        SubscriptionSystem system = getDispatch().getSubscriptionSystem();
        if (system != null) {
            // The +1 skips the placeholder. A stored system at index 2 of the response maps to
            // spinner position 3. A system that is not in the response gives indexOf -1, which
            // selects the placeholder at position 0.
            spinnerSystems.setSelection(systems.indexOf(system) + 1);
        }
    }

    @Override
    public void onFailure(Call<List<SubscriptionSystem>> call, Throwable t) {
        // After a failure the adapter still holds only the placeholder, so Next stays disabled.
        hideProgress();
        ErrorResponseHelper.handleFailure(getActivity(), t);
    }

}
