// Stand-in for the Firebase Firestore client: serves documents from a local JSON file; not the real library.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

/**
 * Entry point of the stand-in. The documents come from the JSON file named by the system property
 * {@value #FILE_PROPERTY}; without that property every collection is empty.
 *
 * <p>File shape: an object mapping a collection name to an array of documents. Each document is an
 * object with a string "id" and its fields. JSON integers become Long, other numbers Double,
 * arrays ArrayList, objects HashMap, and an object of the single key "$timestamp" holding an
 * ISO-8601 instant (e.g. {"$timestamp": "2024-05-01T00:00:00Z"}) becomes a
 * com.google.firebase.Timestamp, as the real client would deliver them.
 */
public class FirebaseFirestore {

    /** System property naming the JSON file the documents are read from. */
    public static final String FILE_PROPERTY = "firestore.stub.file";

    private static FirebaseFirestore instance;

    private FirebaseFirestore() {
    }

    @NonNull
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        // Only an empty path is refused here; the real client also refuses a path with an even
        // number of segments, such as "a/b".
        if (collectionPath == null || collectionPath.isEmpty()) {
            throw new IllegalArgumentException("Provided collection path must not be empty.");
        }
        return new CollectionReference(collectionPath);
    }
}
