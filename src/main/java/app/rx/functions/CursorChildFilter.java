/*
 * Wraps a long key captured at construction and passes it, together with the callback argument, to
 * encryption, backend or child-lookup helpers chosen by the kind code. apply(), b() and
 * isIncluded() each switch on kind separately, so one code can select a named branch in one method
 * and the default in another.
 */
package app.rx.functions;

import android.database.Cursor;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.libs.common.Registry;
import de.elbetec.gg.common.services.EncryptionService;
import de.elbetec.gg.home.AddChildController;
import de.elbetec.gg.model.Child;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.utils.ListHelper;

public final class CursorChildFilter implements i2.c, i2.d_2, ListHelper.ListFilter, m0.g_2 {
  // selects which call apply(), b() and isIncluded() perform
  public final int kind;
  public final long parentKey;
  public CursorChildFilter(int kind, long userId) {
    this.kind = kind;
    parentKey = userId;
  }
  @Override
  public Object apply(Object result) {
    switch (kind) {
      case 2:
        return EncryptionService.fetchSharedKeyFromServer(parentKey, (RxParcel) result);
      case 3:
        return EncryptionService.handleSharedKeyResponse(parentKey, (RxParcel) result);
      default:
        // reads the first column of the next row
        ((Cursor) result).moveToNext();
        // The cursor must have a further row, because the return value of moveToNext() does not
        // guard this read; the id and parentKey become the constructor arguments of the returned
        // object.
        long id = ((Cursor) result).getLong(0);
        return new i0.g_2(id, parentKey);
    }
  }
  @Override
  public void b(Object url) {
    switch (kind) {
      case 0:
        Registry.getInstance().resolve(BackendService.class).handleMessageReadResponse(parentKey, (RxParcel) url);
        break;
      default:
        Registry.getInstance().resolve(BackendService.class).deleteMessageLocally(parentKey, (String) url);
        break;
    }
  }

  @Override
  public boolean isIncluded(Object value) {
    // Kind 4 uses hasChildId; every other kind, including the codes meant for apply(), uses
    // isChildWithId.
    switch (kind) {
      case 4:
        return AddChildController.hasChildId(parentKey, (Child) value);
      default:
        return AddChildController.isChildWithId(parentKey, (Child) value);
    }
  }
}
