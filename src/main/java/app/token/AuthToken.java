package app.token;

public class AuthToken {
  private String token;

  public AuthToken(String token) {
    this.token=token;
  }

  /**
   * Equality and hashing both rest on token alone, so they stay consistent.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AuthToken))
      return false;

    AuthToken at=(AuthToken) o;

    return j4.q_2.a(this.token, at.token);
  }

  @Override
  public int hashCode() {
    return j4.q_2.b(this.token);
  }

  @Override
  public String toString() {
    return j4.q_2.c(this).a("token", token).toString();
  }
}
