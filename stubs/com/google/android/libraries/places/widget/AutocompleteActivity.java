// Stand-in for the Places SDK's AutocompleteActivity: a plain screen with a text field that lists, as the user types,
// the places of the stand-ins' place list (PlaceList) whose name or address holds the text, case and accents ignored.
// A tap on one returns that place's name and address (only the fields the caller asked for); text that matches no
// place lists nothing. Google's place search and its server are not available here. Back returns RESULT_CANCELED.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evlanix.stubserver.PlaceList;
import com.google.android.libraries.places.api.model.Place;

import java.util.Arrays;
import java.util.List;

public class AutocompleteActivity extends Activity {
    /**
     * This stub never returns this code; the Places SDK returns it when the search fails.
     */
    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] requested = getIntent().getStringArrayExtra(Autocomplete.EXTRA_FIELDS);
        final List<String> fields = requested == null ? Arrays.<String>asList() : Arrays.asList(requested);
        final int pad = (int) (16 * getResources().getDisplayMetrics().density);

        final EditText query = new EditText(this);
        query.setId(android.view.View.generateViewId());
        query.setSingleLine(true);
        query.setHint("Search");
        final LinearLayout listed = new LinearLayout(this);
        listed.setOrientation(LinearLayout.VERTICAL);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                listed.removeAllViews();
                String typed = PlaceList.norm(s.toString());
                if (typed.isEmpty()) return;
                for (PlaceList.Place place : PlaceList.places) {
                    if (!PlaceList.norm(place.getName()).contains(typed) && !PlaceList.norm(place.getAddress()).contains(typed)) continue;
                    TextView row = new TextView(AutocompleteActivity.this);
                    row.setText(place.getName() + "\n" + place.getAddress());
                    row.setPadding(0, pad / 2, 0, pad / 2);
                    row.setOnClickListener(v -> {
                        setResult(RESULT_OK, new Intent()
                                .putExtra(Autocomplete.EXTRA_PLACE_NAME, fields.contains(Place.Field.NAME.name()) ? place.getName() : null)
                                .putExtra(Autocomplete.EXTRA_PLACE_ADDRESS, fields.contains(Place.Field.ADDRESS.name()) ? place.getAddress() : null));
                        finish();
                    });
                    listed.addView(row);
                }
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(query, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(listed);
        layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }
}
