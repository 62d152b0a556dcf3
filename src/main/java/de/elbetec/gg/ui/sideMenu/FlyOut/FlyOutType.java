/*
 * Picks which buttons and captions FlyOutView.setFlyOut shows.
 */
package de.elbetec.gg.ui.sideMenu.FlyOut;

public enum FlyOutType {
    save,
    message,
    form
}
