/*
 * Starts the single chat screen for one partner. It reads the long extra "partnerId" from the
 * launching intent, using -1 when the extra is absent. It stores that id on a new SingleChatView
 * and then hands the view to the navigator as content.
 */
package de.elbetec.gg.home.slides.chat;

import android.content.Intent;
import android.os.Bundle;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.home.slides.SingleChatView;

public class ChatWithPartnerController extends RootController {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SingleChatView singleChatView = new SingleChatView(this);

        final Intent intent = this.getIntent();
        // The id is assigned before the view goes to the navigator.
        singleChatView.partnerId = intent.getLongExtra("partnerId", -1L);

        this.navigator.setContentView(singleChatView);
    }
}
