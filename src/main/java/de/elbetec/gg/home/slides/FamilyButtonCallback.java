/*
 * Forwards a button press to one of four FamilyView actions picked by mode: 0 edits a child, 1
 * adds a child, 2 opens create code, and any other value opens got code.
 */
package de.elbetec.gg.home.slides;

import de.elbetec.libs.layout.YButton;

public final class FamilyButtonCallback implements i2.c {
    public final int amount;
    public final FamilyView view;

    public FamilyButtonCallback(FamilyView familyView, int mode) {
        this.amount = mode;
        this.view = familyView;
    }

    @Override
    public final void b(Object target) {
        switch (this.amount) {
            case 0:
                this.view.openEditChild((YButton) target);
                break;
            case 1:
                this.view.openAddChild((YButton) target);
                break;
            case 2:
                this.view.openCreateCode((YButton) target);
                break;
            // Covers 3 and every unlisted mode.
            default:
                this.view.openGotCode((YButton) target);
        }

    }
}
