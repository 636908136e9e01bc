/*
 * Turns a Flow history entry into a Bundle holding its class name and its Gson JSON. It turns the
 * Bundle back by loading that class by name and parsing the JSON into it, so entries have to be
 * classes Gson can rebuild from their fields.
 */
package com.obreto.buy.config;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.Gson;

import flow.StateParceler;

/**
 * Keeps a Flow history entry in the saved state as its class name and its JSON.
 */
public class GsonParceler implements StateParceler {
    private final Gson gson;

    public GsonParceler(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Parcelable wrap(Object instance) {
        Bundle bundle = new Bundle();
        bundle.putString("class", instance.getClass().getName());
        bundle.putString("json", gson.toJson(instance));
        return bundle;
    }

    @Override
    public Object unwrap(Parcelable parcelable) {
        Bundle bundle = (Bundle) parcelable;
        try {
            return gson.fromJson(bundle.getString("json"), Class.forName(bundle.getString("class")));
        } catch (ClassNotFoundException e) {
            // A class that can no longer be found by name cannot be restored, so the checked
            // exception becomes an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
