/*
 * Wraps a Button view in a YLayout and links the view back to this layout through its layout
 * field. Only the constructor that takes an existing Button calls onAttachToLayout.
 */
package de.elbetec.gg.ui.buttons;

import android.content.Context;

import de.elbetec.libs.layout.Button;
import de.elbetec.libs.layout.YLayout;

public class SimpleFormButton extends YLayout {
    public SimpleFormButton(Context context) {
        Button view = new Button(context);
        this.view = view;
        view.layout = this;
    }

    public SimpleFormButton(Button button) {
        view = button;
        button.layout = this;
        button.onAttachToLayout();
    }

    public Button getButton() {
        return ((Button) view);
    }
}
