/*
 * Declares a calibration analyzer: a readiness check, an analyze run and a finish step, plus
 * listeners for open, analyze and finalize outcomes and for progress. Every method except the
 * progress-listener add and remove may throw FactoryTaEqException.
 */
package jp.selvedex.mle.soundtune.analyzer;

public interface SCAnalyzer {
  public CheckResult check() throws FactoryTaEqException;
  public void setFinalizeListener( FinalizeListener listener ) throws FactoryTaEqException;
  public void setOpenListener( OpenListener listener ) throws FactoryTaEqException;
  public void setAnalyzeListener( AnalyzeListener listener ) throws FactoryTaEqException;
  public void setProgressListener( StatusListener listener );
  public void analyze() throws FactoryTaEqException;
  public void removeProgressListener( StatusListener listener );
  public void finish() throws FactoryTaEqException;
}
