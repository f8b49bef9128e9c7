/*
 * Collects an optional free-text note for the servicer during the dispatch request flow. The note
 * is cleared each time the view is built. The button reads skip or next depending on whether text
 * is entered, and Next stores the text and opens CoPayCdFragment. A keyboard visibility listener,
 * bound to the view lifecycle, turns the button into an edge-to-edge bar while the keyboard is
 * open and a margined rounded button when it closes.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.analytics.AnalyticsHelper;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.utils.ResourcesUtil;
import com.lorrenix.subscriber.utils.Util;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class ServicerNoteCdFragment extends CreateDispatchFragment implements KeyboardVisibilityEventListener {

    private EditText etNoteToServicer;
    private TextView btnNext;
    /**
     * Pixel size of the default margin, read once in initViews and put back on the button when the
     * keyboard hides.
     */
    private int defaultMargin;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_servicer_note_cd;
    }

    @Override
    protected void initViews(View rootView) {
        // Clears any note from an earlier pass; a value is stored again only when Next is tapped.
        getDispatch().setNoteToServicer(null);
        etNoteToServicer = (EditText) rootView.findViewById(R.id.fsn_cd_note_to_servicer);
        etNoteToServicer.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) ->
                updateNextButton());

        btnNext = (TextView) rootView.findViewById(R.id.fsn_cd_next);
        btnNext.setOnClickListener(v -> onNextClicked());

        defaultMargin = ResourcesUtil.getDimensionPixelSize(rootView.getContext(), R.dimen.default_margin);

        // Binding to getViewLifecycleOwner ties the keyboard listener to this view's lifetime
        // rather than the fragment's.
        KeyboardVisibilityEvent.setEventListener(getActivity(), getViewLifecycleOwner(), this);
    }

    @Override
    protected void onCreateViewFinished() {
        AnalyticsHelper.getInstance().trackEvent("Subscriber: View Servicer Note");
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.openSoftKeyboard(getContext());
    }

    private void updateNextButton() {
        String note = etNoteToServicer.getText().toString();
        // An empty field labels the button as skip; any text switches it to next.
        btnNext.setText(TextUtils.isEmpty(note) ? R.string.skip : R.string.next);
    }

    private void onNextClicked() {
        // Skipping stores an empty string rather than null, since the field's text is saved as is.
        getDispatch().setNoteToServicer(etNoteToServicer.getText().toString());
        openNextScreen(CoPayCdFragment.class, null);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // While the keyboard is open the margins go to zero. requestLayout is needed because the
        // layout params are changed in place, and the background switches to the square dark
        // selector.
        if (visible) {
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).leftMargin = 0;
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).rightMargin = 0;
            ((LinearLayout.LayoutParams) btnNext.getLayoutParams()).bottomMargin = 0;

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
}
