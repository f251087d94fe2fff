/*
 * Manages user accounts in Active Directory through the context held by ADNode: it creates a user
 * entry, resets or changes its password, works out when the password expires, looks users up and
 * deletes them. open or Conn must run first to bind ctx with the configured administrator account,
 * because create, both password changes and getMaxPwdAge go through it, and close releases it.
 * Password values are written to the unicodePwd attribute as bytes built by getPassword. getUser
 * finds an account by name and wraps the first hit in a User, which getPwdNeverExpire,
 * getDateTimePwdExpire and isPwdExpire then read.
 */
package melsano.ad.directory;

import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ADTaxPayer extends ADNode {
    /**
     * The password-never-expires bit of userAccountControl, tested by getPwdNeverExpire.
     */
    private final static int ADS_UF_DONT_EXPIRE_PASSWD = 0x10000;

    /**
     * Milliseconds between the start of the directory's timestamp epoch and the Java epoch,
     * subtracted in getDateTimePwdExpire.
     */
    private final static long DIFF_NET_JAVA_FOR_DATE_AND_TIMES = 11644473600000L;

    private final static int HUNDRED_NANOSECONDS_IN_SECOND = 10000000;

    private final static long SECONDS_IN_DAY = 86400;

    private String givenName, displayName, description, userPrincipalName, mail,
	telephoneNumber;

    private String userPassword;

    /**
     * When true, create sets pwdLastSet to 0, the value isPwdExpire treats as expired.
     */
    private boolean expiredPassword = false;

    public void setExpiredPassword(boolean expiredPassword) {
	this.expiredPassword = expiredPassword;
    }

    public boolean isExpiredPassword() {
	return expiredPassword;
    }

    public void setUserPassword(String userPassword) {
	this.userPassword = userPassword;
    }

    public String getUserPassword() {

	return userPassword;
    }

    public void setGivenName(String givenName) {

	this.givenName = givenName;
    }

    public String getGivenName() {

	return givenName;
    }

    public void setDisplayName(String displayName) {

	this.displayName = displayName;
    }

    public String getDisplayName() {

	return displayName;
    }

    public void setDescription(String description) {

	this.description = description;
    }

    public String getDescription() {

	return description;
    }

    public String getUserPrincipalName() {

	return userPrincipalName;
    }

    public void setMail(String mail) {

	this.mail = mail;
    }

    public String getMail() {

	return mail;
    }

    public void setTelephoneNumber(String telephoneNumber) {

	this.telephoneNumber = telephoneNumber;
    }

    public String getTelephoneNumber() {

	return telephoneNumber;
    }

    public ADTaxPayer() {
    }

    /**
     * The path becomes CN=name,USER_BASE, or just CN=name when USER_BASE is null or empty.
     */
    public ADTaxPayer(String name) throws Exception {
	super("CN", name, new String[] {"top", "user", "person",
		      "organizationalPerson"}, USER_BASE);
    }


    /**
     * Writes in two steps: the entry is first created disabled, with no password required and the
     * password-expired bit set, then one modification sets unicodePwd and replaces
     * userAccountControl with the normal-account bit alone, which clears the disabled bit. ctx
     * must be open and userPassword set beforehand. A NamingException comes back with its message
     * after CANNOT_CREATE, and any other failure is wrapped.
     */
    public void create() throws NamingException, Exception {
	try {
	    // Only an instance made with the no-argument constructor reaches here with atts null; the
	    // name-taking constructors have already filled objectClass.
	    if (atts == null) {
		atts = new BasicAttributes(true);

		BasicAttribute objclassAtt = new BasicAttribute("objectClass");

		String[] objectclass = new String[] {"top", "user", "person",
			    "organizationalPerson"};

		for (int i = 0; i < objectclass.length; i++) {
		    objclassAtt.add(objectclass[i]);
		}

		atts.put(objclassAtt);
	    }

	    atts.put("samAccountName", name);
	    atts.put("displayName", name);

	    if (expiredPassword) {

	        atts.put("pwdLastSet", "0");
	    }

	    int UF_ACCOUNTDISABLE = 0x0002;
	    int UF_PASSWD_NOTREQD = 0x0020;
	    int UF_PASSWD_CANT_CHANGE = 0x0040;
	    int UF_NORMAL_ACCOUNT = 0x0200;
	    int UF_DONT_EXPIRE_PASSWD = 0x10000;
	    int UF_PASSWORD_EXPIRED = 0x800000;

	    // The bits are distinct, so the sum equals OR-ing them: 512 + 32 + 8388608 + 2 = 8389154.
	    atts.put("userAccountControl",
		       Integer.toString(UF_NORMAL_ACCOUNT +
				  UF_PASSWD_NOTREQD +
				  UF_PASSWORD_EXPIRED +
				  UF_ACCOUNTDISABLE));

	    String userName = getNodePath();

	    ctx.createSubcontext(userName, atts);

	    SSLSocketFactory sf = null;
	    try {
	        SSLContext sc = SSLContext.getInstance("TLS");

	        sc.init(null, null, null);

	        sf = sc.getSocketFactory();

	    } catch (NoSuchAlgorithmException e) {} catch (KeyManagementException e) {}



	    // Three items when the pwdLastSet mark must follow the password, otherwise two.
	    ModificationItem[] mods = new ModificationItem[expiredPassword ? 3 : 2];

	    mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
				   new BasicAttribute("unicodePwd",
						    getPassword(
							  userPassword)));
			mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
				   new BasicAttribute("userAccountControl",
						    Integer.toString(UF_NORMAL_ACCOUNT)));
	    // Setting the password stamps pwdLastSet, so the mark that it must be changed comes after it
	    if (expiredPassword) {
		mods[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
				   new BasicAttribute("pwdLastSet", "0"));
	    }


	    ctx.modifyAttributes(userName, mods);
	} catch (NamingException e) {
		e.printStackTrace();
	    throw new NamingException("CANNOT_CREATE" +
			    e.getMessage()
			   );
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new Exception(e);
	}
    }


	/**
	 * Resets the password to userPassword through the admin ctx. It reads the current
	 * userAccountControl first and ORs in the normal-account bit, so 66050 (normal, disabled,
	 * never expires) stays 66050. Any failure, including a missing entry, surfaces as
	 * CANNOT_CHANGE_PASSWORD with the cause attached.
	 */
	public void changePassByAdmin() throws Exception {
	    int UF_ACCOUNTDISABLE = 0x0002;
	    int UF_PASSWD_NOTREQD = 0x0020;
	    int UF_PASSWD_CANT_CHANGE = 0x0040;
	    int UF_NORMAL_ACCOUNT = 0x0200;
	    int UF_DONT_EXPIRE_PASSWD = 0x10000;
	    int UF_PASSWORD_EXPIRED = 0x800000;
	    try {
		try {
		    SSLSocketFactory sf = null;
		    try {
			SSLContext sc = SSLContext.getInstance("TLS");

			sc.init(null, null, null);

			sf = sc.getSocketFactory();
		    } catch (NoSuchAlgorithmException e) {}
		    catch (KeyManagementException e) {}



		    // The reset keeps the account's other flags, such as disabled or password never expires
		    int userAccountControl = Integer.parseInt((String) ctx.getAttributes(getNodePath(),
			    new String[] {"userAccountControl"}).get("userAccountControl").get());

		    ModificationItem[] mods = new ModificationItem[2];

		    mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
				   new BasicAttribute("unicodePwd",
						      getPassword(
									       userPassword)));
		    mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
				   new BasicAttribute("userAccountControl",
						      Integer.toString(UF_NORMAL_ACCOUNT | userAccountControl)));


		    String userName = getNodePath();

		    ctx.modifyAttributes(userName, mods);
		}
		catch (Exception e) {
		    e.printStackTrace();
		    throw new Exception("CANNOT_CHANGE_PASSWORD",
					e);
		}
	    } finally {
	    }
	}


