/*
 * Runs a deferred scroll-position restore on a content view: mode 0 treats the view as a
 * FirstStepsView, and any other mode treats it as an InfoView.
 */
package de.elbetec.gg.home.slides;

public final class DeferredViewAction implements Runnable {

	public final int mode;
	public final de.elbetec.gg.ui.sideMenu.NavigatorContentView view;

	public DeferredViewAction(final de.elbetec.gg.ui.sideMenu.NavigatorContentView view, final int mode) {
		this.mode = mode;
		this.view = view;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			((FirstStepsView) view).restoreScroll();
			break;
		default:
			((InfoView) view).restoreScrollPosition();
		}
	}

}
