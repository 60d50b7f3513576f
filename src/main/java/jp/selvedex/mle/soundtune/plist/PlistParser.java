package jp.selvedex.mle.soundtune.plist;

import android.util.SparseArray;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import jp.selvedex.mle.soundtune.settings.DebugLog;
import jp.selvedex.mle.soundtune.settings.model.SettingEntry;
import jp.selvedex.mle.soundtune.settings.model.SettingGroup;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The PlistParser is a class to parse plist XML text into setting groups.
 * You can use it through parse() method.
 */
public final class PlistParser {
    /**
     * Debug tag.
     */
    private static final String TAG = "ASP[" + PlistParser.class.getSimpleName() + "]";

    /**
     * Indicates event type. It's used by parser.
     */
    private static final int START_DOCUMENT = 0;

    /**
     * Indicates event type. It's used by parser.
     */
    private static final int END_DOCUMENT = 1;

    /**
     * Indicates event type. It's used by parser.
     */
    private static final int START_TAG = 2;

    /**
     * Indicates event type. It's used by parser.
     */
    private static final int END_TAG = 3;

    /**
     * Indicates event type. It's used by parser.
     */
    private static final int TEXT = 4;

    /**
     * Indicates proc1.
     */
    private static final int PROC1 = 1;

    /**
     * Indicates proc2.
     */
    private static final int PROC2 = 2;

    /**
     * Indicates proc3.
     */
    private static final int PROC3 = 3;

    /**
     * Indicates proc4.
     */
    private static final int PROC4 = 4;

    /**
     * Indicates proc5.
     */
    private static final int PROC5 = 5;

    /**
     * Indicates proc7.
     */
    private static final int PROC7 = 7;

    /**
     * Builds the log indent for a tag depth.
     * @param depth tag depth.
     * @return indent String.
     */
    private static String indent(int depth) {
        // Adds five dashes per depth level, so depth 3 gives fifteen dashes. This is used only as
        // a log prefix.
        String indent = "";
        for (int i = 0; i < depth; i++) {
            indent = indent + "-----";
        }
        return indent;
    }

    /**
     * PlistKey lists the keys read from the plist.
     */
    public enum PlistKey {
        /**
         * Unrecognized key.
         */
        UNKNOWN("unknown"),

        /**
         * "id" key.
         */
        ITEM_ID("id"),

        /**
         * "available" key.
         */
        AVAILABLE("available"),

        /**
         * "color" key.
         */
        COLOR("color"),

        /**
         * "products" key.
         */
        PRODUCTS("products"),

        /**
         * "iconurl" key.
         */
        ICONURL("iconurl");

        /**
         * value string.
         */
        private final String label;

        /**
         * Constructor that can use String for value.
         * @param text value String.
         */
        private PlistKey(String text) {
            this.label = text;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Get PlistKey from String.
         * @param name String key.
         * @return PlistKey enum.
         */
        public static PlistKey fromLabel(String name) {
            if (name == null) {
                return UNKNOWN;
            }

            // Matching is exact and case-sensitive. Null or unmatched names give UNKNOWN.
            for (PlistKey key : PlistKey.values()) {
                if (name.equals(key.label.toString())) {
                    return key;
                }
            }

            return UNKNOWN;
        }
    };

    /**
     * BooleanCheck is easy boolean class.
     */
    public final static class BooleanCheck {
        /**
         * Utility to check String.
         * @param text String.
         * @return whether text is "true" or "false".
         */
        public static boolean isBoolean(String text) {
            // Only the exact lowercase strings count. A null text throws NullPointerException.
            if (text.equals("true") || text.equals("false")) {
                return true;
            }

            return false;
        }
    };

