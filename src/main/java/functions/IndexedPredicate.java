package functions;

import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.Partner;
import de.elbetec.libs.utils.ListHelper;

/**
 * Finds the partner with the bound id; UserService builds kind 1, the only kind.
 */
public final class IndexedPredicate implements ListHelper.ListFilter {
  public final int kind;
  public final Long id;
  /**
   * The argument order is id, then kind, unlike the field order.
   */
  public IndexedPredicate(Long id, int kind) { this.id = id; this.kind = kind; }
  @Override
  public final boolean isIncluded(Object item) {
    // Each item must be a Partner, or the cast throws.
    return UserService.isPartnerWithId(id, (Partner) item);
  }
}
