/*
 * Maps each DeqModel to the moment it was last recorded: record stores the current time from
 * Calendar, replacing any earlier time for that model, and isRecorded reports only whether an
 * entry exists, not how old it is.
 */
package jp.selvedex.mle.soundtune.model;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class EventTimestamps extends HashMap<DeqModelCatalog.DeqModel, Date> {

    private static final long serialVersionUID = -3803065293816153075L;

    private static final String TAG = "SoundTune[" +
            EventTimestamps.class.getSimpleName() + "]";

    public void record(DeqModelCatalog.DeqModel deqModel) {
        Date currentTime = Calendar.getInstance().getTime();
        put(deqModel, currentTime);
    }

    public boolean isRecorded(DeqModelCatalog.DeqModel deqModel) {
        Date recordedTimestamp = get(deqModel);
        return recordedTimestamp != null;
    }
}
