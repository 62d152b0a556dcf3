/*
 * Multi-purpose callback object: one instance stores an integer kind plus two opaque references,
 * item and target, and is handed out as whichever of its seven callback interfaces a caller needs.
 * apply, handle, create, isIncluded and process each switch on kind to pick a single call, casting
 * item, target and the argument to the types that call expects. onComplete and continueWith ignore
 * kind. Explicit case numbers do not repeat between methods, and any unlisted value falls to that
 * method's default branch.
 */
package app.version;

import android.content.Context;
import android.content.Intent;
import android.os.Trace;

import collection.KeyedMap;

import com.google.firebase.messaging.g_2;
import com.google.firebase.messaging.i_2;

import components.InstanceFactory;
import components.Registration;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.EncryptionService;
import de.elbetec.gg.common.services.ThumbnailsService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.AddChildController;
import de.elbetec.gg.home.CreateCodeController;
import de.elbetec.gg.home.slides.CalendarView;
import de.elbetec.gg.home.slides.ChatView;
import de.elbetec.gg.home.slides.DocumentsView;
import de.elbetec.gg.home.slides.FamilyView;
import de.elbetec.gg.home.slides.FirstStepsView;
import de.elbetec.gg.home.slides.documents.SingleDocumentView;
import de.elbetec.gg.model.Child;
import de.elbetec.gg.model.Event;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.gg.settings.ChangePasswordController;
import de.elbetec.gg.settings.EditChatSettingsController;
import de.elbetec.gg.settings.EditUserDataController;
import de.elbetec.gg.settings.SettingsView;
import de.elbetec.gg.settings.TroubleshootController;
import de.elbetec.gg.ui.buttons.GreenButton;
import de.elbetec.gg.ui.formrenderer.fields.CallbackDispatcher;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.utils.ListHelper;

import di.SubjectSource;

import functions.ValueHandler;
import functions.ValueMapper;

import tasks.CompletionListener;
import tasks.TaskContinuation;
import tasks.TaskResult;

import java.util.ArrayList;

/**
 * Adapter that forwards callbacks of several interfaces to the handler selected by
 * {@code kind}, passing the captured {@code target} and {@code item} along.
 */
public final class TaskAdapter implements InstanceFactory, ValueMapper, ListHelper.ListIterator, ValueHandler, ListHelper.ListFilter, CompletionListener, TaskContinuation {
  /**
   * Second value passed to the selected call; its type depends on kind, for example a FlyOut, Form
   * or Context.
   */
  public final Object item;
  /**
   * Selects the branch in the switching methods; it is fixed at construction and is not checked
   * against the interface the adapter is used through.
   */
  public final int kind;
  /**
   * Usually the receiver of the selected call, or a leading argument when the branch calls a
   * static method; its type also depends on kind.
   */
  public final Object target;

  /**
   * Argument order differs from the other constructor: kind comes first and target must be a
   * String, as for the branches that cast target to String, such as kinds 0, 6 and 9.
   */
  public TaskAdapter(int kind, Object item, String target) {
    this.kind = kind;
    this.item = item;
    this.target = target;
  }

  /**
   * Sets the same fields with target first; swapping target and item would make every branch cast
   * the wrong object.
   */
  public TaskAdapter(Object target, int kind, Object item) {
    this.kind = kind;
    this.target = target;
    this.item = item;
  }

  @Override
  public Object apply(Object o) {
    // Each case casts o to the type its call receives; for example kind 12 with a User target and
    // a Form item turns apply(parcel) into ChangePasswordController.exportKeysAfterChange(parcel,
    // user, form).
    switch (kind) {
      case 2:
        {
          RxParcel parcel = (RxParcel) o;
          return Registry.getInstance().resolve(BackendService.class).handleEventDeleteResult((RxParcel) target, (Event) item, parcel);
        }
      case 5:
        {
          RxParcel parcel = (RxParcel) o;
          return ((UserService) target).handleLoadFromServerResponse((RxParcel) item, parcel);
        }
      case 6:
        {
          PopUp.ClickType type = (PopUp.ClickType) o;
          return UserService.acceptInvitationStep((RxParcel) item, (String) target, type);
        }
      case 7:
        {
          User user = (User) o;
          return ((UserService) target).onChildUser((Child) item, user);
        }
      case 9:
        {
          PopUp.ClickType type = (PopUp.ClickType) o;
          return ((CreateCodeController) item).buildSharePayload((String) target, type);
        }
      case 11:
        {
          User user = (User) o;
          return ((SingleDocumentView) target).onUserLoaded((Navigator) item, user);
        }
      case 12:
        {
          RxParcel parcel = (RxParcel) o;
          return ChangePasswordController.exportKeysAfterChange(parcel, (User) target, (Form) item);
        }
      case 15:
        {
          User user = (User) o;
          return ((EditUserDataController) target).saveUserFromForm((RxParcel) item, user);
        }
      case 16:
        {
          PopUp.ClickType type = (PopUp.ClickType) o;
          return ((SettingsView) target).logoutIfConfirmed((YButton) item, type);
        }
      case 19:
        {
          PopUp.ClickType type = (PopUp.ClickType) o;
          return TroubleshootController.handlePopUpClick((TroubleshootController) target, (YButton) item, type);
        }
      // Any kind not listed above, including kinds meant for other methods, lands here and casts o
      // to RxParcel and target to ChatView, so a mismatched kind ends in ClassCastException.
      default:
        {
          RxParcel parcel = (RxParcel) o;
          return ((ChatView) target).onChatParcel((Context) item, parcel);
        }
    }
  }

