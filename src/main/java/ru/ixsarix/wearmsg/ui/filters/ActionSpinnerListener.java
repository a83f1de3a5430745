/*
 * Bridges the action type spinner to OneFilterFragment. The constructor captures the views, the
 * text arrays and the guard box, and each selection event is forwarded with them to the fragment's
 * static handler. The guard is a Kotlin Ref.BooleanRef, a mutable box, so any change made by
 * others holding the same box is seen here.
 */
package ru.ixsarix.wearmsg.ui.filters;

import kotlin.jvm.internal.Ref;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Listens to the action type spinner and passes the selected position on as the type code.
 */
public final class ActionSpinnerListener implements AdapterView.OnItemSelectedListener {

    final Ref.BooleanRef guard;
    final OneFilterFragment fragment;
    final TextView hintView;
    final String[] hints;
    final TextView descView;
    final String[] descriptions;
    final AppCompatSpinner spinner;

    ActionSpinnerListener(Ref.BooleanRef guard, OneFilterFragment fragment, TextView hintView, String[] hints, TextView descView, String[] descriptions, AppCompatSpinner spinner) {
        this.guard = guard;
        this.fragment = fragment;
        this.hintView = hintView;
        this.hints = hints;
        this.descView = descView;
        this.descriptions = descriptions;
        this.spinner = spinner;
    }

    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The position is forwarded unchanged; it equals the type code only while the spinner's
        // entries keep the order of R.array.actionTypes.
        OneFilterFragment.onActionSpinnerSelected(guard, fragment, hintView, hints, descView, descriptions, spinner, position);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        // Passing -1 selects the default value list and leaves the hint and description empty,
        // unless the guard is set.
        OneFilterFragment.onActionSpinnerSelected(guard, fragment, hintView, hints, descView, descriptions, spinner, -1);
    }
}
