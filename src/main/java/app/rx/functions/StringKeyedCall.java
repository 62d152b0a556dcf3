/*
 * Carries a long key and a byte code into message-read calls on the registry's BackendService.
 * apply() returns the result of sendMessageReadUpdate, while b() applies updateMessageReadStatus
 * and returns nothing. The two constructors differ only in parameter order and set the same
 * fields.
 */
package app.rx.functions;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.libs.common.Registry;

public final class StringKeyedCall implements i2.c, i2.d_2 {
  public final long key;
  public final byte code;
  public StringKeyedCall(byte code, long a) { this.key = a; this.code = code; }
  public StringKeyedCall(long a, byte status) {
    this.key = a;
    this.code = status;
  }
  @Override
  public Object apply(Object arg) {
    String s = (String) arg;
    return Registry.getInstance().resolve(BackendService.class).sendMessageReadUpdate(code, key, s);
  }
  @Override
  public void b(Object url) {
    String message = (String) url;
    long m = key;
    Registry.getInstance().resolve(BackendService.class).updateMessageReadStatus(code, m, message);
  }
}
