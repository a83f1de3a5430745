/*
 * Bridges the condition type spinner to OneFilterFragment: it captures the layout, the value
 * field, the description view, the two text arrays and the shared guard box, and forwards each
 * selection with them to the fragment's static handler.
 */
package ru.ixsarix.wearmsg.ui.filters;

import kotlin.jvm.internal.Ref;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Listens to the condition type spinner and passes the selected position on as the type code.
 */
public final class ConditionSpinnerListener implements AdapterView.OnItemSelectedListener {

    final Ref.BooleanRef guard;
    final OneFilterFragment fragment;
    final LinearLayout layout;
    final EditText text;
    final TextView descView;
    final String[] texts;
    final String[] descriptions;


    ConditionSpinnerListener(Ref.BooleanRef guard, OneFilterFragment fragment, LinearLayout layout, EditText text, TextView descView, String[] texts, String[] descriptions) {
        this.guard = guard;
        this.fragment = fragment;
        this.layout = layout;
        this.text = text;
        this.descView = descView;
        this.texts = texts;
        this.descriptions = descriptions;
    }

    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The handler takes texts before descView; texts and descriptions are both String arrays,
        // so swapping them still compiles but shows the wrong texts.
        OneFilterFragment.onConditionSpinnerSelected(guard, fragment, layout, text, texts, descView, descriptions, position);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        // This clears the fields directly without checking the guard, so it runs even during the
        // dialog's first 500 ms.
        text.setText("");
        descView.setText("");
    }
}
