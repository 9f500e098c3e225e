package com.syvozo.gmobile.ui.fragments;

/**
 * Pager fragment that can be handed a unit to preselect; -1 means no unit.
 */
public abstract class BaseUnitFragment extends PagerFragment {

    private int unitId = -1;

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }
}
