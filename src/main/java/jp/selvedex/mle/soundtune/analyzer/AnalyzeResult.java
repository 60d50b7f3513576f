/*
 * Outcomes of an analysis run, each tied to a small integer code; toString builds a readable
 * message by adding a per-constant phrase to a fixed "SCAnalyzerAnalyzeResult: " prefix.
 */
package jp.selvedex.mle.soundtune.analyzer;

public enum AnalyzeResult {
  // Complete successfully
  SUCCESS(0x00),

  PARSE_CALIBRATION_DATA_FAILED(0x01),

  FACTORYTAEQCANCEL_ERROR_WITH_APP_ERROR_CODE(0x02),

  CANCELLED(0x03);

  private final int code;
  private AnalyzeResult( int code ) {
    this.code = code;
  }

  @Override
  public String toString() {
    String result = "SCAnalyzerAnalyzeResult: ";

    // Each constant maps to one phrase, so SUCCESS renders as the prefix followed by "OK! Ready To
    // Go!".
    switch( this ) {
      case SUCCESS:
        result += "OK! Ready To Go!";
        break;
      case PARSE_CALIBRATION_DATA_FAILED:
        result += "Parse Calibration Data Failed";
        break;
      case FACTORYTAEQCANCEL_ERROR_WITH_APP_ERROR_CODE:
        result += "FactoryTaEqCancel Error Occurred With AppErrorCode";
        break;
      case CANCELLED:
        result += "Cancelled";
        break;
      default:
        result += "Unknown";
    }

    return result;
  }
}
