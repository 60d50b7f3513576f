// Stand-in for the Firebase Firestore client: serves documents from a local JSON file; not the real library.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.Collections;

/** A query over every document of one collection. */
public class CollectionReference extends Query {

    CollectionReference(@NonNull String collectionPath) {
        super(collectionPath, Collections.<Query.Filter>emptyList());
    }
}