    /**
     * Parses plist XML text.
     * @param text xml String of the plist.
     * @return parsed SettingGroup list, or an empty list on error.
     */
    public static ArrayList<SettingGroup> parse(String text) {
        // generate SettingGroup lisg
        ArrayList<SettingGroup> groups = new ArrayList<SettingGroup>();
        // declare parser
        XmlPullParser parser = null;
        try {
            // set xml data to parser
            StringReader reader = new StringReader(text);
            parser = Xml.newPullParser();
            parser.setInput(reader);

            // for processor
            int proc = 0;
            // for parsing event
            int event = parser.getEventType();
            // for tag depth
            int depth;
            // for tag name, text content
            String tag, content = "";
            // for current key in parsing xml
            String currentKey = "";

            // it's data storage for parsing.
            SparseArray<String> array = new SparseArray<String>();
            // it's data storege for parsing.
            SettingGroup group = null;
            // it's data storege for parsing.
            SettingEntry entry = null;
            boolean state;

            // Event codes match XmlPullParser's constants: START_DOCUMENT 0, END_DOCUMENT 1,
            // START_TAG 2, END_TAG 3, TEXT 4. The loop stops only at END_DOCUMENT.
            while (event != END_DOCUMENT) {
                depth = parser.getDepth();

                if (event == START_DOCUMENT) {
                    DebugLog.log(TAG, indent(depth) + " START_DOCUMENT");

                } else if (event == START_TAG) {
                    tag = parser.getName();

                    DebugLog.log(TAG, indent(depth) + " START_TAG: " + tag);
                    // Records the open tag per depth so END_TAG and TEXT events can look up the
                    // element name at that depth. A deeper sibling overwrites the same slot, so
                    // the entry always holds the latest tag opened at that depth.
                    array.append(depth, tag);

                    // Depth 2 is the root array (plist, then array). Depth 4 is an array nested
                    // inside a group dict.
                    if (depth == 2 && tag.equals("array")) {
                        proc = PROC1;
                    } else if (depth == 4 && tag.equals("array")) {
                        proc = PROC3;
                    }

                    // A group dict at depth 3 is allowed only after the root array opened or a
                    // previous group or nested array finished; any other proc value aborts the
                    // whole parse.
                    if (depth == 3 && tag.equals("dict")) {
                        if (proc == PROC1 || proc == PROC2
                                || proc == PROC3 || proc == PROC7) {
                            // initialize SettingGroup
                            group = new SettingGroup();
                            proc = PROC2;
                        } else {
                            throw (new XmlPullParserException("parse error proc"
                                    + "2=" + proc));
                        }
                    } else if (depth == 5 && tag.equals("dict")) {
                        // initialize SettingEntry
                        entry = new SettingEntry();
                    }

                    // In a plist, booleans are empty elements such as true or false, so the value
                    // arrives as a tag name rather than as text. Depth 4 sets the group flag and
                    // depth 6 sets the entry flag.
                    if (currentKey.equals(PlistKey.AVAILABLE.toString())
                            && BooleanCheck.isBoolean(tag)) {
                        state = tag.equals("true");
                        if (state) {
                            if (depth == 4) {
                                group.setEnabled(true);
                            }
                            if (depth == 6) {
                                entry.setEnabled(true);
                            }
                        }

                        // tag is "false"
                        if (tag.equals("false")) {
                            if (depth == 4) {
                                group.setEnabled(false);
                            } else if (depth == 6) {
                                entry.setEnabled(false);
                            }
                        }
                    }

                } else if (event == END_TAG) {
                    DebugLog.log(TAG, indent(depth) + " END_TAG: "
                            + parser.getName());

                    // check output
                    tag = array.get(depth);
                    // Closing the root array is valid only when at least one group was opened
                    // (PROC2) or a nested array just closed (PROC7). An empty root array therefore
                    // throws and yields an empty result.
                    if (depth == 2 && tag.equals("array")) {
                        if (proc == PROC2 || proc == PROC7) {
                            proc = PROC4;
                        } else {
                            throw (new XmlPullParserException("parse error proc"
                                    + "4=" + proc));
                        }
                    } else if (depth == 4 && tag.equals("array")) {
                        // A nested array may close empty (PROC3), right after a group key (PROC2),
                        // or after at least one entry (PROC5).
                        if (proc == PROC2 || proc == PROC3
                                || proc == PROC5) {
                            proc = PROC7;
                        } else {
                            throw (new XmlPullParserException("parse error "
                                    + "proc7=" + proc));
                        }
                    }

                    // A group is added when its dict closes, so a group that fails partway is
                    // never added. Any exception still discards every group parsed so far.
                    if (depth == 3 && tag.equals("dict")) {
                        // add SettingGroup
                        groups.add(group);
                    } else if (depth == 5 && tag.equals("dict")) {
                        // Entries are attached to the group currently open, so entry dicts must
                        // appear inside a group dict.
                        if (proc == PROC2 || proc == PROC3
                                || proc == PROC5) {
                            // add SettingEntry to current group
                            group.addItem(entry);
                            proc = PROC5;
                        } else {
                            throw (new XmlPullParserException("parse error proc"
                                    + "5=" + proc));
                        }
                    }

                } else if (event == TEXT) {
                    // Whitespace between elements also arrives as TEXT. It only reaches the key or
                    // string branches when the tag recorded at this depth is key or string.
                    content = parser.getText();
                    DebugLog.log(TAG, indent(depth) + " TEXT: " + content);

                    tag = array.get(depth);

                    // Only key text at the group level (depth 4) or the entry level (depth 6)
                    // changes currentKey. The key stays in force until the next key element, so
                    // each string value is read against the last key seen.
                    if (tag.equals("key")) {
                        if (depth == 4 || depth == 6) {
                            currentKey = content;
                        }
                    }  else if (tag.equals("string")) {

                        // A string value under an unknown key, or under "available", aborts the
                        // parse. The "products" value is accepted but ignored.
                        switch (PlistKey.fromLabel(currentKey)) {
                        case COLOR:
                            // At group level the "color" string becomes the group title, while at
                            // entry level it becomes the entry color.
                            if (depth == 4) {
                                group.setTitle(content);
                            } else if (depth == 6) {
                                entry.setColor(content);
                            }
                            break;

                        case PRODUCTS:
                            break;

                        case ITEM_ID:
                            if (depth == 6) {
                                // The "id" string is applied only at entry level, and it sets the
                                // entry label.
                                entry.setLabel(content);
                            }
                            break;

                        case ICONURL:
                            if (depth == 6) {
                                // The "iconurl" string sets the entry description.
                                entry.setDescription(content);
                            }
                            break;

                        case UNKNOWN: // no break;
                        case AVAILABLE:
                        default:
                            throw (new XmlPullParserException("parse error "
                                    + "currentKey=" + currentKey));
                        }
                    }
                }

                event = parser.next();
            }
            DebugLog.log(TAG, indent(0) + " END_DOCUMENT");
        } catch (XmlPullParserException e) {
            // Every failure, including a null input, a missing group or entry
            // (NullPointerException) and the parse errors thrown above, returns a fresh empty list
            // instead of partial results.
            e.printStackTrace();
            return new ArrayList<SettingGroup>();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return new ArrayList<SettingGroup>();
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<SettingGroup>();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<SettingGroup>();
        }

        return groups;
    }
}
