// Stand-in for the Places SDK's Place: the place the stand-in autocomplete screen returns (name and address).
package com.google.android.libraries.places.api.model;

public final class Place {
    private final String name;
    private final String address;

    public Place(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public enum Field { ID, NAME, ADDRESS, LAT_LNG, PHOTO_METADATAS }
}
