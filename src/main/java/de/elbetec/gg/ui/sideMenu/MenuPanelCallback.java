package de.elbetec.gg.ui.sideMenu;

import de.elbetec.gg.model.User;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.animation.PropertyAnimator;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.views.ViewWithTouchEvents;

import i2.c;

/**
 * One class dispatches many panel events, chosen by kind. It serves both as a stream consumer (b)
 * and as the animation-finish handler, which always hides the menu.
 */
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
		// Each kind expects a specific payload type; a mismatched object throws
		// ClassCastException. Kind 9 and any other unlisted value fall through to default, which
		// opens first steps.
		switch ( kind ) {
			default:
				MenuPanel.openFirstSteps(panel, (YButton) obj);
				return;

			case 1:
				MenuPanel.showUserName(panel, (User) obj);
				return;

			case 0:
				MenuPanel.openTroubleshoot(panel, (YButton) obj);
				return;

			case 2:
				MenuPanel.onSwipeProgress(panel, (Integer) obj);
				return;

			case 3:
				MenuPanel.onUserError(panel, (Throwable) obj);
				return;

			case 4:
				MenuPanel.onTouchEvent(panel, (ViewWithTouchEvents.Event) obj);
				return;

			case 5:
				MenuPanel.openChat(panel, (RxParcel) obj);
				return;

			case 6:
				MenuPanel.openCalendar(panel, (YButton) obj);
				return;

			case 7:
				MenuPanel.openDocuments(panel, (YButton) obj);
				return;

			case 8:
				MenuPanel.openLagInfo(panel, (YButton) obj);
				return;

			case 10:
				MenuPanel.openSettings(panel, (ViewWithTouchEvents.Event) obj);
				return;

			case 11:
				MenuPanel.openFamily(panel, (YButton) obj);
				return;

			case 12:
				MenuPanel.openAbout(panel, (YButton) obj);
				return;
		}
	}

	@Override
	public void finish()
	{
		// Runs when a panel animation ends, whatever kind was given.
		MenuPanel.hideMenu(panel);
	}
}
