/*
 * Simulates the declaration page and its user for the signer applet. Parameters come from the
 * example page file plus name=value overrides, HostExample starts the applet and presses page
 * actions, and a daemon thread answers every dialog the applet opens. Dialog messages are
 * collected in order, and all System.out output is copied into console, which tests poll to see
 * the calls the applet made to the page. Constructing a new page takes over answering, and the
 * older page's thread stops at its next check.
 */
package melsano.ihtkk.nnt.signature.signing.tkhaioffline;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import example.HostExample;
import melsano.ihtkk.nnt.signature.signing.PINCodeDialog;
import melsano.ihtkk.nnt.signature.signing.SelectCertDialog;
import netscape.javascript.JSObject;

/**
 * The declaration page of the host example, with a user who answers the applet's dialogs: types
 * the PIN, picks the certificate of the given holder and closes the messages.
 */
class Page {

    /**
     * These may be changed between presses; open and field read them at the moment they are
     * called.
     */
    final Properties parameters = new Properties();
    /**
     * Written by the dialog thread while tests read it, so the list must be safe for concurrent
     * use.
     */
    final List<String> messages = new CopyOnWriteArrayList<String>();
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    String pin = "123456";
    /** Cong ty Alpha holds MST 0101234567, Cong ty Beta MST 0309876543. */
    String holder = "Alpha";
    TKhaiOfflineSigner applet;
    private final Thread user = new Thread(this::answerDialogs);
    /** Only the newest page's user answers the dialogs. */
    private static volatile Page current;

    /**
     * Each override is split at its first '=', so a value may itself contain '='. For example,
     * "tkhaiFormat=5" sets tkhaiFormat to 5.
     */
    Page(String... overrides) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("examples/example/page.properties"), StandardCharsets.UTF_8)) {
            parameters.load(in);
        }
        for (String override : overrides) {
            parameters.setProperty(override.substring(0, override.indexOf('=')), override.substring(override.indexOf('=') + 1));
        }
        // The new stream writes both to console and to the previous System.out. Each page wraps
        // whatever stream was current, so output printed under a later page also reaches the
        // earlier pages' consoles.
        PrintStream original = System.out;
        System.setOut(new PrintStream(console, true) {
            @Override
            public void write(byte[] buf, int off, int len) {
                super.write(buf, off, len);
                original.write(buf, off, len);
            }
        });
        // current is set before the thread starts, so the new thread's loop runs and the previous
        // page's loop ends.
        current = this;
        user.setDaemon(true);
        user.start();
    }

    /**
     * May be called again on the same page to start the applet on another file with the current
     * parameters.
     */
    Page open(String declaration) {
        applet = HostExample.start(parameters, declaration);
        return this;
    }

    Page press(String... actions) {
        for (String action : actions) {
            HostExample.press(applet, action);
        }
        return this;
    }

    /**
     * Finds the page element whose id is the value of the given parameter and returns that
     * element's value as text, or null when it has none.
     */
    String field(String parameter) {
        JSObject window = JSObject.getWindow(applet);
        return Objects.toString(((JSObject) window.eval("document.getElementById('" + parameters.getProperty(parameter) + "')")).getMember("value"), null);
    }

    /** The signing certificate, first of the chain the applet wrote to the page. */
    X509Certificate signingCertificate() throws Exception {
        // The chain field holds Base64 of a PkiPath encoding, and the first certificate of the
        // decoded path is the signer's.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertPath(
                new ByteArrayInputStream(Base64.getDecoder().decode(field("certChainField"))), "PkiPath").getCertificates().get(0);
    }

    /**
     * Polls every 100 ms. The scan runs on the Swing event thread through invokeAndWait, so
     * components are touched only there, and the next poll waits until the answer is done. current
     * is checked again inside the scan, so a page that has been replaced answers nothing more. Any
     * exception ends the thread.
     */
    private void answerDialogs() {
        while (current == this) {
            try {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> {
                    for (Window window : Window.getWindows()) {
                        if (current == this && window.isShowing() && window instanceof JDialog) {
                            answer((JDialog) window);
                        }
                    }
                });
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private void answer(JDialog dialog) {
        // Types the pin into the dialog's first password field.
        if (dialog instanceof PINCodeDialog) {
            find(dialog, JPasswordField.class, f -> true).setText(pin);
        } else if (dialog instanceof SelectCertDialog) {
            // Each row whose column 1 text ends with holder is selected and gets a synthetic
            // single click at (5,5).
            JTable table = find(dialog, JTable.class, t -> true);
            for (int row = 0; row < table.getRowCount(); row++) {
                if (String.valueOf(table.getValueAt(row, 1)).endsWith(holder)) {
                    table.setRowSelectionInterval(row, row);
                    table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
                }
            }
        } else {
            // Any other dialog is treated as a message box, and its message text is recorded.
            messages.add(String.valueOf(find(dialog, JOptionPane.class, p -> true).getMessage()));
        }
        // The dialog is closed with its default button, or failing that with the first button that
        // has non-empty text.
        JButton button = dialog.getRootPane().getDefaultButton();
        (button != null ? button : find(dialog, JButton.class, b -> !b.getText().isEmpty())).doClick();
    }

    /**
     * Depth-first search through nested containers for the first component of the given type that
     * the predicate accepts; returns null if none is found.
     */
    private static <T> T find(Container container, Class<T> type, Predicate<T> wanted) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && wanted.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
