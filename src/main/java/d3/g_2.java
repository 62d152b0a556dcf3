/*
 * Guards a one-time cancel of the h_2 in m: the first k() sets call.y, calls cancel() on the
 * exchange's d if an exchange exists, and passes any connection socket to a3.b_2.e.
 */
package d3;

import java.net.Socket;

final public class g_2 extends n3.d_2 {
   public final h_2 m;

   public g_2(h_2 call) {
      this.m = call;
   }

   @Override
   public final void k() {
      h_2 call = this.m;
      if (!call.y) {
         call.y = true;
         d_2 exchange = call.z;
         if (exchange != null) {
            exchange.d.cancel();
         }
         j_2 connection = call.A;
         if (connection != null) {
            Socket socket = connection.c_2;
            if (socket != null) {
               a3.b_2.e(socket);
            }
         }
      }
   }
}
