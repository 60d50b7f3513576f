// Stand-in for the Firebase Firestore client: serves documents from a local JSON file; not the real library.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An immutable query: a collection plus equality filters. get() reads the JSON file anew and
 * returns the matching documents ordered by id, as a completed Task.
 */
public class Query {

    static final class Filter {
        final String field;
        final Object value;

        Filter(String field, Object value) {
            this.field = field;
            this.value = value;
        }

        boolean matches(Map<String, Object> data) {
            // A dotted field like "a.b" is a plain top-level key here; the real client follows it
            // into nested maps.
            if (!data.containsKey(field)) {
                return false; // a document without the field never matches
            }
            return valuesEqual(data.get(field), value);
        }
    }

    final String collectionPath;
    final List<Filter> filters;

    Query(@NonNull String collectionPath, @NonNull List<Filter> filters) {
        this.collectionPath = collectionPath;
        this.filters = filters;
    }

    /** A new query that also requires field == value. */
    @NonNull
    public Query whereEqualTo(@NonNull String field, @Nullable Object value) {
        if (field == null || field.isEmpty()) {
            throw new IllegalArgumentException("Invalid field path. Provided path must not be empty.");
        }
        List<Filter> more = new ArrayList<>(filters);
        more.add(new Filter(field, value));
        return new Query(collectionPath, Collections.unmodifiableList(more));
    }

    /**
     * Runs the query. The task fails when the property names a file that cannot be read or
     * parsed; it succeeds with no documents when the property is absent.
     */
    @NonNull
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> all;
        try {
            all = StubDatabase.load(collectionPath);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        List<DocumentSnapshot> matching = new ArrayList<>();
        for (DocumentSnapshot document : all) {
            Map<String, Object> data = document.getData();
            boolean ok = true;
            for (Filter filter : filters) {
                if (!filter.matches(data)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                matching.add(document);
            }
        }
        return Tasks.forResult(new QuerySnapshot(matching));
    }

    /** Firestore equality: numbers compare by numeric value (1 == 1.0), the rest by equals. */
    static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            boolean aIntegral = isIntegral((Number) a);
            boolean bIntegral = isIntegral((Number) b);
            if (aIntegral && bIntegral) {
                return ((Number) a).longValue() == ((Number) b).longValue();
            }
            // NaN never matches here, while the real equality filter on NaN matches NaN fields.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        // Lists and maps use plain equals here, so Integer elements never equal stored Longs,
        // unlike the real client.
        return a == null ? b == null : a.equals(b);
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
