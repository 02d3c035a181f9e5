package iaik.pkcs.pkcs11.provider;

/**
 * Wraps an object so that it is equal only to wrappers of the very same object,
 * whatever its own equals method says.
 */
public class IdentityObject {

  /**
   * The wrapped object.
   */
  protected Object object_;

  /**
   * Wraps the given object.
   *
   * @param object The object to wrap.
   */
  public IdentityObject(Object object) {
    object_ = object;
  }

  public boolean equals(Object other) {
    return (other instanceof IdentityObject) && (((IdentityObject) other).object_ == object_);
  }

  public int hashCode() {
    return System.identityHashCode(object_);
  }

}
