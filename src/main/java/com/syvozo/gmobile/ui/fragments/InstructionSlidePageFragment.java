/*
 * Shows one instruction slide whose image is the drawable resource id passed in the "position"
 * argument.
 */
package com.syvozo.gmobile.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvozo.gmobile.R;

public class InstructionSlidePageFragment extends Fragment {
    /**
     * Needs arguments to be set; the "position" int is used directly as a drawable resource id and
     * is 0 when absent.
     */
    public int getResId() {
        return getArguments().getInt("position");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_instruction_slide, container, false);
        ((ImageView)rootView.findViewById(R.id.image)).setImageResource(getResId());
        return rootView;
    }
}
