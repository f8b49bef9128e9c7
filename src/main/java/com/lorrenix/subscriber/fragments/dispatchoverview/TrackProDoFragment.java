/*
 * Shows live tracking for one dispatch: a map with the property pin, the servicer pin, the
 * servicer's route line and an ETA label, above a collapsible details block. Three asynchronous
 * sources feed it in any order: the map becoming ready, a Retrofit request for the start
 * coordinates, and PubNub messages on a channel named by the dispatch's confirmation number. They
 * meet in the shared fields googleMap, propertyLatLng and servicerLocationUpdate. Each drawing
 * method returns early while its inputs are missing, and onMapReady replays them so data that
 * arrives first is still drawn. onDestroy unsubscribes from PubNub and destroys the client.
 */
package com.lorrenix.subscriber.fragments.dispatchoverview;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.maps.android.PolyUtil;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.SuperConfig;
import com.lorrenix.subscriber.entities.LocationUpdate;
import com.lorrenix.subscriber.entities.ReportType;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;
import com.lorrenix.subscriber.utils.StringUtil;
import com.lorrenix.subscriber.utils.Util;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Acts both as the map-ready callback and as the Retrofit callback for the start-coordinates
 * request.
 */
public class TrackProDoFragment extends DispatchOverviewFragment implements OnMapReadyCallback,
        Callback<LocationUpdate> {
    /**
     * Camera zoom used when the property location is known but no servicer position has arrived
     * yet.
     */
    private static final float DEFAULT_ZOOM = 12;

    private TextView tvETA;
    private View mapView;

    private PubNub pubNub;
    /**
     * Kept so that releasePubNub removes the same listener instance that was added.
     */
    private SubscribeCallback pubNubCallback;
    private LatLng propertyLatLng;
    private Marker propertyMarker;
    private Marker servicerMarker;
    private GoogleMap googleMap;
    /**
     * Latest servicer position. It is written in PubNub's message callback and read on the UI
     * thread.
     */
    private LocationUpdate servicerLocationUpdate;
    private Polyline polylinePath;

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        // The tag holds the expanded flag that onDetailsClicked unboxes, so it must hold a Boolean
        // before the first click. False counts as collapsed.
        view.findViewById(R.id.ftp_details_container).setTag(false);
        view.findViewById(R.id.ftp_details_container).setOnClickListener(this::onDetailsClicked);

        mapView = view.findViewById(R.id.ftp_map_fragment);
        tvETA = view.findViewById(R.id.ftp_eta);

        // PubNub starts before the map is requested. A message that arrives first is stored, and
        // updateServicer skips drawing until onMapReady calls it again.
        initPubNub();
        initMap();

        // Passing this sends the result to onResponse or onFailure.
        ServiceBuilder.getDispatchWS().getStartCoordinates(dispatch.getConfirmationNumber())
                .enqueue(this);
    }

    private void initPubNub() {
        final PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setPublishKey("YOUR_PUBNUB_PUBLISH_KEY")
                .setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY")
                .setUuid("sub_android_" + SubscriberPrefs.getSubscriberId());
        // The setting subscriber.pubnub.origin points PubNub at another host, without TLS.
        String origin = System.getProperty("subscriber.pubnub.origin");
        if (origin != null) {
            pnConfiguration.setOrigin(origin).setSecure(false);
        }

        pubNub = new PubNub(pnConfiguration);
        pubNub.addListener(pubNubCallback = new PubNubSubscribeCallback());
        // The channel list here must match the one in releasePubNub, or the unsubscribe would miss
        // this channel.
        pubNub.subscribe()
                .channels(Arrays.asList(
                        dispatch.getConfirmationNumber()))
                .execute();
    }

    private void initMap() {
        SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.ftp_map_fragment));
        // onMapReady is called later, once the map exists.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void populateFields() {
        super.populateFields();

        populateStartingDate();
        // On this screen the time slot, confirmation number and cash-out info start hidden.
        // Expanding the details can still reveal the first two.
        tvPreferredTimeSlot.setVisibility(View.GONE);
        tvConfirmationNumber.setVisibility(View.GONE);
        tvCashOutInfo.setVisibility(View.GONE);
        populateServicer();
    }

    @Override
    protected void populateServicer() {
        // With no servicer name, tvServicer keeps whatever the layout or the superclass set.
        if(getServicerName() != null){
            tvServicer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wrench_small, 0, 0, 0);
            tvServicer.setText(getServicerName());
        }
    }

    @Override
    protected void populateCoPay() {
        final Subscription subscription = dispatch.getSubscription();

        // Concierge reports never show a co-pay, even when the subscription would.
        if (subscription != null && subscription.shouldShowCoPay() && dispatch.getReportType() != ReportType.CONCIERGE) {

            int copay = subscription.getCopay();
            // A co-pay from the cost calculation overrides the subscription's value. For example,
            // a subscription co-pay of 50 and a calculated co-pay of 75 display 75.
            if(dispatch.getCostCalculationDetails() != null && dispatch.getCostCalculationDetails().getCopay() != null) {
                copay = dispatch.getCostCalculationDetails().getCopay();
            }
            final String coPay = StringUtil.formatDollarValue(copay);
            tvCoPay.setText(getString(R.string.fr_cd_co_pay, coPay));
            tvCoPay.setVisibility(View.VISIBLE);
            // The tag records whether the co-pay applies, so onDetailsClicked only toggles tvCoPay
            // when it is true.
            tvCoPay.setTag(true);
        } else {
            tvCoPay.setTag(false);
        }
    }

    private void releasePubNub() {
        // Nothing to release if PubNub was never set up.
        if (pubNub == null)
            return;

        pubNub.removeListener(pubNubCallback);
        pubNub.unsubscribe()
                .channels(Arrays.asList(
                        dispatch.getConfirmationNumber()))
                .execute();
        // destroy runs after unsubscribe, so the unsubscribe request is issued on a live client.
        pubNub.destroy();
    }

    @Override
    public void onDestroy() {
        // Released before super.onDestroy, while dispatch is still available for the channel name.
        releasePubNub();
        super.onDestroy();
    }

    public void onDetailsClicked(View view) {
        // For example, a tag of false shows the up arrow, makes the detail views VISIBLE and
        // stores true.
        final boolean isExpanded = (boolean) view.getTag();
        final int drawableId = isExpanded ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up;

        tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        final int visibility = isExpanded ? View.GONE : View.VISIBLE;
        tvSubtitle.setVisibility(visibility);
        tvLocation.setVisibility(visibility);
        tvPreferredTimeSlot.setVisibility(visibility);
        tvConfirmationNumber.setVisibility(visibility);
        tvServicer.setVisibility(visibility);

        // Relies on populateCoPay having set a Boolean tag on tvCoPay.
        if((boolean)tvCoPay.getTag())
            tvCoPay.setVisibility(visibility);

        view.setTag(!isExpanded);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Gestures are off, so the camera moves only through centerMap.
        this.googleMap.getUiSettings().setAllGesturesEnabled(false);
        // A wide view at zoom 4 around the default center is shown until the property location is
        // known.
        this.googleMap.moveCamera(CameraUpdateFactory
                .newLatLngZoom(SuperConfig.DEFAULT_MAP_CENTER, 4));

        // Replays data that may have arrived before the map was ready.
        updatePropertyMarker();
        updateServicer();
        centerMap();

        // On the next layout, fix the map height to the larger of its new and old heights
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The new and old heights are compared. For example, a new height of 300 and an
                // old height of 400 fix the map at 400 px. The listener then removes itself, so
                // this happens only once.
                int height = Math.max(bottom - top, oldBottom - oldTop);

                ViewGroup.LayoutParams pars = mapView.getLayoutParams();
                pars.height = height;
                mapView.setLayoutParams(pars);
                mapView.removeOnLayoutChangeListener(this);
            }
        });
    }

    @Override
    public void onResponse(Call<LocationUpdate> call, Response<LocationUpdate> response) {
        // handleError returns true when the response is an error it has handled, and nothing is
        // drawn.
        if (ErrorResponseHelper.handleError(getActivity(), response))
            return;

        // The returned start coordinates are used as the property location.
        propertyLatLng = response.body().getLatLng();

        updatePropertyMarker();
        centerMap();
    }

    private void centerMap() {
        // Both the property location and the map are needed. Whichever arrives last triggers the
        // camera move.
        if (propertyLatLng == null || googleMap == null)
            return;

        if (servicerLocationUpdate != null) {
            // When both pins are known, the camera fits them both with 50 dp of padding.
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(servicerLocationUpdate.getLatLng());
            builder.include(propertyLatLng);
            googleMap.animateCamera(CameraUpdateFactory
                    .newLatLngBounds(builder.build(), Util.dpToPx(50)));
        } else {
            googleMap.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(propertyLatLng, DEFAULT_ZOOM));
        }
    }

    @Override
    public void onFailure(Call<LocationUpdate> call, Throwable t) {
        // A failed request is only logged, so the property pin is never placed.
        Timber.e(t);
    }

    private void updatePropertyMarker() {
        if (googleMap == null)
            return;

        if (propertyLatLng != null) {
            // The marker is created once and then moved, which avoids stacking duplicate pins.
            if (propertyMarker == null)
                propertyMarker = googleMap.addMarker(new MarkerOptions()
                        .position(propertyLatLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_property)));
            else
                propertyMarker.setPosition(propertyLatLng);
        }
    }

    private void updateServicer() {
        if (googleMap == null)
            return;

        if (servicerLocationUpdate != null) {
            if (servicerMarker == null) {
                servicerMarker = googleMap.addMarker(new MarkerOptions()
                        .position(servicerLocationUpdate.getLatLng())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_servicer)));
            } else
                servicerMarker.setPosition(servicerLocationUpdate.getLatLng());

            if (servicerLocationUpdate.getEta() != null) {
                // The ETA is divided by 60 before it goes into the eta_minutes string. For
                // example, 600 gives 10.
                tvETA.setText(getString(R.string.eta_minutes, servicerLocationUpdate.getEta() / 60));
                tvETA.setVisibility(View.VISIBLE);
            }
            else {
                tvETA.setVisibility(View.GONE);
            }

            // The route is redrawn on every servicer update.
            drawPath();
        }
    }

    private void drawPath() {
        // A missing or empty encoded path removes any route already drawn.
        if (servicerLocationUpdate == null || TextUtils.isEmpty(servicerLocationUpdate.getPoints())) {
            if (polylinePath != null) {
                polylinePath.remove();
                polylinePath = null;
            }

            return;
        }

        if (polylinePath == null) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .addAll(PolyUtil.decode(servicerLocationUpdate.getPoints()));

            polylinePath = googleMap.addPolyline(polylineOptions);
            // Color, width, caps and joint style are set only when the line is created. Later
            // updates just replace its points.
            polylinePath.setColor(ContextCompat.getColor(getActivity(), R.color.dodger_blue));
            polylinePath.setWidth(Util.dpToPx(4));
            polylinePath.setStartCap(new RoundCap());
            polylinePath.setEndCap(new RoundCap());
            polylinePath.setJointType(JointType.ROUND);
        } else
            polylinePath.setPoints(PolyUtil.decode(servicerLocationUpdate.getPoints()));
    }

    @Override
    protected int getFragmentLayoutRes() {
        return R.layout.fragment_do_track_pro;
    }

    private class PubNubSubscribeCallback extends SubscribeCallback {
        /**
         * Built once per callback and reused for every message.
         */
        private final JsonAdapter<LocationUpdate> locationUpdateAdapter =
                new Moshi.Builder().build().adapter(LocationUpdate.class);

        @Override
        public void status(PubNub pubnub, PNStatus status) {
            // Reconnects after an unexpected disconnect or a timeout. Every other status is only
            // logged.
            if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                // This event happens when radio / connectivity is lost
                pubnub.reconnect();
            } else if (status.getCategory() == PNStatusCategory.PNTimeoutCategory) {
                // request timed out
                pubnub.reconnect();
            } else {
                Timber.d(status.toString());
            }
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            try {
                // The message payload is parsed as JSON. If parsing fails, the assignment never
                // happens and the previous position stays in place.
                servicerLocationUpdate = locationUpdateAdapter.fromJson(message.getMessage().toString());
            } catch (IOException e) {
                Timber.e(e);
            }
            // PubNub calls back off the UI thread, so the map and view updates are posted to the
            // UI thread.
            getActivity().runOnUiThread(() -> {
                updateServicer();
                centerMap();
            });
        }
    }
}
