/*
 * Serializable holder of a PIN as bytes plus a flag for keeping it, with the flag starting true.
 * setPinCode stores the caller's array itself, not a copy.
 */
package melsano.ihtkk.nnt.signature.signing;

import java.io.Serializable;

public class ConfigInfo implements Serializable {

    private byte[] pinCode;
    private boolean savePINCode = true;

    public void setPinCode(byte[] pinCode) {
        this.pinCode = pinCode;
    }

    public byte[] getPinCode() {
        return pinCode;
    }

    public void setSavePINCode(boolean savePINCode) {
        this.savePINCode = savePINCode;
    }

    public boolean isSavePINCode() {
        return savePINCode;
    }
}
