/*
 * Generic pass or fail status with integer codes 0 and 1; toString renders it as a prefixed
 * readable message.
 */
package jp.selvedex.mle.soundtune.analyzer;

public enum CommonError {
  NO_ERROR(0x00),
  OPERATION_FAILED(0x01);

  private final int code;
  private CommonError( int code ) {
    this.code = code;
  }

  @Override
  public String toString() {
    String result = "SCAnalyzerCommonError: ";

    // OPERATION_FAILED renders as "SCAnalyzerCommonError: Operation Failed".
    switch( this ) {
      case NO_ERROR:
        result += "No Error";
        break;
      case OPERATION_FAILED:
        result += "Operation Failed";
        break;
      default:
        result += "Unknown";
    }

    return result;
  }
}
