/*
 * Speaker group selection with codes 0 to 5. fromCode falls back to FRONT_RIGHT rather than to a
 * separate unknown value, so an out-of-range code such as 9 reads as FRONT_RIGHT.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

public enum SpeakerSelection {

    FRONT_LEFT(0)
    ,FRONT_RIGHT(1)
    ,FRONT_ALL(2)
    ,REAR_ALL(3)
    ,ALL_ON(4)
    ,ALL_OFF(5)
    ;

    private final int code;

    SpeakerSelection(int code){ this.code = code;}

    public int getCode(){ return this.code; }

    public static SpeakerSelection fromCode(int code){
        SpeakerSelection instance = null;
        for (SpeakerSelection default_val : values()) {
            if (default_val.getCode() == code) {
                instance = default_val;
                break;
            }
        }
        return (instance == null) ? FRONT_RIGHT : instance;
    } // fromCode
}
