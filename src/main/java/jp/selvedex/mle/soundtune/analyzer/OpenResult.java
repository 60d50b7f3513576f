/*
 * Outcomes of opening, one success and three failure kinds, each with an integer code and a
 * readable message.
 */
package jp.selvedex.mle.soundtune.analyzer;

public enum OpenResult {
  OK_READY_TO_GO(0x00),
  SET_MODE_FAILED(0x01),
  PMGPLAYER_CLOSE_FAILED(0x02),
  FACTORY_TA_EQ_CANCEL_OPEN_FAILED(0x03);

  private final int code;
  private OpenResult( int code ) {
    this.code = code;
  }

  @Override
  public String toString() {
    // Unlike the sibling result enums, the message starts empty, so toString returns only the
    // phrase with no type prefix.
    String result = "";

    switch( this ) {
      case OK_READY_TO_GO:
        result += "OK! Ready To Go!";
        break;
      case SET_MODE_FAILED:
        result += "SetMode(CAR_SOURCE) Error Occurred";
        break;
      case PMGPLAYER_CLOSE_FAILED:
        result += "PMG Player Close Failed";
        break;
      case FACTORY_TA_EQ_CANCEL_OPEN_FAILED:
        result += "Factory TA&EQ Cancel Open Failed";
        break;
      default:
        result += "Unknown";
    }

    return result;
  }
}
