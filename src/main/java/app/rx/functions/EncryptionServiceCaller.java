/*
 * Maps one input through an EncryptionService method picked by kind: kinds 0, 2 and 4 all combine
 * user keys into a parcel, 1 creates a shared key if missing, 3 tests user keys and 5 shares the
 * partner key.
 */
package app.rx.functions;

import de.elbetec.gg.common.services.EncryptionService;
import de.elbetec.gg.model.User;
import de.elbetec.libs.common.RxParcel;

import reactive.Mapper;

public final class EncryptionServiceCaller implements Mapper {
    public final int kind;
    public final EncryptionService service;

    public EncryptionServiceCaller(EncryptionService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object apply(Object input) {
        switch (kind) {
            case 0:
                return service.combineWithUserKeys((RxParcel) input);
            case 1:
                return service.createSharedKeyIfMissing((RxParcel) input);
            case 2:
                return service.combineWithUserKeys((RxParcel) input);
            case 3:
                return service.testUserKeys((RxParcel) input);
            case 4:
                return service.combineWithUserKeys((RxParcel) input);
            case 5:
                return service.sharePartnerKey((RxParcel) input);
            default:
                // Every other kind expects a User instead of a parcel and hands the result of
                // prepareToEncryptionSync to f2.b_2.g.
                return f2.b_2.g(service.prepareToEncryptionSync((User) input));
        }
    }
}
