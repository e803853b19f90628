/*
 * Inflates a layout and tints its root with one of three fixed colors, chosen by the "index"
 * argument. Any other index, or no arguments at all, leaves the layout's own background.
 */
package com.evvatec.MojPlus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evvatec.MojPlus.R;

public class TestFragment extends Fragment {

    public TestFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_test, container, false);

        // With no arguments fIndex stays -1, so no case matches. A bundle that lacks "index"
        // yields getInt's default of 0 and therefore the first color.
        Bundle b = getArguments();
        int fIndex = -1;
        if(b != null){
            fIndex = b.getInt("index");
        }

        switch (fIndex){
            case 0:
                v.setBackgroundColor(0xFFFF0000);
                break;
            case 1:
                v.setBackgroundColor(0xFF00FF00);
                break;
            case 2:
                v.setBackgroundColor(0xFF0000FF);
                break;
        }


        return v;
    }



}
