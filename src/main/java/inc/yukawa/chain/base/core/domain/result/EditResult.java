package inc.yukawa.chain.base.core.domain.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a write: what was done (name), the key it is about with that key's type, how long
 * it took in milliseconds, and its details.
 */
public class EditResult {

  private String name;
  private Class<?> keyType;
  private String key;
  private long took;
  /**
   * The list is never replaced, and getMessages hands out this same list, so anything added
   * through it shows up in the result.
   */
  private final List<ResultDetail> messages = new ArrayList<>();

  public EditResult() {
  }

  public EditResult(String name, Class<?> keyType) {
    this.name = name;
    this.keyType = keyType;
  }

  public String getName() {
    return name;
  }

  public Class<?> getKeyType() {
    return keyType;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public long getTook() {
    return took;
  }

  public void setTook(long took) {
    this.took = took;
  }

  public List<ResultDetail> getMessages() {
    return messages;
  }

  public void addMessage(ResultDetail message) {
    messages.add(message);
  }

  public void addMessages(List<ResultDetail> details) {
    messages.addAll(details);
  }

  /** Takes over the other result's details. */
  public void merge(EditResult other) {
    addMessages(other.getMessages());
  }

  /** The first error detail, or null when there is none. */
  public ResultDetail findError() {
    return messages.stream().filter(detail -> ResultDetail.ERROR.equals(detail.getLevel())).findFirst().orElse(null);
  }
}
