/*
 * Forwards each callback to a static EncryptionService, UserService, HolidayService or
 * NetworkingCommon method picked by kind, and holds no state besides that number. It serves as
 * mapper, list converter, consumer, two-argument combiner and predicate. Each of these methods
 * switches on kind separately and sends any unlisted number to its own default branch, so a kind
 * is only meaningful with the method it was chosen for.
 */
package app.rx.functions;

import de.elbetec.gg.common.services.EncryptionService;
import de.elbetec.gg.common.services.HolidayService;
import de.elbetec.gg.common.services.NetworkingCommon;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.SharedKey;
import de.elbetec.gg.model.User;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.utils.ListHelper;

import reactive.Action;
import reactive.BiMapper;
import reactive.Mapper;
import reactive.RxConsumer;

/**
 * Stateless callback; {@code kind} selects which service method is invoked.
 */
public final class ServiceDelegate implements Mapper, ListHelper.ListMapper, Action, BiMapper, RxConsumer {
  public final int kind;

  public ServiceDelegate(int i) {
    this.kind = i;
  }

  /**
   * Every case casts the input to a parcel except 2 and 10, which take a Long id, and 17, which
   * takes a User.
   */
  @Override
  public Object apply(Object obj) {
    switch(this.kind) {
      case 0:
        return EncryptionService.validateSharedKey((RxParcel) obj);
      case 2:
        return EncryptionService.findSharedKeyParcel((Long) obj);
      case 4:
        return EncryptionService.parseDownloadedKeys((RxParcel) obj);
      case 10:
        return EncryptionService.successParcel((Long) obj);
      case 14:
        return HolidayService.passThroughParcel((RxParcel) obj);
      case 16:
        return UserService.userOrEmpty((RxParcel) obj);
      case 17:
        return UserService.buildRefreshRequest((User) obj);
      case 18:
        return UserService.refreshAccessToken((RxParcel) obj);
      case 20:
        return UserService.checkEncryptionStep((RxParcel) obj);
      case 21:
        return UserService.processChildTokenLink((RxParcel) obj);
      // Kinds without a case here, such as 1 or 13, reach markKeysExported with the input cast to
      // a parcel.
      default:
        return UserService.markKeysExported((RxParcel) obj);
    }
  }

  /**
   * Side-effect callbacks: kinds 6 and 11 take a SharedKey, 25 a String, and all others a parcel.
   */
  @Override
  public void consume(Object obj) {
    switch(this.kind) {
      case 6:
        EncryptionService.logKeyPartner((SharedKey) obj);
        break;
      case 11:
        EncryptionService.saveOrUpdateKey((SharedKey) obj);
        break;
      case 22:
        UserService.sendToAppService((RxParcel) obj);
        break;
      case 25:
        UserService.logProcessed((String) obj);
        break;
      case 26:
        UserService.markPushTokenSent((RxParcel) obj);
        break;
      default:
        UserService.ignoreRegistrationCheck((RxParcel) obj);
        break;
    }
  }

  /**
   * Pairs a first value with a second and returns the service's combined result. The first value
   * is a parcel except for kind 7's SharedKey, and the second is a User except for kind 8's
   * parcel.
   */
  @Override
  public Object combine(Object obj, Object obj2) {
    switch(this.kind) {
      case 3:
        return EncryptionService.attachUserMeta((RxParcel) obj, (User) obj2);
      case 7:
        return EncryptionService.wrapKeyAndUser((SharedKey) obj, (User) obj2);
      case 8:
        return EncryptionService.copyUserKeys((RxParcel) obj, (RxParcel) obj2);
      case 12:
        return EncryptionService.attachUserParcel((RxParcel) obj, (User) obj2);
      case 15:
        return NetworkingCommon.attachUserTokens((RxParcel) obj, (User) obj2);
      case 19:
        return UserService.attachUserForLoad((RxParcel) obj, (User) obj2);
      case 24:
        return UserService.attachUserForRegistration((RxParcel) obj, (User) obj2);
      default:
        return UserService.attachUserAndSaveChildToken((RxParcel) obj, (User) obj2);
    }
  }

  /**
   * The input is cast to JSON before branching, so a non-JSON item fails on that cast whatever the
   * kind.
   */
  @Override
  public Object convert(Object obj) {
    final JSON json = (JSON) obj;
    switch(this.kind) {
      case 1:
        return EncryptionService.extractId(json);
      default:
        return EncryptionService.extractIdOrDefault(json);
    }
  }

  @Override
  public boolean matches(Object obj) {
    switch(this.kind) {
      case 5:
        return EncryptionService.hasPartner((SharedKey) obj);
      case 9:
        return EncryptionService.hasUserKeys((RxParcel) obj);
      // Any kind other than 5 and 9 treats the value as a PopUp click type.
      default:
        return UserService.isOkClick((PopUp.ClickType) obj);
    }
  }
}
