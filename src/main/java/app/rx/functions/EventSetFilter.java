/*
 * Wraps one shared set that is used both to gather and to test. process hands each JSON item and
 * the set to the registry's BackendService to collect update types. isIncluded keeps an event only
 * when HolidayService finds any of the set's state symbols in it.
 */
package app.rx.functions;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.libs.common.Registry;
import de.elbetec.gg.common.services.HolidayService;
import de.elbetec.gg.model.Event;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.utils.ListHelper;

import java.util.HashSet;
import java.util.Set;

public final class EventSetFilter implements ListHelper.ListIterator, ListHelper.ListFilter {
  public final Set first;

  public EventSetFilter(HashSet hashSet) {
    this.first = hashSet;
  }

  @Override
  public void process(Object obj) {
    JSON json = (JSON) obj;
    HashSet hashSet = (HashSet) this.first;
    Registry.getInstance().resolve(BackendService.class).collectUpdateType(hashSet, json);
  }

  @Override
  public boolean isIncluded(Object obj) {
    Event event = (Event) obj;
    HashSet hashSet = (HashSet) this.first;
    return HolidayService.containsAnyStateSymbol(hashSet, event);
  }
}
