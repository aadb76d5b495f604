// Stand-in for the Places SDK's Autocomplete: builds the intent for the stand-in AutocompleteActivity and reads the
// place out of its result. The real place search needs Google's Places service.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    static final String EXTRA_FIELDS = "com.google.android.libraries.places.widget.FIELDS";
    static final String EXTRA_PLACE_NAME = "com.google.android.libraries.places.widget.PLACE_NAME";
    static final String EXTRA_PLACE_ADDRESS = "com.google.android.libraries.places.widget.PLACE_ADDRESS";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return new Place(intent.getStringExtra(EXTRA_PLACE_NAME), intent.getStringExtra(EXTRA_PLACE_ADDRESS));
    }

    public static final class IntentBuilder {
        private final List<Place.Field> fields;

        /** The stand-in screen looks the same in every mode. */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.fields = fields;
        }

        public Intent build(Context context) {
            String[] names = new String[fields.size()];
            for (int i = 0; i < names.length; i++) names[i] = fields.get(i).name();
            return new Intent(context, AutocompleteActivity.class)
                    .putExtra(EXTRA_FIELDS, names);
        }
    }
}
