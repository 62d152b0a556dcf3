/*
 * Adapts a list of ListPath items to Android list rows. Each item creates its own view and then
 * fills it. The adapter keeps a growing list of distinct item types, and a type's position in that
 * list is the view type it reports. Items whose recyclableId is 100500 are pinned to their
 * position in a pool keyed "k" plus the position, so the view is reused only for that row. Items
 * whose recyclableId is 200500 get a new view on every call. Views that are BasicCells are sized
 * to the parent width after setup.
 */
package de.elbetec.libs.common.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.elbetec.libs.common.list.views.BasicCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListAdapter extends BaseAdapter {

	private static final String TAG = "ListAdapter";

	public List<ListPath> elements = new ArrayList<>();
	private ArrayList<String> itemTypes = new ArrayList<>();

	private HashMap<String, View> recyclablePool = new HashMap<>();

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int index) {
		return elements.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public int getViewTypeCount() {
		// Every value getItemViewType returns must stay below this count, so at most 50 distinct
		// types can be recycled by type.
		return 50;
	}

	@Override
	public int getItemViewType(int position) {
		ListPath currentItem = getListPath(position);
		if ((currentItem != null) && (itemTypes != null)) {
			// Gives -1 for a type never recorded. Only setItems records types, so items added
			// through addItem or addItems get -1 until a setItems call.
			return itemTypes.indexOf(currentItem.type);
		}
		return super.getItemViewType(position);
	}

	public void setItems(List<ListPath> items) {
		// Drops pinned views but keeps itemTypes, so each type keeps its index across repeated
		// setItems calls.
		recyclablePool = new HashMap<>();
		elements = items;
		for (ListPath item : items) {
			if (!itemTypes.contains(item.type)) {
				itemTypes.add(item.type);
			}
		}
	}

	public void clearItems() {
		elements.clear();
		itemTypes.clear();
		recyclablePool.clear();
		notifyDataSetChanged();
	}

	public void addItem(ListPath item) {
		elements.add(item);
	}

	public void addItems(List<ListPath> items) {
		elements.addAll(items);
	}

	public ListPath getListPath(int index) {
		return elements.get(index);
	}

	public int getListPathSize() {
		return elements.size();
	}

	public String getTypesHash() {
		return itemTypes.toString();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListPath currentItem = getListPath(position);
		// recyclableId 100500 keeps one view per position, 200500 always creates a fresh view
		if (convertView != null && recyclablePool.containsValue(convertView) && recyclablePool.get("k" + position) != convertView) {
			convertView = null;
		}
		if (currentItem != null) {
			if (currentItem.recyclableId == 100500) {
				String key = "k" + position;
				if (recyclablePool.containsKey(key)) {
					convertView = recyclablePool.get(key);
				}
			}
		}
		Integer itemViewType = getItemViewType(position);
		// A new view is built when none is reusable, when its tag differs from this row's view
		// type, or when the item is marked 200500. The tag stores the type so later calls can
		// compare it.
		if (convertView == null || convertView.getTag() != itemViewType || (currentItem.recyclableId == 200500)) {
			if (currentItem != null) {
				convertView = currentItem.createView(parent);
				if (convertView != null) {
					convertView.setTag(itemViewType);
				}
			}
		}

		currentItem.setupView(convertView, parent, this);

		if (convertView instanceof BasicCell) {
			((BasicCell) convertView).calcSize(parent.getWidth());
		}
		// Remembers the view for this position so the next call for the row returns the same
		// instance.
		if (currentItem.recyclableId == 100500) {
			recyclablePool.put("k" + position, convertView);
		}
		return convertView;
	}
}
