/*
 * Maps each Proxy.Type ordinal to a switch case number, DIRECT to 1 and HTTP to 2, with every
 * other type left at 0; a NoSuchFieldError is swallowed so the other entry still gets set.
 */
package d3;

import java.net.Proxy;

public abstract class i_2 {
   // ordinal mapping used by switches over Proxy.Type
   public static final int[] $SwitchMap$java$net$Proxy$Type;

   static {
      int[] map = new int[Proxy.Type.values().length];
      try {
         map[Proxy.Type.DIRECT.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[Proxy.Type.HTTP.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      $SwitchMap$java$net$Proxy$Type = map;
   }
}
