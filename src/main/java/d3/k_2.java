/*
 * Pairs an object b with an int position a; a() tests a against the size of b read as a List,
 * which only the ArrayList constructor stores, with a starting at 0 there.
 */
package d3;

import java.util.ArrayList;
import java.util.List;

import x0.A_2;

public final class k_2 {
   public final Object b;
   public int a;

   public k_2(int var2, s.f_2[] items) {
      this.b = items;
      this.a = var2;
   }

   public k_2(u0.b_2 var1, int var2) {
      A_2.h(var1);
      this.b = var1;
      this.a = var2;
   }

   public k_2(ArrayList var1) {
      this.b = var1;
   }

   public final boolean a() {
      return this.a < ((List)this.b).size();
   }
}