  @Override
  public void handle(Object o) {
    // Works like apply but returns nothing; kinds 18 and 22 pass target as the first argument of a
    // static method instead of calling a method on it.
    switch (kind) {
      case 4:
        {
          RxParcel parcel = (RxParcel) o;
          ((EncryptionService) item).cacheSymmKey((String) target, parcel);
          return;
        }
      case 8:
        {
          YButton button = (YButton) o;
          ((AddChildController) target).showFlyOut((FlyOut) item, button);
          return;
        }
      case 10:
        {
          RxParcel parcel = (RxParcel) o;
          ((SingleDocumentView) target).onThumbnailParcel((ThumbnailsService) item, parcel);
          return;
        }
      case 17:
        {
          YButton button = (YButton) o;
          ((SettingsView) target).onEditChatSettingsClick((Partner) item, button);
          return;
        }
      case 18:
        {
          RxParcel parcel = (RxParcel) o;
          TroubleshootController.showSendResult((TroubleshootController) target, (GreenButton) item, parcel);
          return;
        }
      case 22:
        {
          YButton button = (YButton) o;
          CalendarView.onFlyOutButton((CalendarView) target, (FlyOut) item, button);
          return;
        }
      case 24:
        {
          YButton button = (YButton) o;
          ((ChatView) target).onFlyOutButton((FlyOut) item, button);
          return;
        }
      case 26:
        {
          YButton button = (YButton) o;
          ((DocumentsView) target).onInfoButtonClick((FlyOut) item, button);
          return;
        }
      case 27:
        {
          User user = (User) o;
          ((FamilyView) target).updateChildren((Context) item, user);
          return;
        }
      case 28:
        {
          YButton button = (YButton) o;
          ((FamilyView) target).displayFlyOut((FlyOut) item, button);
          return;
        }
      // Unlisted kinds call FirstStepsView.openFamily with item as a Context and o as a YButton; a
      // mismatched kind fails on these casts.
      default:
        {
          YButton button = (YButton) o;
          ((FirstStepsView) target).openFamily((Context) item, button);
          return;
        }
    }
  }

  /**
   * Ignores both the task result and kind: completion forwards item, cast to Intent, to the a
   * method of target.
   */
  @Override
  public void onComplete(TaskResult result) {
    ((g_2) target).a((Intent) item);
  }

  @Override
  public Object create(SubjectSource container) {
    // Kind 0 builds a LibraryVersion, and every other kind delegates to a stored registration's
    // factory.
    switch (kind) {
      case 0:
        {
          Context context = (Context) container.get(Context.class);
          // The version is read from item using the container's Context; a null value makes the
          // LibraryVersion constructor throw NullPointerException with message Null version.
          String version = ((CallbackDispatcher) this.item).readValue(context);
          return new LibraryVersion((String) this.target, version);
        }
      default:
        {
          String sectionName = (String) this.target;
          Registration registration = (Registration) this.item;
          // The finally block closes the trace section even when the factory throws, keeping
          // beginSection and endSection balanced on this thread; target names the section.
          try {
            Trace.beginSection(sectionName);
            return registration.factory.create(container);
          } finally {
            Trace.endSection();
          }
        }
    }
  }

  @Override
  public boolean isIncluded(Object o) {
    // Acts as a list filter in which item is the User and o the candidate UserToChild; kind 13
    // compares against a Long held in target, and other kinds ask the DocumentsView in target.
    switch (kind) {
      case 13:
        {
          User user = (User) this.item;
          UserToChild child = (UserToChild) o;
          return EditChatSettingsController.matchesChildOfUser((Long) target, user, child);
        }
      default:
        {
          User user = (User) this.item;
          UserToChild child = (UserToChild) o;
          return ((DocumentsView) target).isOtherUserChildOfClicked(user, child);
        }
    }
  }

  @Override
  public Object continueWith(TaskResult result) {
    i_2 deduplicator = (i_2) this.item;
    String key = (String) this.target;
    // Locks the item object so the removal cannot interleave with other code that synchronizes on
    // it; the key in target is removed from its b map whatever the task's outcome, and the same
    // result is returned so the continuation chain sees it unchanged.
    synchronized (deduplicator) {
      ((KeyedMap) deduplicator.b).remove(key);
      return result;
    }
  }

  @Override
  public void process(Object o) {
    // The two branches swap roles: kind 3 takes target as the ArrayList and item as the User,
    // while the default takes item as the list and target as the User.
    switch (kind) {
      case 3:
        {
          JSON json = (JSON) o;
          EncryptionService.assignPartnerFromJson((ArrayList) target, (User) this.item, json);
          return;
        }
      default:
        {
          ArrayList list = (ArrayList) this.item;
          UserToChild child = (UserToChild) o;
          EditChatSettingsController.collectMatchingChild((User) target, list, child);
          return;
        }
    }
  }
}
