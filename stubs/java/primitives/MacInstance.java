// Plain stand-in for the MAC primitive Tink's primitive constructors make for an AES-CMAC or HMAC key.
package primitives;

public class MacInstance {
}
