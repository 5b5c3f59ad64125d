package fr.norroto.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows several adapters in one list, each section after a header row with its title. An item's
 * id holds its section (in addSection order) and its row in that section, which
 * getItemSectionId and getRelativeItemId read back; header rows have id -1 and are not enabled.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;
	/** Bits of an item id that hold the row in its section; the section is above them. */
	private static final int SECTION_SHIFT = 16;

	private final ArrayAdapter<String> m_Headers;
	private final ArrayList<Adapter> m_Sections = new ArrayList<Adapter>();

	private final DataSetObserver m_SectionObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public SeparatedListAdapter(Context context) {
		m_Headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}

	/**
	 * Sections show in call order, and their index here is the section part of item ids. The
	 * observer forwards each section's changes to this list.
	 */
	public void addSection(String title, Adapter adapter) {
		m_Headers.add(title);
		m_Sections.add(adapter);
		adapter.registerDataSetObserver(m_SectionObserver);
	}

	public int getItemSectionId(int id) {
		// Example: id 65537 is section 1, row 1. A row of 65536 or more spills into the section
		// bits.
		return id >> SECTION_SHIFT;
	}

	public int getRelativeItemId(int id) {
		return id & ((1 << SECTION_SHIFT) - 1);
	}

	/**
	 * Finds the section of a list position: returns its index and puts in p_Relative[0] the row in
	 * that section, -1 for the section's header.
	 */
	private int findSection(int position, int[] p_Relative) {
		for (int l_Section = 0; l_Section < m_Sections.size(); l_Section++) {
			// Each section takes its row count plus one header row. With sections of 2 and 3 rows,
			// position 3 is section 1's header and position 5 is its row 1.
			int l_Size = m_Sections.get(l_Section).getCount() + 1;
			if (position < l_Size) {
				p_Relative[0] = position - 1;
				return l_Section;
			}
			position -= l_Size;
		}
		// Past the last row, both the section and the row are -1.
		p_Relative[0] = -1;
		return -1;
	}

	@Override
	public int getCount() {
		int l_Count = 0;
		for (Adapter l_Adapter : m_Sections) {
			l_Count += l_Adapter.getCount() + 1;
		}
		return l_Count;
	}

	@Override
	public Object getItem(int position) {
		int[] l_Relative = new int[1];
		int l_Section = findSection(position, l_Relative);
		if (l_Section < 0) {
			return null;
		}
		return (l_Relative[0] < 0) ? m_Headers.getItem(l_Section) : m_Sections.get(l_Section).getItem(l_Relative[0]);
	}

	@Override
	public long getItemId(int position) {
		int[] l_Relative = new int[1];
		int l_Section = findSection(position, l_Relative);
		return (l_Section < 0 || l_Relative[0] < 0) ? -1 : (l_Section << SECTION_SHIFT) | l_Relative[0];
	}

	@Override
	public int getViewTypeCount() {
		int l_Count = 1;
		for (Adapter l_Adapter : m_Sections) {
			l_Count += l_Adapter.getViewTypeCount();
		}
		return l_Count;
	}

	@Override
	public int getItemViewType(int position) {
		int[] l_Relative = new int[1];
		int l_Section = findSection(position, l_Relative);
		if (l_Section < 0 || l_Relative[0] < 0) {
			return TYPE_SECTION_HEADER;
		}
		// Type 0 is the header, and each section's types follow those of the sections before it.
		// With sections of 1 and 2 types, the second section's types are 2 and 3.
		int l_Type = 1;
		for (int i = 0; i < l_Section; i++) {
			l_Type += m_Sections.get(i).getViewTypeCount();
		}
		return l_Type + m_Sections.get(l_Section).getItemViewType(l_Relative[0]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Header rows cannot be clicked, so the list must ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] l_Relative = new int[1];
		int l_Section = findSection(position, l_Relative);
		if (l_Section < 0 || l_Relative[0] < 0) {
			return false;
		}
		Adapter l_Adapter = m_Sections.get(l_Section);
		// An adapter that is not a ListAdapter has all its rows enabled.
		return !(l_Adapter instanceof ListAdapter) || ((ListAdapter) l_Adapter).isEnabled(l_Relative[0]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] l_Relative = new int[1];
		int l_Section = findSection(position, l_Relative);
		if (l_Relative[0] < 0) {
			return m_Headers.getView(l_Section, convertView, parent);
		}
		return m_Sections.get(l_Section).getView(l_Relative[0], convertView, parent);
	}
}