/**
 * Rejects an unchanged or empty old password, then checks oldPass by binding a separate context as
 * this entry; every bind failure gives the same wrong-old-password message. Only after that check
 * does the shared admin ctx replace unicodePwd with newPass. oldPass and newPass must not be null.
 */
public void changePassByUser(String oldPass, String newPass) throws Exception {
    int UF_NORMAL_ACCOUNT = 0x0200;
    if (oldPass.equals(newPass)) {
      throw new Exception("Mật khẩu mới giống mật khẩu cũ. Hãy đổi lại.");
    }
    // A bind with an empty password is an unauthenticated bind and would succeed
    if (oldPass.length() == 0) {
      throw new Exception("Mật khẩu cũ không đúng. Hãy đổi lại.");
    }
    // Same server URL as the static initializer builds, but the principal is this entry's own path
    // instead of the admin account.
    String url = "ldaps://" + DEFAULT_HOST + ":" + DEFAULT_PORT + "/";
    Properties prop = new Properties();
    prop.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
    prop.put(Context.PROVIDER_URL, url);
    prop.put(Context.SECURITY_PRINCIPAL, getNodePath());
    prop.put(Context.SECURITY_CREDENTIALS, oldPass);

    try {
      // Binding as the user verifies the old password
      LdapContext userCtx = new InitialLdapContext(prop, null);

      if (userCtx != null) {
        userCtx.close();
      }
      else {
        throw new Exception("Mật khẩu cũ không đúng. Hãy đổi lại.");
      }
    }
    catch (NamingException ex) {
      throw new Exception("Mật khẩu cũ không đúng. Hãy đổi lại.");
    }
    try {
      try {
        SSLSocketFactory sf = null;
        try {
          SSLContext sc = SSLContext.getInstance("TLS");

          sc.init(null, null, null);

          sf = sc.getSocketFactory();
        }
        catch (NoSuchAlgorithmException e) {}
        catch (KeyManagementException e) {}


        ModificationItem[] mods = new ModificationItem[1];

        mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                       new BasicAttribute("unicodePwd",
                                                          getPassword(
                                                              newPass)));

        String userName = getNodePath();

        ctx.modifyAttributes(userName, mods);
      }
      catch (Exception e) {
        throw new Exception("CANNOT_CHANGE_PASSWORD", e);
      }
    }
    finally {

    }
  }


	/**
	 * Reads maxPwdAge from the entry at DOMAIN_BASE, a count of 100-nanosecond intervals; a
	 * negative stored value is flipped, so -36288000000000 becomes 36288000000000.
	 */
	public long getMaxPwdAge() throws NamingException {
	    Attributes attrs = ctx.getAttributes(DOMAIN_BASE);

	    long maxPwdAge = Long.parseLong((String) attrs.get("maxPwdAge").get());

	    if (maxPwdAge < 0) {
	        maxPwdAge *= -1;
	    }


	    return maxPwdAge;
	}

	/**
	 * Masks the numeric userAccountControl with the never-expire bit: 66048 & 65536 = 65536 gives
	 * true, and 512 gives false. A non-numeric value makes parseLong throw.
	 */
	public boolean getPwdNeverExpire(User user) throws NamingException {
			boolean credentialsNeverExpire = (Long.parseLong(
										  user.getUserAccountControl()) &
								  ADS_UF_DONT_EXPIRE_PASSWD) ==
										  ADS_UF_DONT_EXPIRE_PASSWD;

	    return credentialsNeverExpire;
	}

	public Calendar getDateTimePwdExpire(User user) throws NamingException {
			// pwdLastSet is in 100-nanosecond intervals since 1601-01-01
			long adDateTime = user.getPwdLastSet();

			// Dividing by 10000 turns 100-nanosecond ticks into milliseconds, and subtracting the
			// epoch gap turns them into Java time.
			long milliseconds = (adDateTime / 10000L) -
								DIFF_NET_JAVA_FOR_DATE_AND_TIMES;

			Date pwdLastSetDate = new Date(milliseconds);

			long maxPwdAge = getMaxPwdAge();

			// 36288000000000 ticks are 3628800 seconds, which is 42 days; integer division drops
			// any partial day.
			long maxPwdAgeSecs = maxPwdAge / HUNDRED_NANOSECONDS_IN_SECOND;

			int maxPwdAgeDays = (int) (maxPwdAgeSecs / SECONDS_IN_DAY);

			Calendar cal = Calendar.getInstance();

			cal.setTime(pwdLastSetDate);

			cal.add(Calendar.DATE, maxPwdAgeDays);

	    return cal;
	}

    public boolean isPwdExpire(User user) throws NamingException {
	// Zero marks a password that must be changed, so it counts as expired without the date
	// arithmetic, which would place it far before the Java epoch.
	if (user.getPwdLastSet() == 0)
	    return true;
	Calendar cal = getDateTimePwdExpire(user);
	Calendar calCurrent = Calendar.getInstance();

	boolean isPwdExpire = false;
	// Strictly before now, so an expiry at the current millisecond does not count yet.
	if (cal.getTime().before(calCurrent.getTime()))
	    isPwdExpire = true;
	return isPwdExpire;
    }

    /**
     * Searches the whole subtree under the DC path built from DOMAIN_HOST for a user object with a
     * matching samAccountName, using the context passed in rather than the shared ctx. It returns
     * null when DOMAIN_HOST is null, nothing matches, the hit lacks samAccountName, or the search
     * throws a NamingException, so callers cannot tell these cases apart.
     */
    public static User getUser(final String username, LdapContext context) throws
		    Exception
		  {
		    try
		    {
		      final String domainName = DOMAIN_HOST;

		      if (domainName == null)
		      {
		        return null;
		      }

		      SearchControls controls = new SearchControls();
		      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		      controls.setReturningAttributes(userAttributes);

		      NamingEnumeration<SearchResult> answer = context.search(toDC(
		          domainName),
		          "(& (samAccountName=" + escapeFilterValue(username) + ")(objectClass=user))",
		          controls);

		      if (answer.hasMore())
		      {
		        Attributes attr = answer.next().getAttributes();
		        // Only the first result is used; closing drops any further matches.
		        answer.close();

		        Attribute user = attr.get("samAccountName");

		        if (user == null)
		        {
		          return null;
		        }

		        return new User(attr);
		      }
		    }
		    catch (NamingException e)
		    {}

		    return null;
		  }

    // Escapes characters that have a special meaning in LDAP search filters
    private static String escapeFilterValue(String value) {
	if (value == null) {
	    return null;
	}
	StringBuilder escaped = new StringBuilder();
	// Each special character becomes a backslash and two hex digits: "a*(b)" becomes
	// "a\2a\28b\29".
	for (char c : value.toCharArray()) {
	    switch (c) {
	    case '\\':
		escaped.append("\\5c");
		break;
	    case '*':
		escaped.append("\\2a");
		break;
	    case '(':
		escaped.append("\\28");
		break;
	    case ')':
		escaped.append("\\29");
		break;
	    case '\0':
		escaped.append("\\00");
		break;
	    default:
		escaped.append(c);
	    }
	}
	return escaped.toString();
    }

    /**
     * Works through the context given rather than the shared ctx; any failure is wrapped with the
     * CANNOT_DELETE_USER message.
     */
    public void removeUser(final LdapContext ctx, final String dn) throws
		  Exception
		{
		  try
		  {
		    ctx.unbind(dn);
		  }
		  catch (Exception e)
		  {
		    throw new Exception("CANNOT_DELETE_USER :", e);
		  }
		}

    /**
     * Binds with the configured admin settings, stores the context in the shared ctx and also
     * returns it; naming failures pass through unchanged.
     */
    public static LdapContext Conn() throws Exception, NamingException {
	try {
	    ctx = new InitialLdapContext(getConnectionInfo(),
				   null);



	    return ctx;
	} catch (NamingException e) {
	    throw e;
	} finally {
	}
    }

    /**
     * Sets the shared ctx like Conn but returns nothing, and replaces the two authentication
     * failures with coded messages while other naming failures pass through.
     */
    public void open() throws AuthenticationException, Exception {
	try {
	    ctx = new InitialLdapContext(getConnectionInfo(),
				   null);
	} catch (AuthenticationNotSupportedException e) {
	    throw new AuthenticationNotSupportedException("CONNECTION_INFO_FAIL");
	} catch (AuthenticationException e) {
	    throw new AuthenticationException("CONNECTION_FAIL");
	} finally {
	}

    }

    public static Hashtable getConnectionInfo() throws Exception {
	return connInfo;
    }

    // Active Directory expects unicodePwd as the quoted password in UTF-16LE
    private byte[] getPassword(String newPass) throws UnsupportedEncodingException {
	// The password "ab" becomes four characters with its quotes and eight bytes, two per character
	// in little-endian order.
	String quotedPassword = "\"" + newPass + "\"";

	return quotedPassword.getBytes("UTF-16LE");
    }

    /**
     * Closes the context every instance shares, so later directory calls need open or Conn again;
     * a close failure is replaced by a new exception without its cause.
     */
    public void close() throws Exception {
	if (ctx != null) {
	    try {
		ctx.close();
	    } catch (Exception e) {
		throw new Exception("khong dong duoc ket noi");
	    } finally {
		Runtime.getRuntime().gc();
	    }
	}
    }
}
