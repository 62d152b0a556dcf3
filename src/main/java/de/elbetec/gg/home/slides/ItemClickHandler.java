package de.elbetec.gg.home.slides;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.elbetec.gg.home.slides.chat.GetFileActionsView;
import de.elbetec.gg.ui.sideMenu.NavigatorContentView;

/**
 * The constructor overload sets the mode: 0 for the calendar list, 1 for documents. target holds a
 * ListView or a GetFileActionsView to match.
 */
public final class ItemClickHandler implements android.widget.AdapterView.OnItemClickListener {
   public final int amount;
   public final NavigatorContentView owner;
   public final Object target;
   public final Context context;

   public ItemClickHandler(CalendarView owner, ListView listView, Context ctx) {
      this.amount = 0;
      this.owner = owner;
      this.target = listView;
      this.context = ctx;
   }

   public ItemClickHandler(DocumentsView owner, Context ctx, GetFileActionsView actionsView) {
      this.amount = 1;
      this.owner = owner;
      this.context = ctx;
      this.target = actionsView;
   }

   @Override
   public final void onItemClick(AdapterView parent, View view, int position, long id) {
      switch(this.amount) {
      case 0:
         ListView listView = (ListView)this.target;
         Context listContext = this.context;
         CalendarView.onListItemClick((CalendarView)this.owner, listView, listContext, parent, view, position, id);
         break;
      // Any mode other than 0 is treated as the documents handler.
      default:
         Context actionContext = this.context;
         GetFileActionsView actionsView = (GetFileActionsView)this.target;
         ((DocumentsView)this.owner).onItemClick(actionContext, actionsView, parent, view, position, id);
      }

   }
}
