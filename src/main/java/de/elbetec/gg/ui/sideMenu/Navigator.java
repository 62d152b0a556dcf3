/*
 * Builds the app's main screen: a title bar above a flexible container holding the swappable
 * content view and a hidden bottom bar, with the side menu, pop-up and fly-out layered over it.
 * Content views are swapped through setContentViewInternal, which detaches the old one, attaches
 * the new one and restores the overlays' order. The title bar button's clicks are subscribed into
 * disposables, which onDestroy disposes along with the menu panel's and the content's. setState
 * rebuilds content from the JSON that getCurrentState produces, using the class name stored in it.
 */
package de.elbetec.gg.ui.sideMenu;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.ui.buttonBars.BottomBar;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOutView;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUpView;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.layout.Button;
import de.elbetec.libs.layout.YLayout;

import f2.b_2;

import m2.c;

@SuppressWarnings ( { "unused", "SameParameterValue" } )

public class
	Navigator
	extends YLayout
{

	public
		enum
		ContentViewType
	{
		  calendar
		, family
		, chat
		, documents
		, information
		, agb
		, datasecurity
		, impressum
		, settings
		, about
		, test
		, firststeps
	}

	protected final String TAG = "Navigator:";

	public BottomBar                   bottomBar;
	public TitleBar                    titleBar;
	public NavigatorContentView        content;
	public MenuPanel                   menuPanel;
	public FlyOutView                  flyOutView;
	public PopUpView                   popUpView;
	public ContentViewType             currentNavigatorContentView;
	public RootController              controller;
	// Decides whether a hamburger click at the task root opens the side menu; changed through
	// setSideBarEnabled.
	protected boolean                  isSideMenuEnabled = true;
	protected boolean                  isBottomBarEnabled = false;
	public g2.a_2    disposables       = new g2.a_2();
	private YLayout                    container;
	private YLayout                    swipeArea;

	// Looks up the platform status bar height dimension by name and returns its size in pixels, or
	// 0 when the identifier is not found and the lookup yields 0.
	private int
		getStatusBarHeight()
	{
		int result = 0;
		int resourceId = controller.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = controller.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	// Children are appended in order, so later ones draw over earlier ones and the menu panel and
	// overlays sit on top. content must be created here because setContentViewInternal detaches
	// the previous content without a null check.
	private void
		init()
	{
		Log.d(TAG, "status / notch height: " + getStatusBarHeight());

		// Title Bar

		{
			titleBar = new TitleBar ( this );
			appendChild ( titleBar );
		}

		// Container

		{
			container = new YLayout ( controller );
			appendChild ( container );
			container.setFlex ( 1 );
		}

		// Content View

		{
			content = new NavigatorContentView ( controller );
			content.setFlex ( 1 );
			container.appendChild ( content );
		}

		// Bottom Bar

		{
			bottomBar = new BottomBar ( this );
			bottomBar.setDisplay ( YogaDisplay.NONE );
			container.appendChild ( bottomBar );
		}

		// Menu Panel

		{
			menuPanel = new MenuPanel ( this );
			appendChild ( menuPanel );
			menuPanel.close ( false );
		}

		// Title Bar Button

		{
			b_2 clicks = titleBar.onButtonClick ( );
			// Each click calls handleHamburgerClick; keeping the observer in disposables ends the
			// subscription when onDestroy runs.
			c observer = new c ( clicked -> handleHamburgerClick ( ( Button ) clicked ), k2.b_2.e, k2.b_2.c );
			clicks.l ( observer );
			disposables.add ( observer );
		}

		// PopUp View

		{
			popUpView = new PopUpView ( this );
			appendChild ( popUpView );
			// Both overlays start hidden until showPopUp or showFlyOut is called.
			closePopUp ( );
		}

		// FlyOut View

		{
			flyOutView = new FlyOutView ( this );
			appendChild ( flyOutView );
			closeFlyOut ( );
		}

	}

	// does the navigator have a hamburger menu?

	public boolean
		hasHamburgerMenu ( )
	{
		return ( controller.isTaskRoot ( ));
	}

	public Navigator
		(RootController controller)
	{
		super ( controller );
		this.controller = controller;
		init ( );
	}

	public void 
		onDestroy ( ) 
	{
		// Disposes the navigator's own subscriptions and the side menu's first, then lets the
		// current content release its own.
		disposables.a();
		menuPanel.disposables.a();
		if ( content != null )
			content.onDetachFromNavigator ( );
	}

	// At the task root the click opens the side menu if it is enabled and is otherwise ignored;
	// anywhere else the button acts as back and finishes the activity.
	public void
		handleHamburgerClick ( Button button )
	{
		if ( hasHamburgerMenu ( )) {
			if ( isSideMenuEnabled ) {
				menuPanel.open ( true );
			}
		} else {
			controller.finish ( );
		}
	}

	// The old content is detached first so its subscriptions are disposed. The title bar, menu
	// panel and pop-up are then brought to front so the newly appended child does not cover them;
	// the fly-out is not raised here because showFlyOut raises it itself.
	private void
		setContentViewInternal ( NavigatorContentView content )
	{
		container.removeChild ( this.content );
		this.content.onDetachFromNavigator ( );
		this.content = content;
		container.appendChild ( content );
		this.content.onAttachToNavigator ( this );
		container.setFlexDirection ( YogaFlexDirection.COLUMN_REVERSE );
		titleBar.view.bringToFront ( );
		menuPanel.view.bringToFront ( );
		popUpView.view.bringToFront ( );
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------------------------------------------
	// API
	// -----------------------------------------------------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------------------------------------------

	public String
		getCurrentState ( )
	{
		return ( content.getState ( ).toString ( ));
	}

	// Reads the class name written by NavigatorContentView.getState; unless it names the base
	// class, a new instance is built through its public Context constructor and installed, then
	// the JSON goes to the current content. An unknown class or a missing constructor throws
	// before anything is swapped, and the exception is only printed.
	public void
		setState ( String state )
	{
		try {
			JSON json = JSON.parse ( state );
			String clazz = json.q ( "class" ).stringValue ( "" );
			if ( !clazz.equals ( "de.elbetec.gg.ui.sideMenu.NavigatorContentView" )) {
				setContentView ( ( NavigatorContentView ) Class.forName ( clazz ).getConstructor ( Context.class ).newInstance (controller));
			}
			content.setState ( json );
		}
		catch ( Exception exception ) {
			exception.printStackTrace ( );
		}
	}

	public void
		setTitleBarEnabled ( boolean enable )
	{
		if ( enable ) {
			titleBar.setDisplay ( YogaDisplay.FLEX );
		} else {
			titleBar.setDisplay ( YogaDisplay.NONE );
		}
	}

	public void
		setBottomBarEnabled ( boolean enable )
	{
		if ( enable ) {
			bottomBar.setDisplay ( YogaDisplay.FLEX );
		} else {
			bottomBar.setDisplay ( YogaDisplay.NONE );
		}
	}

	// Both branches swap the content and then run applyToChildren to lay out the new tree; animate
	// changes only the log message.
	public void
		replaceContentView ( NavigatorContentView content, boolean animate ) // TODO animate
	{
		if ( animate ) {
			Log.d ( TAG, "replacing animated" );
			setContentViewInternal ( content );
			applyToChildren ( );
		} else {
			Log.d ( TAG, "replacing non-animated" );
			ViewGroup.MarginLayoutParams params = this.content.getLayoutParams ( );
			setContentViewInternal ( content );
			if ( params != null ) {
				applyToChildren ( );
			} else {
				applyToChildren ( );
			}
		}

	}

	public void
		replaceContentView ( NavigatorContentView content )
	{
		replaceContentView ( content, true );
	}

	// Unlike replaceContentView, this does not run applyToChildren after the swap.
	public void
		setContentView ( NavigatorContentView content )
	{
		setContentViewInternal ( content );
	}

	// show or hide the side menu and its title bar button

	public void
		setSideBarEnabled ( boolean enabled )
	{
		isSideMenuEnabled = enabled;
		titleBar.setButtonVisible ( enabled );
		if ( isSideMenuEnabled ) {
			menuPanel.show ( );
		} else {
			menuPanel.hide ( );
		}
	}

	public void
		showPopUp ( PopUp popUp )
	{
		popUpView.setPopUp ( popUp );
		popUpView.show ( );
	}

	public void
		closePopUp ( )
	{
		popUpView.hide ( );
	}

	// Set, raised and laid out before opening, so the fly-out animates above every other child,
	// the pop-up included.
	public void
		showFlyOut ( FlyOut flyOut )
	{
		flyOutView.setFlyOut ( flyOut );
		flyOutView.view.bringToFront ( );
		flyOutView.applyToChildren ( );
		flyOutView.animatelyOpen ( );
	}

	public void
		closeFlyOut ( )
	{
		flyOutView.hide ( );
	}

}
