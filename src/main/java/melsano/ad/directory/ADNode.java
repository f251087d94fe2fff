/*
 * Holds the LDAP connection settings and the shared directory context, and builds the attributes
 * and path of one directory entry. A static initializer reads host, port, bind account and search
 * bases from a classpath properties file once, when the class loads, and turns them into the
 * environment table that subclasses use to open ctx. Each instance keeps a naming attribute, a
 * value and an optional parent base, and getNodePath joins them into the entry's path.
 */
package melsano.ad.directory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;

public class ADNode
{
	/**
	 * Shared by every instance and subclass, so opening or closing it affects all of them; it
	 * stays null until a subclass opens it.
	 */
	protected static LdapContext ctx = null;

	public static final String CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

	public static final String DEFAULT_AUTHENTICATION_MODE = "simple";

	public static String DEFAULT_HOST;

	public static String DEFAULT_PORT;

	public static String DEFAULT_PRINCIPAL;

	public static String DEFAULT_CREDENTIALS;

	public static String USER_BASE;

	public static String DOMAIN_HOST;

	public static String DOMAIN_BASE;

	/**
	 * Filled once by the static initializer and returned by reference from getConnectionInfo, so a
	 * change made through it reaches every later connection.
	 */
	public static Hashtable connInfo = new Hashtable(5);

	protected String base = null;

	protected String prefix = null;

	protected String name = null;

	protected BasicAttributes atts;

	/**
	 * Attributes requested when searching for a user; the User class reads five of them.
	 */
	protected static String userAttributes[] = {
					  "distinguishedName",
					  "cn",
					  "name",
					  "uid",
					  "sn",
					  "givenname",
					  "memberOf",
					  "samaccountname",
					  "pwdLastSet",
					  "userAccountControl",
					  "userPrincipalName"
	  };

	static
	{
		InputStream inputStream = ADNode.class.getClassLoader().getResourceAsStream(
						  "melsano/ad/directory/ADparameter.properties");

		Properties properties = new Properties();

		try
		{
			properties.load(inputStream);

			inputStream.close();

			DEFAULT_HOST = properties.getProperty("DEFAULT_HOST");

			DEFAULT_PORT = properties.getProperty("DEFAULT_PORT");

			DEFAULT_PRINCIPAL = properties.getProperty("DEFAULT_PRINCIPAL");

			DEFAULT_CREDENTIALS = properties.getProperty("DEFAULT_CREDENTIALS");

			USER_BASE = properties.getProperty("USER_BASE");

			DOMAIN_HOST = properties.getProperty("DOMAIN_HOST");

			DOMAIN_BASE = properties.getProperty("DOMAIN_BASE");

			String url = "ldaps://" + DEFAULT_HOST + ":" + DEFAULT_PORT + "/";

			connInfo.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);

			connInfo.put(Context.SECURITY_AUTHENTICATION, DEFAULT_AUTHENTICATION_MODE);

			connInfo.put(Context.PROVIDER_URL, url);

			connInfo.put(Context.SECURITY_PRINCIPAL, DEFAULT_PRINCIPAL);

			connInfo.put(Context.SECURITY_CREDENTIALS, DEFAULT_CREDENTIALS);


		}

		catch(IOException e) {
			throw new ExceptionInInitializerError(e);
		}

	}

	public ADNode() {}

	public ADNode(String prefix, String name) throws Exception
	{
		this(prefix, name, new String[] {"top", "person"}, null);
	}

	public ADNode(String prefix, String name, String base) throws Exception
	{
		this(prefix, name, new String[] {"top", "person"}, base);
	}

	public ADNode(String prefix, String name, String[] objectclass) throws Exception
	{
		this(prefix, name, objectclass, null);
	}

	/**
	 * Rejects a null or empty prefix or name with an exception, while basein may be null;
	 * objectclass must not be null. The attribute set ignores case in attribute names, and its
	 * naming attribute takes the prefix as its id, so prefix "CN" and name "u1" add CN: u1.
	 */
	public ADNode(String prefix, String name, String[] objectclass, String basein)
		   throws Exception
	{
		if ((prefix != null)&&!prefix.equalsIgnoreCase(""))
		{
			this.prefix = prefix;
		}

		else
		{
			throw new Exception("PREFIX_CANNOT_BE_NULL");
		}

		if ((name != null)&&!name.equalsIgnoreCase(""))
		{
			this.name = name;
		}

		else
		{
			throw new Exception("NAME_CANNOT_BE_NULL");
		}

		this.base = basein;


		atts = new BasicAttributes(true);

		BasicAttribute cnAtt = new BasicAttribute(prefix, name);

		atts.put(cnAtt);

		BasicAttribute objclassAtt = new BasicAttribute("objectClass");

		for (int i = 0; i < objectclass.length; i++)
		{
			objclassAtt.add(objectclass[i]);
		}
		atts.put(objclassAtt);
	}

	/**
	 * Adds ",base" only when a base is set and not empty: "CN", "u1" and "OU=Staff,DC=a,DC=b" give
	 * "CN=u1,OU=Staff,DC=a,DC=b", and with no base just "CN=u1".
	 */
	public String getNodePath()
	{
		return prefix + "=" + name + ((base != null) && !base.equals("") ? "," +
						  base : "");
	}

	/**
	 * Skips empty labels, so "a.b.c" gives "DC=a,DC=b,DC=c" and "a..b" gives "DC=a,DC=b"; a name
	 * without dots yields a single DC part.
	 */
	public static String toDC(String domainName)
	{
		StringBuilder buf = new StringBuilder();

		for (String token : domainName.split("\\."))
		{
			if (token.length() == 0)
			{
				continue;
			}

			if (buf.length() > 0)
			{
				buf.append(",");
			}

			buf.append("DC=").append(token);
		}
		return buf.toString();
	}
}
