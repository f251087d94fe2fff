/*
 * Signs one .xls workbook several times on the same page, changing the PIN, the certificate holder
 * and the check parameters between presses. Order matters: the wrong PIN has to come first. The
 * certificate read after the good signing supplies the serial that the later presses are checked
 * against.
 */
package melsano.ihtkk.nnt.signature.signing.tkhaioffline;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.security.cert.X509Certificate;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class InitSigningRulesTest {

    @Test
    public void refusesWrongPinOtherSerialAndOtherMst() throws Exception {
        File bke = SignAttachmentAndXmlTest.workbook(new HSSFWorkbook(), ".xls");

        // The token has not been logged in yet in this JVM, so the wrong PIN reaches it.
        Page page = new Page("tkhaiFormat=5").open(bke.getPath());
        // A wrong PIN must produce only the error message and leave the signature field empty.
        page.pin = "000000";
        page.press("sign-bke");
        assertEquals("[Sai số PIN hoặc không tìm thấy thiết bị Chứng thư số]", page.messages.toString());
        assertEquals(null, page.field("signatureField"));

        page.pin = "123456";
        page.press("sign-bke");
        X509Certificate alpha = page.signingCertificate();
        // The serial is taken as uppercase hexadecimal, the form that is passed in
        // certSerialNumber.
        String serial = alpha.getSerialNumber().toString(16).toUpperCase();

        // Drops the success message of the good signing, so only the three checked presses remain
        // in the list.
        page.messages.clear();
        page.parameters.setProperty("checkCertSerialNumber", "true");
        page.parameters.setProperty("certSerialNumber", serial);
        page.press("sign-bke");
        page.holder = "Beta";
        page.parameters.setProperty("checkTin", "false");
        page.press("sign-bke");
        page.parameters.setProperty("checkCertSerialNumber", "false");
        page.parameters.setProperty("checkTin", "true");
        // The expected results, in order: Alpha passes the serial check, Beta fails the serial
        // check, and Beta fails the MST check.
        page.press("sign-bke");
        assertEquals("[Ký tệp tờ khai thành công!, "
                + "Chứng thư số không đúng với chứng thư số đã đăng ký với cơ quan thuế, "
                + "Chứng thư số không đúng với mã số thuế 0101-234567]", page.messages.toString());
    }
}
