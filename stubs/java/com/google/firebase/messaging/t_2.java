// Stand-in for two builders R8 merged under one name: Tink's HmacParameters.Builder (a key size, b tag
// size, c hash type, d variant; c() builds, handing on to Tink) and datatransport's
// ClientMetrics.Builder (a app namespace, b time window, c the source metrics, d global metrics).
package com.google.firebase.messaging;

import com.google.crypto.tink.mac.HmacParameters;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

import mac.HmacSettings;

public class t_2 {

    public Object a;
    public Object b;
    public Object c;
    public Object d;

    public t_2() {
    }

    // the metrics builder, which starts with an empty list of source metrics
    public t_2(int kind) {
        this.c = new ArrayList<>();
    }

    public HmacSettings c() throws GeneralSecurityException {
        return new HmacSettings(HmacParameters.builder()
                .setKeySizeBytes((Integer) a)
                .setTagSizeBytes((Integer) b)
                .setHashType((HmacParameters.HashType) c)
                .setVariant((HmacParameters.Variant) d)
                .build());
    }
}
