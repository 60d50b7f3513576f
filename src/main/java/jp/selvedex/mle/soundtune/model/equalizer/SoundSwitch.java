/*
 * Sound on/off switch state with codes 1 and 2; fromCode maps any other code, including 0, to
 * UNKNOWN, whose code is -1.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

public enum SoundSwitch {

    UNKNOWN(-1)
    ,SOUND_ON(1)
    ,SOUND_OFF(2)
    ;

    private final int code;

    SoundSwitch(int code){ this.code = code;}

    public int getCode(){ return this.code; }

    public static SoundSwitch fromCode(int code){
        SoundSwitch instance = null;
        for( SoundSwitch default_val : values()){
            if(default_val.getCode() == code) {
                instance = default_val;
                break;
            }
        }
        return (instance == null) ? UNKNOWN : instance;
    } // fromCode
}
