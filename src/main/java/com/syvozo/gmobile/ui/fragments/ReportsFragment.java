/*
 * Report screen with a page for creating a report on the left and a page for the active report on
 * the right. The right page is enabled only when the session's resources hold an active report,
 * and REPORT_EXECUTED refreshes that state. On switching to the right page, the active report's
 * template decides between a trip report view for special templates and a general report view. A
 * right fragment of the wrong type is replaced under the same tag.
 */
package com.syvozo.gmobile.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.view.PageSwitcherView;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.resources.Report;
import com.syvozo.gmobile.wialon.resources.Resources;

public class ReportsFragment extends BaseUnitFragment implements EventMachine.EventListener{


	/**
	 * Active report taken from the session's resources; while it is null the report page stays
	 * disabled.
	 */
	Report activeReport;


	@Override
	protected Fragment getLeftFragment() {
		return new CreateReportFragment();
	}

	@Override
	protected Fragment getRightFragment() {
		// Used only by the base class's onViewCreated when the pager starts on the right page;
		// onPageChange here picks the fragment type itself.
		return new GeneralReportFragment();
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v,savedInstanceState);
		// Registered here and removed in onDestroyView, matching the view's lifetime.
		EventMachine.getInstance().addListener(this);
		Resources res = Session.getCurrentSession().resources;
		if (res != null) {
			activeReport =  res.getActiveReport();
		}
		updatePager();

	}

	private void updatePager() {
		pagerView.setLeftPageText(getActivity().getApplicationContext().getString(R.string.report_pager_create));

		if (activeReport != null) {
			pagerView.setRightPageText(getActivity().getApplicationContext().getString(R.string.report_pager_report));
			pagerView.setEnabled(true);
		} else {
			// Without an active report the pager is forced to the left page and disabled, so the report
			// page cannot be opened.
			pagerView.setSelectedPage(PageSwitcherView.PAGE_LEFT);
			pagerView.setRightPageText(getActivity().getApplicationContext().getString(R.string.report_pager_no_report));
			pagerView.setEnabled(false);
		}
	}

	@Override
	public void onPageChange(int page) {
		switch (page) {
			case PageSwitcherView.PAGE_LEFT:
				// The left page uses the base show/hide logic unchanged.
				super.onPageChange(page);
				break;
			case PageSwitcherView.PAGE_RIGHT:

				// Get value of special(from resource.reportTemplates[response.getActiveReport().reportId].isSpecial)
				Resources resources = Session.getCurrentSession().resources;
				boolean isSpecial = false;
				if (resources != null) {
					// The template is looked up by the report's reportId, and its isSpecial result
					// chooses the fragment type.
					isSpecial = resources.getReportTemplates().get(activeReport.json.optInt("reportId")).isSpecial();
				}


				Fragment rightFragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_RIGHT);
				Fragment leftFragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_LEFT);

				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				// Both types use the FRAGMENT_RIGHT tag, so onHiddenChanged finds whichever one is
				// present.
				if (isSpecial) {
					if (rightFragment == null) {
						transaction.add(R.id.container, new TripReportFragment(), FRAGMENT_RIGHT);
					} else if (rightFragment instanceof TripReportFragment){
						transaction.show(rightFragment);
					} else {
						// The old fragment is removed in the same transaction that adds the new
						// one, so only one fragment carries the tag.
						transaction.remove(rightFragment);
						transaction.add(R.id.container, new TripReportFragment(), FRAGMENT_RIGHT);
					}
				} else {
					if (rightFragment == null) {
						transaction.add(R.id.container, new GeneralReportFragment(), FRAGMENT_RIGHT);
					} else if (rightFragment instanceof GeneralReportFragment){
						transaction.show(rightFragment);
					} else {
						transaction.remove(rightFragment);
						transaction.add(R.id.container, new GeneralReportFragment(), FRAGMENT_RIGHT);
					}
				}
				if (leftFragment != null) {
					transaction.hide(leftFragment);
				}
				transaction.commit();
				break;
		}
	}

	@Override
	public void onDestroyView() {
		EventMachine.getInstance().removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onEvent(int eventCode, Object data) {
		switch (eventCode) {
			case EventMachine.REPORT_EXECUTED:
				// REPORT_EXECUTED means the active report changed, so the page texts and the enabled state
				// are refreshed.
				activeReport =  Session.getCurrentSession().resources.getActiveReport();
				updatePager();
				break;
		}
	}

	/**
	 * When getUnitId is not -1, the pager is switched to the create page. The hidden change is
	 * then passed only to the child of the selected page, so that child can refresh when shown.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (getUnitId() != -1) {
				pagerView.setSelectedPage(PageSwitcherView.PAGE_LEFT);
		}
		Fragment fragment = null;
		switch (pagerView.getSelectedPage()) {
			case PageSwitcherView.PAGE_LEFT:
				 fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_LEFT);
				break;
			case PageSwitcherView.PAGE_RIGHT:
				fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_RIGHT);
				break;
		}
		if (fragment != null) {
			fragment.onHiddenChanged(hidden);
		}
	}
}
