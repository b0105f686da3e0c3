/*
 * Shows a screen whose button is visible only while the error manager holds an error to retry;
 * pressing the button removes this screen through the main activity and then retries that error.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.view.View;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ErrorManager;

@EFragment(R.layout.under_construction)
public class UnderConstructionFragment extends BaseFragment {
	
	@ViewById
	protected View button;
	
	@Bean
	protected ErrorManager errorManager;
	
	@Override
	public void onResume() {
		super.onResume();
		// This check runs on every resume, so the button matches whatever error is pending at that
		// moment.
		button.setVisibility(
			errorManager.getErrorToRetry() != null ? View.VISIBLE : View.GONE
		);
	}
	
	@Click
	protected void button() {
		getMainActivity().removeUnderConstruction();
		if (errorManager.getErrorToRetry() != null) {
			errorManager.getErrorToRetry().retry();
		}
	}
	
	
	
}
