/*
 * Stand-in for the upload client library (not served by any registry): the settings of a transfer
 * (url, paramfile, chunksize, ziponfly, paramN/valueN) and the controller made from them.
 */
package jfileupload.transfer.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jfileupload.transfer.client.core.TransferController;
import jfileupload.transfer.client.core.TransferListener;

public class Conf {

    private final Properties properties = new Properties();

    public Conf(Properties defaults) {
        if (defaults != null) {
            properties.putAll(defaults);
        }
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Adds the settings of the class path resource basename.properties, when there is one, to
     * those not set yet.
     */
    public void loadResources(String basename) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(basename + ".properties")) {
            if (in != null) {
                Properties resources = new Properties();
                resources.load(in);
                resources.forEach(properties::putIfAbsent);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read " + basename, ex);
        }
    }

    public TransferController getTransferController(TransferListener listener) {
        TransferController controller = new TransferController(properties);
        if (listener != null) {
            controller.addTransferListener(listener);
        }
        return controller;
    }
}
