/*
 * Declares the Retrofit call that lists appointment TimeSlot entries; every request carries the
 * fixed onDemand and total query values plus the starting date and zipcode.
 */
package com.lorrenix.subscriber.network;

import com.lorrenix.subscriber.entities.TimeSlot;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AppointmentWS {

    @GET("api/web/appointment_inventory?onDemand=false&total=14")
    Call<List<TimeSlot>> getAppointmentTimeSlots(@Query("starting") String appointmentDate,
                                                 @Query("zipcode") String zipcode);
}
