/*
 * Filters list elements against one captured value: mode 0 matches a document to a category
 * section, mode 1 compares a child with a user-child link by child id, and any other mode checks a
 * partner against a user-child link.
 */
package de.elbetec.gg.home.slides;

public final class InclusionFilter implements de.elbetec.libs.utils.ListHelper.ListFilter {
		
		public final int mode;
		public final java.lang.Object value;
		
		public InclusionFilter(final int mode, final java.lang.Object value) {
			this.mode = mode;
			this.value = value;
		}
		
		@Override
		public final boolean isIncluded(final java.lang.Object value) {
			switch (mode) {
			case 0:
				return LAGInfoView.matchesCategorySection((de.elbetec.gg.model.Document) this.value,
						(LAGInfoView.CategorySection) value);
			case 1:
				return FamilyView.hasSameChildId((de.elbetec.gg.model.Child) this.value, (de.elbetec.gg.model.UserToChild) value);
			default:
				return FamilyView.isPartnerOfChild((de.elbetec.gg.model.UserToChild) this.value, (de.elbetec.gg.model.Partner) value);
			}
		}
		
	}
