// Stand-in for the Firebase Firestore client: serves documents from a local JSON file; not the real library.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/** The documents a query returned, in order. */
public class QuerySnapshot {

    private final List<DocumentSnapshot> documents;

    QuerySnapshot(@NonNull List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    /** A new list each call, so callers may modify it. */
    @NonNull
    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }
}
