// Stand-in for the IAIK PKCS#11 Wrapper's State: written from the provider's calls, the state of a session (CKS_).
package iaik.pkcs.pkcs11;

public class State {

  /**
   * Only two CKS_ states are named here; the wrapper names all five.
   */
  public static final State RO_USER_FUNCTIONS = new State(1L);
  public static final State RW_USER_FUNCTIONS = new State(3L);

  protected long code_;

  State(long code) {
    code_ = code;
  }

  public boolean equals(java.lang.Object other) {
    return other instanceof State && ((State) other).code_ == code_;
  }

  public int hashCode() {
    return Long.hashCode(code_);
  }
}
