/*
 * Builds the navigator's 50dp title row: a left menu or back button, a centered title that fills
 * the remaining width, and a right info button that starts hidden. The left button's click stream
 * is handed to Navigator, which subscribes to it, and its visibility follows the navigator's side
 * menu setting through setButtonVisible. Views are created with the navigator's controller as
 * their context.
 */
package de.elbetec.gg.ui.sideMenu;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;

import de.elbetec.gg.ui.buttons.IconButton;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.Y32Button;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;

import u2.d_2;

@SuppressWarnings ( { "SpellCheckingInspection", "unused" } )
public class
	TitleBar
	extends YLayout
{
	private static final String TAG = "TitleBar:";

	// --------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------
	// Class
	// --------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------

	public Navigator navigator;

	private YTextView     titleView;
	private Y32Button     multiButton;
	public IconButton     rightButton;
	public boolean        infoEnabled = false;;

	public
		TitleBar
			( Navigator navigator )
	{
		// navigator.controller must already be set; Navigator assigns it before its init
		// constructs this bar.
		super ( navigator.controller );
		this.navigator = navigator;
		init();
	}

	// --------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------
	// Private
	// --------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------

	public void
		addLayoutChild ( YLayout child )
	{
		child.setMargin ( YogaEdge.RIGHT, LayoutUtils.dp ( 10 ));
		child.setMargin ( YogaEdge.LEFT, LayoutUtils.dp ( -8 ));
		appendChild ( child );
	}

	private void
		init ( )
	{
		setPositionType ( YogaPositionType.RELATIVE );
		setHeight ( LayoutUtils.dp ( 50 ));
		setFlexDirection ( YogaFlexDirection.ROW );
		setAlignItems ( YogaAlign.CENTER );
		setPadding ( YogaEdge.HORIZONTAL, LayoutUtils.dp ( 19 ));
		applyStyles ( "title_bar" );

		// Hamburger Button

		multiButton = new Y32Button ( getContext ( ));
		multiButton.applyCaptionStyles ( "label.icon.icon36.white" );
		multiButton.setCaption ( "\ue825" );
		// The button's layout node goes through addLayoutChild, so it gets those margins and
		// becomes the first child of the row.
		multiButton.getLayout ( ).configure ( layout -> addLayoutChild ( layout ));
		// At the task root the button takes a second glyph, matching Navigator treating it as the
		// menu button there and as back elsewhere.
		if ( navigator.controller.isTaskRoot ( )) {
			multiButton.setCaption ( "\ue80d" );
			// When built from Navigator's init the flag still holds its initial true, so this hide
			// does not fire then; setButtonVisible hides the button later.
			if ( !navigator.isSideMenuEnabled ) {
				multiButton.getLayout ( ).hide ( );
			}
		}

		// Title

		titleView = new YTextView ( getContext ( ));
		// Flex 1 makes the title take the width left between the two buttons.
		titleView.setFlex ( 1 );
		titleView.applyStyles ( "label.center.white" );
		appendChild ( titleView );

		// Info Button

		rightButton = new IconButton ( getContext ( ), "button.icon_white" );
		rightButton.setCaption ( CommonUtils.toIcon( "icon_info" ));
		rightButton.hide ( );
		appendChild ( rightButton );

	}

	@Override
	public Context
		getContext ( )
	{
		// Returns the navigator's controller, which init passes to the button and text views it
		// creates.
		return ( navigator.controller );
	}

	// button click events

	public d_2
		onButtonClick ( )
	{
		// Navigator subscribes to this stream in its init to route clicks to handleHamburgerClick.
		return ( multiButton.onClick ( ));
	}

	public void
		setButtonVisible ( boolean visible )
	{
		if ( visible ) {
			multiButton.getLayout ( ).show ( );
		} else {
			multiButton.getLayout ( ).hide ( );
		}
	}


	// --------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------
	// API
	// --------------------------------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------

	public void
		setTitle ( String title )
	{
		titleView.setText ( title );
		// Marks the text view dirty so the layout remeasures it for the new text.
		titleView.dirty ( );
	}

	public String
		getTitle ( )
	{
		return ( (String) titleView.getTextView ( ).getText ( ));
	}

	public void
		setRightButtonVisible ( boolean visible )
	{
		if ( visible ) {
			rightButton.show ( );
		} else {
			rightButton.hide ( );
		}
	}

}
