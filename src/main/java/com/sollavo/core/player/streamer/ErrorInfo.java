/*
 * Carries one streaming error: a severity, a numeric code, the URL and URL index involved, an
 * optional exception, a user-facing message and extra detail. Instances are built only inside the
 * package, and afterwards the URL, URL index and severity can still be changed.
 */
package com.sollavo.core.player.streamer;

public class ErrorInfo {
  public enum Code {
    CODE_NONE(0),
    CODE_PLAYER_CREATE(201),
    CODE_PLAYER_START(202),
    CODE_PLAYER_STOP(203),
    CODE_PLAYER_ERROR(204);

    public final int value;

    Code(int value) { this.value = value; }

    /**
     * Yields the numeric value, so CODE_PLAYER_START prints as "202".
     */
    public String toString() {return Integer.toString(value);}
  }
  
  public enum Severity {
    SEVERITY_NONE,
    SEVERITY_NON_FATAL,
    SEVERITY_FATAL
  };
  
  private Severity _severity;
  private Code _code;
  private String _url;
  private Exception _exception;
  private String _message;
  private String _additionalData;
  private int _urlIndex;
  
  /**
   * Callers pass null for whichever of exception, message and additionalData they lack, and -1 as
   * the URL index.
   */
  ErrorInfo(Severity severity, Code code, int urlIndex, String url, Exception exception, String message, String additionalData) {
      _severity = severity;
      _code = code;
      _urlIndex = urlIndex;
      _url = url;
      _exception = exception;
      _message = message;
      _additionalData = additionalData;
  }
  
  public String toString() {
      // Uses the code's name rather than its number, and leaves out the exception and the URL
      // index.
      return "ErrorInfo" + "{" + _severity + "," + _code.name()+ "," + _url + "," + _message + "," + _additionalData + "}";
  }
  
  public Severity getSeverity() {return _severity;}
  public Code getCode() {return _code;}
  public String getURL() {return _url;}
  public Exception getException() {return _exception;}
  public String getMessage() {return _message;}
  public int getUrlIndex() {return _urlIndex;}
  public String getAdditionalData() {return _additionalData;}

  public void setUrlIndex(int index) { _urlIndex = index; }

  public void setUrl(String url) { _url = url; }

  public void setSeverity(Severity severity) { _severity = severity; }


}
