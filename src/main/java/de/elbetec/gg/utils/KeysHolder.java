/*
 * Holds an asymmetric key pair in public fields; isReady is true only when both keys are set.
 */
package de.elbetec.gg.utils;

import java.security.PrivateKey;
import java.security.PublicKey;

public class KeysHolder {
    public PublicKey publicKey;
    public PrivateKey privateKey;


    public void load() {

    }

    public void save() {

    }

    public boolean isReady() {
        return publicKey != null && privateKey != null;
    }
}
