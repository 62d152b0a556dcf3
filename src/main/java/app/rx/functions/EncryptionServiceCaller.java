package app.rx.functions;

import de.elbetec.gg.common.services.EncryptionService;
import de.elbetec.gg.model.User;
import de.elbetec.libs.common.RxParcel;

import reactive.Mapper;

/**
 * Forwards the input with the captured service to one EncryptionService method. Kinds 0 to 5
 * expect an RxParcel, and every other kind a User.
 */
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
                return EncryptionService.combineKeysForLast(service, (RxParcel) input);
            case 1:
                return EncryptionService.createSharedKeyIfMissing(service, (RxParcel) input);
            case 2:
                return EncryptionService.combineKeysAfterCreate(service, (RxParcel) input);
            case 3:
                return EncryptionService.verifyEncryption(service, (RxParcel) input);
            case 4:
                return EncryptionService.combineKeysById(service, (RxParcel) input);
            case 5:
                return EncryptionService.sharePartnerKey(service, (RxParcel) input);
            default:
                return EncryptionService.prepareForUser(service, (User) input);
        }
    }
}
