package selectors;

import de.elbetec.gg.model.User;

/**
 * Lets through a logged-in user, whose token the password change is sent with;
 * ChangePasswordController builds kind 18, the only kind.
 */
public final class UserSelector implements i2.e_2 {
  public final int kind;
  public UserSelector(int kind) { this.kind = kind; }
  @Override
  public final boolean d(Object item) {
    // Each item must be a User; kind does not affect the test.
    return ((User) item).isLoggedIn();
  }
}
