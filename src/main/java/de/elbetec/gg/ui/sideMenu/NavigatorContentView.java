/*
 * Base class for the screens a Navigator shows: it receives the navigator on attach, disposes its
 * own subscriptions on detach, and saves state as JSON whose class entry lets Navigator.setState
 * recreate it.
 */
package de.elbetec.gg.ui.sideMenu;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.layout.YLayout;

@SuppressWarnings ( { "unused", "SameParameterValue" } )
public
class
	NavigatorContentView
	extends YLayout
{

	// Cleared in onDetachFromNavigator, so subclasses add subscriptions here that must end when
	// the view is swapped out.
	protected g2.a_2 disposables = new g2.a_2();

	private static final String TAG = "Navigator:";
	public Navigator               navigator;
	public Navigator.ContentViewType type;

	public NavigatorContentView (Context context)
	{
		super ( context );
	}

	public NavigatorContentView (View view)
	{
		super ( view );
	}

	@Override
	public ViewGroup.MarginLayoutParams getLayoutParams ( )
	{
		return null;
	}

	public void
		onAttachToNavigator ( Navigator navigator )
	{
		this.navigator = navigator;
	}

	public void
		onDetachFromNavigator ( )
	{
		disposables.a();
	}

	// Stores the runtime class name under class; a subclass restored this way needs a public
	// constructor taking a Context.
	public JSON
		getState ( )
	{
		JSON json = JSONBuilder.object ( ).build ( );
		try {
			json.put ( "class", getClass ( ).getName ( ));
		} catch ( Exception exception ) {
		}

		return json;
	}

	public void
		setState ( JSON json )
	{
		Log.d ( TAG, "setting state: " + json.toString ( ));
	}

	public void
		onActivityResult ( int requestCode, int resultCode, Intent data )
	{
	}

}
