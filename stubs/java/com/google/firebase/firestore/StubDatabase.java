// Stand-in for the Firebase Firestore client: serves documents from a local JSON file; not the real library.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Reads the JSON file named by {@link FirebaseFirestore#FILE_PROPERTY} and converts its values. */
final class StubDatabase {

    static final String TIMESTAMP_KEY = "$timestamp";

    private StubDatabase() {
    }

    /** The documents of one collection ordered by id; empty when no file is configured. */
    static List<DocumentSnapshot> load(String collectionPath) throws IOException, JSONException {
        String path = System.getProperty(FirebaseFirestore.FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return Collections.emptyList();
        }
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        JSONObject root = new JSONObject(text);
        // A nested path like "rooms/r1/messages" is only one top-level key of the file here; the
        // real client walks its document and subcollection segments.
        JSONArray array = root.optJSONArray(collectionPath);
        if (array == null) {
            if (root.has(collectionPath)) {
                throw new JSONException("collection '" + collectionPath + "' is not an array");
            }
            return Collections.emptyList();
        }
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            String id = json.optString("id", "");
            if (id.isEmpty()) {
                throw new JSONException("document " + i + " of '" + collectionPath + "' has no \"id\"");
            }
            Map<String, Object> fields = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("id")) {
                    fields.put(key, convert(json.get(key)));
                }
            }
            // A repeated id gives two documents here, whereas a real collection holds each id
            // once.
            documents.add(new DocumentSnapshot(id, fields));
        }
        Collections.sort(documents, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                return a.getId().compareTo(b.getId());
            }
        });
        return documents;
    }

    /** A JSON value as the real client types it. */
    static Object convert(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte) {
                return n.longValue();
            }
            double d = n.doubleValue();
            return d;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.length() == 1 && object.has(TIMESTAMP_KEY)) {
                Instant instant;
                try {
                    instant = Instant.parse(object.getString(TIMESTAMP_KEY));
                } catch (RuntimeException e) {
                    throw new JSONException("bad " + TIMESTAMP_KEY + ": " + object.opt(TIMESTAMP_KEY));
                }
                return new Timestamp(instant.getEpochSecond(), instant.getNano());
            }
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        return value; // String or Boolean
    }
}
