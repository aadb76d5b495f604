// Stand-in for the Places SDK's AutocompleteActivity: a plain screen with a text field and an OK button that returns
// the typed text as the place's name and address (only the fields the caller asked for). Google's place search and
// its server are not available here. Back returns RESULT_CANCELED.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.libraries.places.api.model.Place;

import java.util.Arrays;
import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] requested = getIntent().getStringArrayExtra(Autocomplete.EXTRA_FIELDS);
        final List<String> fields = requested == null ? Arrays.<String>asList() : Arrays.asList(requested);

        final EditText query = new EditText(this);
        query.setId(android.view.View.generateViewId());
        query.setSingleLine(true);
        query.setHint("Search");
        Button ok = new Button(this);
        ok.setId(android.view.View.generateViewId());
        ok.setText("OK");
        ok.setOnClickListener(v -> {
            String text = query.getText().toString().trim();
            if (text.isEmpty()) {
                query.setError("Type a place");
                return;
            }
            setResult(RESULT_OK, new Intent()
                    .putExtra(Autocomplete.EXTRA_PLACE_NAME, fields.contains(Place.Field.NAME.name()) ? text : null)
                    .putExtra(Autocomplete.EXTRA_PLACE_ADDRESS, fields.contains(Place.Field.ADDRESS.name()) ? text : null));
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
                int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(query, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }
}
