/*
 * Unchecked exception that carries a message plus two int codes, a status code and an error code;
 * the constructor sets both once and the getters only read them back.
 */
package datas;

public final class GoodsIllegalStatusException extends IllegalArgumentException {
  private final int errorCode;
  private final int statusCode;

  /**
   * Status comes before error in the parameter list, though the fields are declared the other way
   * round. Both are ints, so swapping them at a call site still compiles.
   */
  public GoodsIllegalStatusException(int statusCode, int errorCode, String message) {
    super(message);
    this.statusCode = statusCode;
    this.errorCode = errorCode;
  }

  public final int getErrorCode() {
    return this.errorCode;
  }

  public final int getStatusCode() {
    return this.statusCode;
  }
}
