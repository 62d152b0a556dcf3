/*
 * Forwards list item clicks, together with the captured context and the click arguments, to a
 * view: mode 0 opens a chat attachment on a SingleChatView, and any other mode goes to an
 * EventView's item click handler.
 */
package de.elbetec.gg.home.slides;

import de.elbetec.gg.home.slides.event.EventView;

public final class ItemClickAdapter implements android.widget.AdapterView.OnItemClickListener {

	public final int mode;
	public final de.elbetec.gg.ui.sideMenu.NavigatorContentView view;
	public final android.content.Context context;

	/**
	 * The kind argument is stored as mode.
	 */
	public ItemClickAdapter(final de.elbetec.gg.ui.sideMenu.NavigatorContentView view, final android.content.Context context, final int kind) {
		mode = kind;
		this.view = view;
		this.context = context;
	}

	@Override
	public final void onItemClick(final android.widget.AdapterView parent, final android.view.View v, final int position, final long id) {
		switch (mode) {
		case 0:
			((SingleChatView) view).openAttachment(context, parent, v, position, id);
			break;
		default:
			((EventView) view).onListItemClick(context, parent, v, position, id);
		}
	}
}
