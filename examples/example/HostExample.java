package example;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import melsano.ihtkk.nnt.signature.signing.tkhaioffline.TKhaiOfflineSigner;
import netscape.javascript.JSObject;

/**
 * Plays the browser page's part for the signing applet: hands it the page's parameters, puts the
 * declaration's path in the page's file-name fields and presses the page's buttons.
 * Usage: HostExample [name=value ...] declaration-file action ...
 * where an action is choose, select, sign-tkhai, sign-bke, sign-xml or upload.
 */
public class HostExample {

    /**
     * Page parameters naming the elements whose values are printed after the actions run.
     */
    static final String[] FIELDS = {"fileNameFieldName", "uploadedFileNameFieldName", "certChainField",
        "signatureField", "tkhaiFormatFieldName"};

    public static void main(String[] args) throws Exception {
        Properties page = new Properties();
        // The path is relative to the working directory; the file is read as UTF-8.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("examples/example/page.properties"), StandardCharsets.UTF_8)) {
            page.load(in);
        }
        int next = 0;
        // Leading name=value arguments override the page's parameters. Each is split at its first
        // '=', so a value may itself contain '='. The first argument without '=' must be the
        // declaration file.
        while (next < args.length && args[next].contains("=")) {
            page.setProperty(args[next].substring(0, args[next].indexOf('=')), args[next].substring(args[next].indexOf('=') + 1));
            next++;
        }
        // Made absolute so the applet gets a full path whatever the working directory.
        TKhaiOfflineSigner applet = start(page, new File(args[next++]).getAbsolutePath());
        for (; next < args.length; next++) {
            press(applet, args[next]);
        }
        // The page stays open while the upload runs in its own thread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by name; only threads alive at this point are waited for.
            if ("upload".equals(thread.getName())) {
                thread.join();
            }
        }
        JSObject window = JSObject.getWindow(applet);
        for (String field : FIELDS) {
            // Read back from the page, so this shows what the applet wrote into each field.
            Object value = ((JSObject) window.eval("document.getElementById('" + page.getProperty(field) + "')")).getMember("value");
            String text = String.valueOf(value);
            // Values longer than 72 characters are cut to 72 and followed by "...".
            System.out.println(page.getProperty(field) + " = " + (text.length() > 72 ? text.substring(0, 72) + "..." : text));
        }
        // Ends the JVM, including any threads the applet left running.
        System.exit(0);
    }

    /**
     * Loads the applet into the page as the browser does, with the declaration's path in the
     * page's file-name fields.
     */
    public static TKhaiOfflineSigner start(final Properties page, String declaration) {
        TKhaiOfflineSigner applet = new TKhaiOfflineSigner();
        // Parameters come from page. Document base, code base and applet context are null, so the
        // applet must not need them.
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return null;
            }

            public URL getCodeBase() {
                return null;
            }

            public String getParameter(String name) {
                return page.getProperty(name);
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        // init comes before start, the same order a browser uses.
        applet.init();
        applet.start();
        JSObject window = JSObject.getWindow(applet);
        // Both file-name fields get the same path before any button is pressed.
        for (String field : new String[] {"fileNameFieldName", "uploadedFileNameFieldName"}) {
            ((JSObject) window.eval("document.getElementById('" + page.getProperty(field) + "')")).setMember("value", declaration);
        }
        return applet;
    }

    /**
     * Presses one of the page's buttons.
     */
    public static void press(TKhaiOfflineSigner applet, String action) {
        System.out.println("page: " + action);
        // An unknown action throws and stops the actions still to come.
        switch (action) {
            case "choose": applet.javaScriptChooseFile(); break;
            case "select": applet.javaScriptSetSelectedUploadFileName(); break;
            case "sign-tkhai": applet.javaScriptSignTKhai(); break;
            case "sign-bke": applet.javaScriptSignBKe(); break;
            case "sign-xml": applet.javaScriptSignXML(); break;
            case "upload": applet.javaScriptUploadFile(); break;
            default: throw new IllegalArgumentException("Unknown action " + action);
        }
    }
}
