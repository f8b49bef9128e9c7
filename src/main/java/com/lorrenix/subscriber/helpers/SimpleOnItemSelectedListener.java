/*
 * Item selection listener that ignores the nothing-selected event.
 */
package com.lorrenix.subscriber.helpers;

import android.widget.AdapterView;

public interface SimpleOnItemSelectedListener extends AdapterView.OnItemSelectedListener {

    @Override
    default void onNothingSelected(AdapterView<?> parent) {

    }

}
