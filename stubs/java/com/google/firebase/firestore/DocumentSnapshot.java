// Stand-in for the Firebase Firestore client: serves documents from a local JSON file; not the real library.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/** One document: its id and its fields. */
public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(@NonNull String id, @NonNull Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    @NonNull
    public String getId() {
        return id;
    }

    /** The fields as a new map each call (nested values are shared). */
    @Nullable
    public Map<String, Object> getData() {
        // Unlike here, the real getData also rebuilds nested maps and lists.
        return new HashMap<>(data);
    }
}
