/*
 * Adapts one callback interface to many MenuPanel actions: the kind fixed at construction picks
 * which panel method b forwards its argument to, casting the argument to that method's type. The
 * same object also works as an animation finish listener that hides the menu.
 */
package de.elbetec.gg.ui.sideMenu;

import de.elbetec.gg.model.User;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.animation.PropertyAnimator;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.views.ViewWithTouchEvents;

import i2.c;

public final class
	MenuPanelCallback
		implements c
			, PropertyAnimator.OnFinish
{
	public final int kind;
	public final MenuPanel panel;

	public MenuPanelCallback(MenuPanel menuPanel, int i)
	{
		this.kind = i;
		this.panel = menuPanel;
	}

	@Override
	public void b(Object obj)
	{
		// Kind 9 and any value not listed reach the default branch and show the first-steps
		// screen; an argument of the wrong type for the chosen kind fails the cast with
		// ClassCastException.
		switch ( kind ) {
			default:
				panel.showFirstSteps((YButton) obj);
				return;

			case 1:
				panel.updateUserName((User) obj);
				return;

			case 0:
				panel.showTroubleshoot((YButton) obj);
				return;

			case 2:
				panel.handleSwipeProgress((Integer) obj);
				return;

			case 3:
				panel.logUserError((Throwable) obj);
				return;

			case 4:
				panel.handleTouch((ViewWithTouchEvents.Event) obj);
				return;

			case 5:
				panel.showChat((RxParcel) obj);
				return;

			case 6:
				panel.openCalendar((YButton) obj);
				return;

			case 7:
				panel.openDocuments((YButton) obj);
				return;

			case 8:
				panel.showLagInfo((YButton) obj);
				return;

			case 10:
				panel.showSettings((ViewWithTouchEvents.Event) obj);
				return;

			case 11:
				panel.showFamily((YButton) obj);
				return;

			case 12:
				panel.showAbout((YButton) obj);
				return;
		}
	}

	@Override
	public void finish()
	{
		panel.hideMenu();
	}
}
