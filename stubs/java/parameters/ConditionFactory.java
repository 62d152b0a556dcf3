// Stand-in for spongycastle's AEADParameters under the invented name parameters.ConditionFactory;
// the GCM tag is 128 bits.
package parameters;

import app.version.CoroutineOperator;

import org.spongycastle.crypto.params.AEADParameters;

public class ConditionFactory extends AEADParameters {

    public ConditionFactory(CoroutineOperator key, byte[] nonce, byte[] associatedText) {
        super(key, 128, nonce, associatedText);
    }
}
