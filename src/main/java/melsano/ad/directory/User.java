/*
 * Holds five fields of a directory user entry, read once from a search result's attributes, with
 * pwdLastSet parsed to a number. There are no setters, so the values change only by building a new
 * User.
 */
package melsano.ad.directory;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class User
{
  private String distinguishedName;

  private String samAccountName;

  private String commonName;

  private long pwdLastSet;

  private String userAccountControl;

  /**
   * Every one of the five attributes must be present, since get() is called straight on each
   * lookup; pwdLastSet must be a decimal string.
   */
  public User(Attributes attr) throws NamingException
  {
    samAccountName = (String) attr.get("samAccountName").get();
    commonName = (String) attr.get("cn").get();
    distinguishedName = (String) attr.get("distinguishedName").get();
    pwdLastSet = Long.parseLong( (String) attr.get("pwdLastSet").get());
    userAccountControl = (String) attr.get("userAccountControl").get();
  }

  public String getSamAccountName()
  {
    return samAccountName;
  }

  public String getCommonName()
  {
    return commonName;
  }

  public String getDistinguishedName()
  {
    return distinguishedName;
  }

  public String toString()
  {
    return getDistinguishedName();
  }

  public long getPwdLastSet()
  {
    return pwdLastSet;
  }

  public String getUserAccountControl()
  {
    return userAccountControl;
  }
}
