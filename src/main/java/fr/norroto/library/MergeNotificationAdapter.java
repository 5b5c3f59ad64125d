/*
 * Chains several list adapters into one ListView adapter, with the pieces' rows placed one after
 * another in list order. Each positional method walks the pieces, subtracting each piece's count
 * until the position falls inside one, then forwards with that local position. View types and
 * sections are offset the same way, and header pieces can be moved together with the notification
 * piece they belong to.
 */
package fr.norroto.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class MergeNotificationAdapter extends BaseAdapter implements
		SectionIndexer {
	protected ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();
	protected String noItemsText;

	/**
	 * Relays a change in any piece to the observers of the merged adapter, so the ListView
	 * refreshes when a single piece changes.
	 */
	private class CascadeDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	}
	
	private AdapterView.OnItemClickListener onItemClickListener;
	// One observer serves every piece, so a removed piece can let it go.
	private final DataSetObserver cascadeDataSetObserver = new CascadeDataSetObserver();
	
	public void addAdapter(ListAdapter adapter) {
		// Adding notifies nobody, unlike removeAdapter.
		pieces.add(adapter);
		adapter.registerDataSetObserver(cascadeDataSetObserver);
	}
	
	public void removeAdapter(ListAdapter adapter) {
		pieces.remove(adapter);
		adapter.unregisterDataSetObserver(cascadeDataSetObserver);
		notifyDataSetChanged();
	}
	
	public void moveUpAdapter (ListAdapter adapter) {
		// Only header pieces move: the header swaps with the nearest header above it, then its
		// parent moves to the slot right after it. Moving T2 up in [T1, N1, T2, N2] gives [T2, N1,
		// T1, N2], and moving N2 into index 1 then gives [T2, N2, T1, N1].
		if (adapter instanceof ListTitleAdapter) {
			int pos = pieces.indexOf(adapter);
			if (pos > 0) {
				for (int i = pos - 1; i >= 0 ; i--) {
					if (pieces.get(i) instanceof ListTitleAdapter) {
						Collections.swap(pieces, pos, i);
						notifyDataSetChanged();
						NotificationAdapter parent = ((ListTitleAdapter) adapter).getParentAdapter();
						if (parent != null) {
							int pos2 = pieces.indexOf(parent);
							Collections.swap(pieces, pos2, i + 1);
							notifyDataSetChanged();
						}
						break;
					}
				}
			}
		}
	}
	
	public void moveDownAdapter (ListAdapter adapter) {
		// Mirror of moveUpAdapter, searching forward: moving T1 down in [T1, N1, T2, N2] swaps it
		// with T2, and N1 then goes to index 3, giving [T2, N2, T1, N1].
		if (adapter instanceof ListTitleAdapter) {
			int pos = pieces.indexOf(adapter);
			if (pos < pieces.size() - 1) {
				for (int i = pos + 1; i < pieces.size() - 1 ; i++) {
					if (pieces.get(i) instanceof ListTitleAdapter) {
						Collections.swap(pieces, pos, i);
						notifyDataSetChanged();
						NotificationAdapter parent = ((ListTitleAdapter) adapter).getParentAdapter();
						if (parent != null) {
							int pos2 = pieces.indexOf(parent);
							Collections.swap(pieces, pos2, i + 1);
							notifyDataSetChanged();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Returning false makes ListView ask isEnabled for each row, and isEnabled forwards to the
	 * owning piece.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public Object getItem(int position) {
		// With piece counts 1, 3 and 1, position 2 is not below 1, so it becomes 1, which falls
		// inside the second piece as its item 1.
		for (ListAdapter adapter : pieces) {
			int size = adapter.getCount();

			if (position < size) {
				return adapter.getItem(position);
			}
			position -= size;
		}

		return (null);
	}
	
	public boolean deleteItem (int position) {

		for (ListAdapter adapter : pieces) {
			int size = adapter.getCount();

			if (position < size) {
				// Only header and notification pieces can delete; a position in any other piece
				// returns false.
				if (adapter instanceof ListTitleAdapter)
					return ((ListTitleAdapter) adapter).deleteItem(position);
				else if (adapter instanceof NotificationAdapter)
					return ((NotificationAdapter) adapter).deleteItem(position);
				return false;
			}
			position -= size;
		}

		return false;
	}
	
	public void setNoItemsText (String noItemsText) {
		this.noItemsText = noItemsText;
	}

	public ListAdapter getAdapter(int position) {
		for (ListAdapter adapter : pieces) {
			int size = adapter.getCount();

			if (position < size) {
				return adapter;
			}
			position -= size;
		}

		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		
		for (ListAdapter adapter : pieces) {
			total += adapter.getCount();
		}
		// if nothing, and noItemsText defined, set empty message, or return nothing when noItemText do not set.
		if(total == 0 && noItemsText != null)
			total = 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 0;

		for (ListAdapter adapter : pieces) {
			total += adapter.getViewTypeCount();
		}
		// At least 1, because ListView rejects a view type count of zero, as happens when there
		// are no pieces.
		return (Math.max(total, 1));
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		int result = -1;

		for (ListAdapter adapter : pieces) {
			int size = adapter.getCount();

			if (position < size) {
				// Local types are shifted past the type counts of all earlier pieces: if the first
				// piece declares 1 type and the row is type 2 in the second piece, the result is
				// 3.
				result = typeOffset + adapter.getItemViewType(position);
				break;
			}

			position -= size;
			typeOffset += adapter.getViewTypeCount();
		}

		// A position past all pieces, such as the empty-message row, yields -1, which equals
		// AdapterView.ITEM_VIEW_TYPE_IGNORE, so that row is not recycled.
		return (result);
	}

	@Override
	public boolean isEnabled(int position) {
		for (ListAdapter adapter : pieces) {
			int size = adapter.getCount();

			if (position < size) {
				return (adapter.isEnabled(position));
			}

			position -= size;
		}

		return (false);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter adapter : pieces) {
			int size = adapter.getCount();

			if (position < size) {
				return (adapter.getView(position, convertView, parent));
			}

			position -= size;
		}
		
		// display empty message when noItemsText setted.
		if(noItemsText != null) {
			TextView t = new TextView(parent.getContext());
			t.setText(noItemsText);
			return t;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (ListAdapter adapter : pieces) {
			int size = adapter.getCount();

			if (position < size) {
				return (adapter.getItemId(position));
			}

			position -= size;
		}

		return (-1);
	}

	public int getPositionForSection(int section) {
		int position = 0;

		for (ListAdapter adapter : pieces) {
			if (adapter instanceof SectionIndexer) {
				Object[] sections = ((SectionIndexer) adapter).getSections();
				int numSections = 0;

				if (sections != null) {
					numSections = sections.length;
				}

				// Sections of indexer pieces are numbered one after another, so the section number
				// drops by each earlier indexer's section count, while the position grows by every
				// piece's row count, indexer or not.
				if (section < numSections) {
					return (position + ((SectionIndexer) adapter)
							.getPositionForSection(section));
				} else if (sections != null) {
					section -= numSections;
				}
			}

			position += adapter.getCount();
		}

		return (0);
	}

	public int getSectionForPosition(int position) {
		int section = 0;

		for (ListAdapter adapter : pieces) {
			int size = adapter.getCount();

			if (position < size) {
				if (adapter instanceof SectionIndexer) {
					return (section + ((SectionIndexer) adapter)
							.getSectionForPosition(position));
				}

				// A row in a piece without an index maps to section 0, not to the running total.
				return (0);
			} else {
				if (adapter instanceof SectionIndexer) {
					Object[] sections = ((SectionIndexer) adapter)
							.getSections();

					if (sections != null) {
						section += sections.length;
					}
				}

				position -= size;
			}
		}

		return (0);
	}

	public Object[] getSections() {
		ArrayList<Object> sections = new ArrayList<Object>();

		for (ListAdapter adapter : pieces) {
			if (adapter instanceof SectionIndexer) {
				Object[] curSections = ((SectionIndexer) adapter).getSections();

				if (curSections != null) {
					for (Object section : curSections) {
						sections.add(section);
					}
				}
			}
		}

		if (sections.size() == 0) {
			return (null);
		}

		return (sections.toArray(new Object[0]));
	}
}
