/*
 * Base for two-page screens: it hosts a PageSwitcherView above a child fragment container, and
 * subclasses supply the fragment for each page. Children are tagged FRAGMENT_LEFT and
 * FRAGMENT_RIGHT. onPageChange finds them by tag, adds the chosen page's fragment the first time
 * and then only shows it, and hides the other. Each page therefore keeps its fragment, and that
 * fragment's state, across switches.
 */
package com.syvozo.gmobile.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.view.PageSwitcherView;

public abstract class PagerFragment extends Fragment implements PageSwitcherView.OnPageChangeListener {

	public static final String FRAGMENT_LEFT = "left";
	public static final String FRAGMENT_RIGHT = "right";

	protected PageSwitcherView pagerView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pager, container, false);
		pagerView = view.findViewById(R.id.page_switcher);
		pagerView.setOnPageChangeListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		// Only the selected page is added at start; the other is added the first time the user
		// switches to it. A page the fragment manager restored is not added again.
		switch (pagerView.getSelectedPage()) {
			case PageSwitcherView.PAGE_LEFT:
				if (getChildFragmentManager().findFragmentByTag(FRAGMENT_LEFT) == null)
					getChildFragmentManager().beginTransaction().add(R.id.container, getLeftFragment(), FRAGMENT_LEFT).commit();
				break;
			case PageSwitcherView.PAGE_RIGHT:
				if (getChildFragmentManager().findFragmentByTag(FRAGMENT_RIGHT) == null)
					getChildFragmentManager().beginTransaction().add(R.id.container, getRightFragment(), FRAGMENT_RIGHT).commit();
				break;
		}
	}

	/**
	 * Called only when no child has the page's tag; a new instance is expected each time.
	 */
	protected abstract Fragment getLeftFragment();

	protected abstract Fragment getRightFragment();

	/**
	 * Shows or first adds the chosen page and hides the other, all in one transaction.
	 */
	@Override
	public void onPageChange(int page) {
		Fragment leftFragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_LEFT);
		Fragment rightFragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_RIGHT);

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

		switch (page) {
			case PageSwitcherView.PAGE_LEFT:
				if (leftFragment == null) {
					transaction.add(R.id.container, getLeftFragment(), FRAGMENT_LEFT);
				} else {
					transaction.show(leftFragment);
				}
				transaction.hide(rightFragment);
				break;
			case PageSwitcherView.PAGE_RIGHT:
				if (rightFragment == null) {
					transaction.add(R.id.container, getRightFragment(), FRAGMENT_RIGHT);
				} else {
					transaction.show(rightFragment);
				}
				transaction.hide(leftFragment);
				break;
		}
		// commitAllowingStateLoss lets a page switch commit even after the state has been saved,
		// at the cost that this change may not be restored.
		transaction.commitAllowingStateLoss();
	}
}
