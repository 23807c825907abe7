/*
 * Value wrapper around a token string: equality, hash code and toString all derive from that one
 * field, so two instances with equal or both-null tokens are equal.
 */
package app.token;

public class AuthToken {
  private String token;

  public AuthToken(String token) {
    this.token=token;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AuthToken))
      return false;

    AuthToken at=(AuthToken) o;

    return com.google.android.gms.common.internal.Objects.equal(this.token, at.token);
  }

  @Override
  public int hashCode() {
    return com.google.android.gms.common.internal.Objects.hashCode(this.token);
  }

  @Override
  public String toString() {
    return com.google.android.gms.common.internal.Objects.toStringHelper(this).add("token", token).toString();
  }
}
