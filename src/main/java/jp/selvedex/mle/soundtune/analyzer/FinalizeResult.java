/*
 * Outcomes of finalization, coded 0 through 7. A data setup failure can be reported alone or
 * paired with a failure in one other step: closing, reopening or resuming. toString turns each
 * outcome into a prefixed readable message.
 */
package jp.selvedex.mle.soundtune.analyzer;

public enum FinalizeResult {
  // Complete successfully
  SUCCESS(0x00),

  DATA_SETUP_FAILED(0x01),

  CLOSE_FACTORYTAEQ_FAILED(0x02),

  // CLOSE_FACTORYTAEQ_FAILED and DATA_SETUP_FAILED are both occurred
  CLOSE_FACTORYTAEQ_FAILED_DATA_SETUP_FAILED(0x03),

  /**
   * Bit 0 of every code marks a data setup failure and the higher bits name the other failed step;
   * for example, 0x05 is reopen (0x04) plus data setup (0x01), and 0x01 is data setup alone.
   */
  REOPEN_PLAYER_FAILED(0x04),

  REOPEN_PLAYER_FAILED_DATA_SETUP_FAILED(0x05),

  RESUME_SOURCE_MODE_FAILED(0x06),

  RESUME_SOURCE_MODE_FAILED_DATA_SETUP_FAILED(0x07);

  private final int code;
  private FinalizeResult( int code ) {
    this.code = code;
  }

  @Override
  public String toString() {
    String result = "SCAnalyzerFinalizeResult: ";

    switch( this ) {
      case SUCCESS:
        result += "OK! Ready To Go!";
        break;
      case DATA_SETUP_FAILED:
        result += "Data Setup Failed";
        break;
      case CLOSE_FACTORYTAEQ_FAILED:
        result += "Close Factory TA/EQ Failed";
        break;
      // Combined cases join both phrases with " | " in the same order as the constant's name lists
      // them.
      case CLOSE_FACTORYTAEQ_FAILED_DATA_SETUP_FAILED:
        result += "Close Factory TA/EQ Failed | Data Setup Failed";
        break;
      case REOPEN_PLAYER_FAILED:
        result += "Reopen Player Failed";
        break;
      case REOPEN_PLAYER_FAILED_DATA_SETUP_FAILED:
        result += "Reopen Player Failed | Data Setup Failed";
        break;
      case RESUME_SOURCE_MODE_FAILED:
        result += "Resume Source Mode Failed";
        break;
      case RESUME_SOURCE_MODE_FAILED_DATA_SETUP_FAILED:
        result += "Resume Source Mode Failed | Data Setup Failed";
        break;
      default:
        result += "Unknown";
    }

    return result;
  }
}
