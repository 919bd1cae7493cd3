package AlmeVio;

/**
 * The account an NTLM authenticator signs in as when it is given one in place of its user and
 * password.
 */
public class Credentials {

  private final String user;
  private final String domain;
  private final String password;

  public Credentials(String user, String domain, String password) {
    this.user = user;
    this.domain = domain;
    this.password = password;
  }

  public String getUser() {
    return user;
  }

  public String getDomain() {
    return domain;
  }

  public String getPassword() {
    return password;
  }
}
