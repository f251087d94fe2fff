/*
 * Exercises ADTaxPayer against an in-memory LDAP directory that is started once for the whole
 * class. Accounts are created, read back, checked for password age and expiry, bound to with their
 * passwords and then removed. Setup starts the directory before ADTaxPayer opens its connection,
 * and teardown closes that connection before shutting the directory down. The static ADNode.ctx
 * and ADNode.connInfo are the shared connection state that the tests and the binds helper reuse.
 * Each test removes the account it made.
 */
package melsano.ad.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.InitialLdapContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import standin.DirectoryServer;

public class ADTaxPayerTest {

    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void open() throws Exception {
        // The directory has to be listening before open() connects to it.
        directory = DirectoryServer.start("stubs/work/ldap.jks");
        // open() is called on a throwaway instance, and the tests then reach the directory through
        // the static ADNode.ctx and ADNode.connInfo, so the connection it sets up serves the whole
        // class.
        new ADTaxPayer().open();
    }

    @AfterClass
    public static void close() throws Exception {
        // Teardown runs in the reverse order of setup: the ADTaxPayer connection is closed first,
        // then the directory it talks to is shut down.
        new ADTaxPayer().close();
        directory.shutDown(true);
    }

    /**
     * The password is set before create(), so the new entry is written with it. The object is
     * returned so its node path and expiry methods can be used afterwards.
     */
    private static ADTaxPayer create(String name, String password) throws Exception {
        ADTaxPayer taxPayer = new ADTaxPayer(name);
        taxPayer.setUserPassword(password);
        taxPayer.create();
        return taxPayer;
    }

    /**
     * Checks a password with a fresh bind as the account's DN. The shared connection settings are
     * copied and only the principal and credentials are overridden. Any exception gives false,
     * whether the password was wrong or the connection failed, and a successful context is closed
     * at once.
     */
    private static boolean binds(ADTaxPayer taxPayer, String password) {
        Properties prop = new Properties();
        prop.putAll(ADNode.connInfo);
        prop.put(Context.SECURITY_PRINCIPAL, taxPayer.getNodePath());
        prop.put(Context.SECURITY_CREDENTIALS, password);
        try {
            new InitialLdapContext(prop, null).close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Test
    public void createsFindsAndRemovesAnAccountWithItsExpiry() throws Exception {
        // Puts the current time on the same tick scale as pwdLastSet: milliseconds plus the fixed
        // offset, times 10000. The expected expiry below applies the exact inverse. It is taken
        // before create(), so the stored pwdLastSet cannot be earlier.
        long before = (System.currentTimeMillis() + 11644473600000L) * 10000L;
        ADTaxPayer taxPayer = create("0101234567", "Khoi@tao1");
        User user = ADTaxPayer.getUser("0101234567", ADTaxPayer.Conn());

        assertEquals("CN=0101234567,CN=Users,DC=melsano,DC=local", user.getDistinguishedName());
        assertEquals("0101234567", user.getCommonName());
        assertEquals("512", user.getUserAccountControl());
        assertTrue(user.getPwdLastSet() >= before);
        // 36288000000000 ticks / 10000 = 3,628,800,000 ms = 42 days. This is the same span that is
        // added to pwdLastSet for the expected expiry.
        assertEquals(36288000000000L, taxPayer.getMaxPwdAge());
        assertFalse(taxPayer.getPwdNeverExpire(user));
        Calendar expected = Calendar.getInstance();
        // Ticks / 10000 gives milliseconds, and subtracting the offset gives Java time.
        // Calendar.equals also compares time zone and calendar settings, so getDateTimePwdExpire
        // must match a default Calendar.getInstance in those too.
        expected.setTimeInMillis(user.getPwdLastSet() / 10000L - 11644473600000L);
        expected.add(Calendar.DATE, 42);
        assertEquals(expected, taxPayer.getDateTimePwdExpire(user));
        assertFalse(taxPayer.isPwdExpire(user));
        assertTrue(binds(taxPayer, "Khoi@tao1"));

        // Removal uses the DN read back from the directory. Looking the account up again must then
        // give null rather than throw.
        new ADTaxPayer().removeUser(ADNode.ctx, user.getDistinguishedName());
        assertNull(ADTaxPayer.getUser("0101234567", ADNode.ctx));
    }

    @Test
    public void createsAnAccountWhosePasswordMustBeChanged() throws Exception {
        ADTaxPayer taxPayer = new ADTaxPayer("0200000001");
        taxPayer.setUserPassword("Khoi@tao1");
        taxPayer.setExpiredPassword(true);
        taxPayer.create();
        User user = ADTaxPayer.getUser("0200000001", ADNode.ctx);

        // With the expired-password flag set before create(), pwdLastSet is stored as 0, and
        // isPwdExpire reports the new account as expired.
        assertEquals(0, user.getPwdLastSet());
        assertTrue(taxPayer.isPwdExpire(user));
        taxPayer.removeUser(ADNode.ctx, taxPayer.getNodePath());
    }

    @Test
    public void changesPasswordsAsUserAndAsAdmin() throws Exception {
        ADTaxPayer taxPayer = create("0309876543", "Khoi@tao1");
        // A change made by the user needs the current password; afterwards only the new one binds.
        taxPayer.changePassByUser("Khoi@tao1", "Doi@mat2");
        assertTrue(binds(taxPayer, "Doi@mat2"));
        assertFalse(binds(taxPayer, "Khoi@tao1"));

        // Each row holds the old password, the new password and the exact message expected. The
        // three rows cover reusing the current password, a wrong old password and an empty old
        // password.
        for (String[] refused : new String[][] {{"Doi@mat2", "Doi@mat2", "Mật khẩu mới giống mật khẩu cũ. Hãy đổi lại."},
            {"Sai@mat9", "Moi@mat3", "Mật khẩu cũ không đúng. Hãy đổi lại."},
            {"", "Moi@mat3", "Mật khẩu cũ không đúng. Hãy đổi lại."}}) {
            try {
                taxPayer.changePassByUser(refused[0], refused[1]);
                // fail throws an AssertionError, which is not an Exception, so it escapes the
                // catch below instead of being counted as a refusal.
                fail("changePassByUser must refuse " + refused[0]);
            } catch (Exception ex) {
                assertEquals(refused[2], ex.getMessage());
            }
        }
        // None of the refused attempts may have changed the password.
        assertTrue(binds(taxPayer, "Doi@mat2"));

        // Sets userAccountControl directly in the directory to a value other than the 512 given at
        // creation, so the admin reset can be checked for leaving it alone.
        ADNode.ctx.modifyAttributes(taxPayer.getNodePath(), new ModificationItem[] {new ModificationItem(
                DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userAccountControl", "66050"))});
        taxPayer.setUserPassword("Cap@lai3");
        // The admin change takes its new password from setUserPassword and needs no old password.
        taxPayer.changePassByAdmin();
        assertTrue(binds(taxPayer, "Cap@lai3"));
        assertEquals("66050", ADTaxPayer.getUser("0309876543", ADNode.ctx).getUserAccountControl());
        taxPayer.removeUser(ADNode.ctx, taxPayer.getNodePath());
    }
}
