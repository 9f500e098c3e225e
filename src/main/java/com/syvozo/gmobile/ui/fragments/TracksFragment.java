package com.syvozo.gmobile.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.view.PageSwitcherView;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.render.RenderManager;

/**
 * Pager with track creation on the left and the track map on the right. The right page is usable
 * only while a "track" layer exists.
 */
public class TracksFragment extends BaseUnitFragment implements EventMachine.EventListener {

    @Override
    protected Fragment getLeftFragment() {
        return new CreateTrackFragment();
    }

    @Override
    protected Fragment getRightFragment() {
        return new TrackFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventMachine.getInstance().addListener(this);
        updatePager();
    }

    private void updatePager() {
        if (Session.getCurrentSession().getRenderManager().getLayers().containsKey(RenderManager.LAYER_TRACK)) {
            pagerView.setEnabled(true);
            pagerView.setRightPageText(getString(R.string.track_tab_tracks));
            pagerView.setLeftPageText(getString(R.string.track_tab_create));
        } else {
            // Moves to the left page before disabling, so the pager is not left on the track page with no
            // track.
            pagerView.setSelectedPage(PageSwitcherView.PAGE_LEFT);
            pagerView.setRightPageText(getString(R.string.track_tab_no_tracks));
            pagerView.setLeftPageText(getString(R.string.track_tab_create));
            pagerView.setEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        EventMachine.getInstance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onEvent(int event, Object data) {
        switch (event) {
            // A created track: refresh the page texts and state first, then jump to the track page.
            case EventMachine.TRACK_CREATED:
                updatePager();
                pagerView.setSelectedPage(PageSwitcherView.PAGE_RIGHT);
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // While a unit id is set (not -1), unhiding always falls back to the left page.
        if (getUnitId() != -1) {
            pagerView.setSelectedPage(PageSwitcherView.PAGE_LEFT);
        }
        // Only the selected child receives the hidden change, found by tag. A page other than the left
        // or right forwards nothing.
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
