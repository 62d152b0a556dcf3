// Stand-in for Tink's internal.KeyParser.KeyParsingFunction.
package serialization;

import java.security.GeneralSecurityException;

import keys.KeyMaterial;

public interface KeyRecordParser {

    KeyMaterial parse(KeySerialization serialization) throws GeneralSecurityException;
}
