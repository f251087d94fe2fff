/*
 * Stand-in for Active Directory: UnboundID's in-memory directory server over LDAPS on localhost,
 * set up from ADparameter.properties (domain entry with maxPwdAge, user container, admin bind).
 * Schema checking is off. An interceptor does what AD does for the library's calls: each added
 * entry gets distinguishedName, and a unicodePwd write (quoted UTF-16LE) sets the password used by
 * simple binds and stamps pwdLastSet (100-ns intervals since 1601). As in AD, a simple bind with a
 * name and an empty password is an unauthenticated bind, which succeeds as an anonymous one.
 * Start: DirectoryServer [key store made by stubs/setup.sh, default stubs/work/ldap.jks]
 */
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DirectoryServer {

    /** Milliseconds from 1601-01-01 to 1970-01-01. */
    private static final long EPOCH_1601_MILLIS = 11644473600000L;

    public static InMemoryDirectoryServer start(String keyStore) throws Exception {
        Properties ad = new Properties();
        try (InputStream in = DirectoryServer.class.getClassLoader().getResourceAsStream("melsano/ad/directory/ADparameter.properties")) {
            ad.load(in);
        }
        String domainBase = ad.getProperty("DOMAIN_BASE");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(domainBase);
        config.setSchema(null);
        config.addAdditionalBindCredentials(ad.getProperty("DEFAULT_PRINCIPAL"), ad.getProperty("DEFAULT_CREDENTIALS"));
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, "changeit".toCharArray(), "JKS", "localhost"), null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getByName("localhost"),
                Integer.parseInt(ad.getProperty("DEFAULT_PORT")), ssl.createSSLServerSocketFactory(), null));
        config.addInMemoryOperationInterceptor(new ActiveDirectoryInterceptor());

        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: " + domainBase, "objectClass: top", "objectClass: domain",
                "dc: " + ad.getProperty("DOMAIN_HOST").split("\\.")[0],
                "maxPwdAge: -36288000000000"); // 42 days
        server.add("dn: " + ad.getProperty("USER_BASE"), "objectClass: top", "objectClass: container", "cn: Users");
        server.startListening();
        System.out.println("Directory stand-in on ldaps://localhost:" + server.getListenPort() + "/ " + domainBase);
        return server;
    }

    /** Does what Active Directory does for the library's adds and password writes. */
    static class ActiveDirectoryInterceptor extends InMemoryOperationInterceptor {

        @Override
        public void processAddRequest(InMemoryInterceptedAddRequest request) {
            AddRequest add = request.getRequest().duplicate();
            // Only distinguishedName is added; Active Directory also sets others, such as
            // objectGUID and whenCreated.
            add.addAttribute("distinguishedName", add.getDN());
            request.setRequest(add);
        }

        @Override
        public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
            List<Modification> modifications = new ArrayList<Modification>();
            for (Modification modification : request.getRequest().getModifications()) {
                if (!"unicodePwd".equalsIgnoreCase(modification.getAttributeName())) {
                    modifications.add(modification);
                    continue;
                }
                // Every unicodePwd change becomes a replace, with no check of the old value, the
                // quotes or a policy; Active Directory verifies the old password in a
                // delete-and-add change and applies its password policy.
                String quoted = new String(modification.getValueByteArrays()[0], StandardCharsets.UTF_16LE);
                String password = quoted.substring(1, quoted.length() - 1);
                long pwdLastSet = (System.currentTimeMillis() + EPOCH_1601_MILLIS) * 10000L;
                modifications.add(new Modification(ModificationType.REPLACE, "userPassword", password));
                modifications.add(new Modification(ModificationType.REPLACE, "pwdLastSet", Long.toString(pwdLastSet)));
            }
            request.setRequest(new ModifyRequest(request.getRequest().getDN(), modifications));
        }

        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
            if (request.getRequest().getPassword().getValueLength() == 0) {
                request.setRequest(new SimpleBindRequest());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/work/ldap.jks");
    }
}
