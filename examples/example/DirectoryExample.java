package example;

import java.text.SimpleDateFormat;

import javax.naming.ldap.LdapContext;

import melsano.ad.directory.ADTaxPayer;
import melsano.ad.directory.User;

/**
 * Uses the taxpayer account library as a caller does, against the directory of
 * ADparameter.properties: open, create an account, find it, read its password expiry, change the
 * password as the user and as the admin, remove the account, close.
 * Usage: DirectoryExample [account name]
 */
public class DirectoryExample {

    public static void main(String[] args) throws Exception {
        // The account name to create and remove when none is given.
        String name = args.length > 0 ? args[0] : "0101234567";
        ADTaxPayer admin = new ADTaxPayer();
        // This connection is opened first and closed last, around every other step.
        admin.open();

        ADTaxPayer taxPayer = new ADTaxPayer(name);
        // The password given to create; changePassByUser below passes it again as the old
        // password.
        taxPayer.setUserPassword("Khoi@tao1");
        taxPayer.create();
        System.out.println("created " + taxPayer.getNodePath());

        // The account is looked up through a connection of its own, which removeUser also uses.
        LdapContext context = ADTaxPayer.Conn();
        User user = ADTaxPayer.getUser(name, context);
        System.out.println("found " + user + ", pwdLastSet " + user.getPwdLastSet() + ", userAccountControl " + user.getUserAccountControl());
        System.out.println("maxPwdAge " + taxPayer.getMaxPwdAge() + ", never expires " + taxPayer.getPwdNeverExpire(user)
                + ", expires " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(taxPayer.getDateTimePwdExpire(user).getTime())
                + ", expired " + taxPayer.isPwdExpire(user));

        taxPayer.changePassByUser("Khoi@tao1", "Doi@mat2");
        System.out.println("user changed the password");
        // changePassByAdmin sets the password held on the object, so it has to be set first.
        taxPayer.setUserPassword("Cap@lai3");
        taxPayer.changePassByAdmin();
        System.out.println("admin reset the password");

        // The DN comes from the entry found above. The second getUser shows the lookup once the
        // account is gone.
        taxPayer.removeUser(context, user.getDistinguishedName());
        System.out.println("removed; getUser gives " + ADTaxPayer.getUser(name, context));
        taxPayer.close();
    }
}
