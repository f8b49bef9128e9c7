/*
 * Base for every create-dispatch step. onCreateView inflates the subclass layout, binds views
 * through initViews, then runs onCreateViewFinished in that order. The other helpers forward to
 * the hosting CreateDispatchActivity, which owns the shared dispatch wrapper and the step
 * navigation; under any other host they do nothing, and getDispatch returns null.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lorrenix.subscriber.activities.CreateDispatchActivity;
import com.lorrenix.subscriber.entities.CreateDispatchWrapper;
import com.lorrenix.subscriber.entities.Subscription;

/**
 * Base fragment for all the CreateDispatch steps
 */
public abstract class CreateDispatchFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without attaching it to the container, and the fragment framework
		// attaches it after onCreateView returns.
		View view = inflater.inflate(getLayoutRes(), container, false);
		initViews(view);
		onCreateViewFinished();
		return view;
	}

	protected abstract int getLayoutRes();

	protected abstract void initViews(View view);

	/**
	 * Default no-op; subclasses that override it call super so that each level in the hierarchy
	 * runs its own setup.
	 */
	protected void onCreateViewFinished(){}

	protected void openNextScreen(Class<? extends CreateDispatchFragment> clazz, Bundle args) {
		if (getActivity() instanceof CreateDispatchActivity) {
			((CreateDispatchActivity) getActivity()).openNextScreen(clazz, args);
		}
	}

	protected void goStepBack() {
		if (getActivity() instanceof CreateDispatchActivity) {
			((CreateDispatchActivity) getActivity()).goStepBack();
		}
	}

	/**
	 * All steps share this wrapper, which is how one step's choices reach the later steps.
	 */
	protected CreateDispatchWrapper getDispatch() {
		if (getActivity() instanceof CreateDispatchActivity) {
			return ((CreateDispatchActivity) getActivity()).getDispatch();
		} else {
			return null;
		}
	}

	protected void showProgress() {
		if (getActivity() instanceof CreateDispatchActivity) {
			((CreateDispatchActivity) getActivity()).showProgress();
		}
	}

	protected void hideProgress() {
		if (getActivity() instanceof CreateDispatchActivity) {
			((CreateDispatchActivity) getActivity()).hideProgress();
		}
	}

	protected void openSuspendedSubscriptionDialog(Subscription subscription) {
		if (getActivity() instanceof CreateDispatchActivity) {
			((CreateDispatchActivity) getActivity()).openSuspendedSubscriptionDialog(subscription);
		}
	}
}
