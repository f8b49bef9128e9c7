/*
 * Loads appointment time slots for the subscription property's zip code, starting a set number of
 * days ahead, and shows them in a horizontal list backed by TimeSlotsAdapter. The fragment is both
 * the adapter's callback, mirroring the chosen slots into text views in a container and showing a
 * limit message, and the Retrofit callback that sorts the received slots and hands them to the
 * adapter. The adapter is created once per fragment instance, so a rebuilt view reuses it, and
 * initViews pushes its current selection into the views. Next validates that every slot of the
 * selection array is filled, then stores the array on the dispatch and opens the servicer note
 * screen.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.TimeSlotsAdapter;
import com.lorrenix.subscriber.analytics.AnalyticsHelper;
import com.lorrenix.subscriber.constants.SuperConfig;
import com.lorrenix.subscriber.entities.TimeSlot;
import com.lorrenix.subscriber.helpers.TimeSlotSorter;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.ResourcesUtil;
import com.lorrenix.subscriber.utils.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppointmentCdFragment extends CreateDispatchFragment implements TimeSlotsAdapter.Callback, Callback<List<TimeSlot>> {
    /**
     * Formats a chosen slot's day as abbreviated weekday, abbreviated month and day number, always
     * with US names.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("EEE, MMM d", Locale.US);

    protected TextView tvMainMessage;
    protected TextView tvMessage;
    protected TextView tvErrorMessage;
    /**
     * Fixed size; an entry stays null until the user chooses a slot for it, and
     * onSelectedDatesUpdated replaces the whole array with the adapter's.
     */
    protected TimeSlot[] selectedTimeSlots = new TimeSlot[SuperConfig.MAX_NUMBER_OF_APPOINTMENTS];
    protected RecyclerView rvTimeSlotsDays;
    protected TimeSlotsAdapter daysAdapter;

    private ViewGroup vgSelectedDatesContainer;
    protected View btnNext;
    private Call<List<TimeSlot>> getTimeSlotsCall;

    @Override
    protected void initViews(View view) {
        tvMainMessage = view.findViewById(R.id.fapp_cd_main_message);
        tvMessage = view.findViewById(R.id.fapp_cd_message);
        tvErrorMessage = view.findViewById(R.id.fapp_cd_error_message);
        tvMessage.setText(HtmlCompat.fromHtml(getString(R.string.fapp_cd_second_main_message), HtmlCompat.FROM_HTML_MODE_LEGACY));

        setupDaysRecyclerView(view);

        vgSelectedDatesContainer = view.findViewById(R.id.fapp_cd_selected_dates_container);
        btnNext = view.findViewById(R.id.fapp_cd_next);
        btnNext.setOnClickListener(v -> onNextClicked());
        // Syncs the date labels with the adapter, whose selection survives when the view is
        // rebuilt.
        onSelectedDatesUpdated(daysAdapter.getSelectedTimeSlots());
    }

    @Override
    protected void onCreateViewFinished() {
        AnalyticsHelper.getInstance().trackEvent("Subscriber: View First Appointment Select");
    }

    private void setupDaysRecyclerView(View view) {
        rvTimeSlotsDays = view.findViewById(R.id.fapp_cd_days_recycler_view);
        addTimeSlotsDaysAnimation();

        rvTimeSlotsDays.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));

        // A new adapter is created and slots are requested only on the first view creation; later
        // views reuse the loaded data.
        if (daysAdapter == null) {
            daysAdapter = new TimeSlotsAdapter(this);
            loadAppointments();
        }

        rvTimeSlotsDays.setAdapter(daysAdapter);
    }

    protected void addTimeSlotsDaysAnimation() {
        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_slide_right);
        rvTimeSlotsDays.setLayoutAnimation(animationController);
    }

    protected void loadAppointments() {
        showProgress();

        // The first requested date is today plus the top taxonomy's appointment offset, or
        // tomorrow without one; with an offset of 3 it is three days from now, sent as yyyy-MM-dd.
        Calendar selectedDate = Calendar.getInstance();
        if (getDispatch().getTopTaxonomy() != null) {
            selectedDate.add(Calendar.DAY_OF_YEAR, getDispatch().getTopTaxonomy().getAppointmentOffset());
        } else {
            selectedDate.add(Calendar.DAY_OF_YEAR, 1);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String date = sdf.format(selectedDate.getTime());

        // Requires the dispatch to carry a subscription whose property has an address.
        String zip = getDispatch().getSubscription().getProperty().getAddress().getZipCode();

        getTimeSlotsCall = ServiceBuilder.getAppointmentWS().getAppointmentTimeSlots(date, zip);
        getTimeSlotsCall.enqueue(this);
    }

    @Override
    public void onDestroy() {
        RetrofitCallHelper.cancelCalls(getTimeSlotsCall);
        super.onDestroy();
    }

    @Override
    public void onSelectedDatesUpdated(TimeSlot[] dates) {
        if (dates == null) {
            return;
        }
        for (int i=0; i<dates.length; i++) {
            updateSelectedDateView((TextView) vgSelectedDatesContainer.getChildAt(i), dates[i]);
        }

        selectedTimeSlots = dates;
        // The limit message is hidden once the array length equals the maximum number of
        // appointments.
        if (dates.length == SuperConfig.MAX_NUMBER_OF_APPOINTMENTS) {
            tvErrorMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttemptToSelectOverLimit() {
        tvErrorMessage.setText(getString(R.string.fapp_cd_all_selected_message, SuperConfig.MAX_NUMBER_OF_APPOINTMENTS));
        tvErrorMessage.setVisibility(View.VISIBLE);
    }

    private void updateSelectedDateView(TextView textView, TimeSlot timeSlot) {
        if (timeSlot != null) {
            textView.setText(dateFormat.format(timeSlot.getDay().getTime()));
        } else {
            textView.setText(null);
        }
    }

    protected void onNextClicked() {
        if (!validate()) {
            return;
        }

        getDispatch().setSelectedTimeSlots(selectedTimeSlots);
        openNextScreen(ServicerNoteCdFragment.class, null);
    }

    /**
     * Counts the non-null entries and shows a message for whatever is missing; an array that
     * Util.isArrayEmpty treats as empty fails without any message.
     */
    private boolean validate() {
        String errString = null;

        if (Util.isArrayEmpty(selectedTimeSlots)) {
            return false;
        }

        int selectedCount = 0;
        for (int i = 0; i < selectedTimeSlots.length; i++) {
            if (selectedTimeSlots[i] != null) {
                selectedCount++;
            }
        }

        // With a maximum of 3 and 2 slots chosen, errCount is 1 and the plural "not all selected"
        // text is shown; with none chosen the "nothing selected" text names the maximum instead.
        if (selectedTimeSlots.length != selectedCount) {
            int errCount = selectedTimeSlots.length - selectedCount;

            if (selectedCount > 0) {
                errString = ResourcesUtil.getPluralString(getContext(), R.plurals.fapp_cd_not_all_selected_message, errCount, errCount);
            } else {
                errString = getString(R.string.fapp_cd_nothing_selected_message, SuperConfig.MAX_NUMBER_OF_APPOINTMENTS);
            }

            tvErrorMessage.setVisibility(View.VISIBLE);
            tvErrorMessage.setText(errString);
            return false;
        } else {
            tvErrorMessage.setVisibility(View.GONE);
            return true;
        }
    }

    @Override
    public void onResponse(Call<List<TimeSlot>> call,
                           Response<List<TimeSlot>> response) {
        hideProgress();

        if (ErrorResponseHelper.handleError(getActivity(), response)) {
            return;
        }

        List<TimeSlot> results = response.body();
        // Slots are ordered with TimeSlotSorter before the adapter sees them, so the list shows
        // them in that order.
        Collections.sort(results, new TimeSlotSorter());
        daysAdapter.setTimeSlots(results);

        // Replays the slide-in animation set in addTimeSlotsDaysAnimation now that the items have
        // arrived.
        rvTimeSlotsDays.scheduleLayoutAnimation();
    }

    @Override
    public void onFailure(Call<List<TimeSlot>> call,
                          Throwable e) {
        hideProgress();
        ErrorResponseHelper.handleFailure(getActivity(), e);
    }
    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_appointments_cd;
    }
}
