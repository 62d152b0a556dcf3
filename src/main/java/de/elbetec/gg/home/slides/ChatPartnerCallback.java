/*
 * Adapts a ChatView to two callbacks: apply turns a Partner into its view through
 * createPartnerView, and b opens the chat for a pressed button.
 */
package de.elbetec.gg.home.slides;

import de.elbetec.gg.model.Partner;
import de.elbetec.libs.layout.YButton;

import i2.d_2;

public final class ChatPartnerCallback implements d_2, i2.c {
   public ChatPartnerCallback(ChatView view) {
      this.view = view;
   }

   @Override
   public Object apply(Object partner) {
      return this.view.createPartnerView((Partner)partner);
   }

   @Override
   public void b(Object btn) {
      this.view.openChat((YButton)btn);
   }

   public final ChatView view;
}
