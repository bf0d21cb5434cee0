package com.karmangames.spades.utils;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.karmangames.spades.MainActivity;

/**
 * A screen built from Android views. Its views get the game's font.
 */
public class BaseFragment extends Fragment {
    protected View rootView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).navigator.applyTypeface(view);
    }

    /**
     * Fills the spinner in rootView with items and reports its selections to this fragment, which
     * must be an OnItemSelectedListener. Binding the same spinner again replaces its items.
     */
    public void bindSpinner(int spinnerId, String[] items) {
        Spinner spinner = rootView.findViewById(spinnerId);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) this);
    }

    /**
     * Back closes a pushed screen and resumes the game below; a screen that is a
     * BackPressListener gets this unless it closes otherwise.
     */
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).navigator.removeFragmentAndResumeGame(this);
        return true;
    }
}
