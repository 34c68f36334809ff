/*
 * Immutable message that can only be built through the error and info factories, so its level is
 * always INFO or ERROR; EditResult.findError compares that level with ERROR to pick out a failure.
 */
package inc.yukawa.chain.base.core.domain.result;

/**
 * One message of an EditResult: its level (INFO or ERROR), text, code and the key it is about.
 */
public class ResultDetail {

  public static final String INFO = "INFO";
  public static final String ERROR = "ERROR";

  private final String level;
  private final String msg;
  private final String code;
  private final String key;

  private ResultDetail(String level, String msg, String code, String key) {
    this.level = level;
    this.msg = msg;
    this.code = code;
    this.key = key;
  }

  /**
   * Both message and code are passed through String.valueOf, so a null message is stored as the
   * text "null" and code 7 as "7"; info keeps its strings as given.
   */
  public static ResultDetail error(Object message, int code, String key) {
    return new ResultDetail(ERROR, String.valueOf(message), String.valueOf(code), key);
  }

  public static ResultDetail info(String message, String code, String key) {
    return new ResultDetail(INFO, message, code, key);
  }

  public String getLevel() {
    return level;
  }

  public String getMsg() {
    return msg;
  }

  public String getCode() {
    return code;
  }

  public String getKey() {
    return key;
  }
}
