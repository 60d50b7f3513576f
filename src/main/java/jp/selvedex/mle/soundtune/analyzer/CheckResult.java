/*
 * Readiness states reported before calibration, each with an integer code: ready, disconnected,
 * OTG connection required, or calibration data already on a bank. toString renders each state as a
 * prefixed readable message.
 */
package jp.selvedex.mle.soundtune.analyzer;

public enum CheckResult {
  // everything is ready for doing calibration
  OK_READY_TO_GO(0x00),

  DISCONNECTED(0x01),

  REQUIRED_OTG_CONNECTION(0x02),

  CALIBRATION_DATA_ALREADY_EXISTS_ON_PROCESSOR_BANK(0x03),

  CALIBRATION_DATA_ALREADY_EXISTS_ON_OTHER_BANK(0x04);

  private final int code;
  private CheckResult( int code ) {
    this.code = code;
  }

  @Override
  public String toString() {
    String result = "SCAnalyzerCheckResult: ";

    switch( this ) {
      case OK_READY_TO_GO:
        result += "OK! Ready To Go!";
        break;
      case DISCONNECTED:
        result += "Disconnected: You Should Connect USB!";
        break;
      case REQUIRED_OTG_CONNECTION:
        result += "Required OTG Connection!";
        break;
      // The two already-exists cases differ only in which bank holds the data, and both messages
      // end by asking whether to override.
      case CALIBRATION_DATA_ALREADY_EXISTS_ON_PROCESSOR_BANK:
        result += "Calibration Data Already Exists On Processor Back, Want to Override?";
        break;
      case CALIBRATION_DATA_ALREADY_EXISTS_ON_OTHER_BANK:
        result += "Calibration Data Already Exists On Other Bank, Want to Override?";
        break;
      default:
        result += "Unknown";
    }

    return result;
  }
}
