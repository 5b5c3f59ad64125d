/*
 * Supplies a single header row showing a server's title and an arrow that collapses or expands the
 * linked NotificationAdapter, keeping the arrow icon in step with that adapter's state.
 */
package fr.norroto.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListTitleAdapter extends BaseAdapter {

	Context context;
	Server mServer;
	NotificationAdapter mParentAdapter;
	LayoutInflater mInflater;

	public ListTitleAdapter(Context context, Server server) {
		this(context, server, null);
	}
	
	public ListTitleAdapter(Context context, Server server, NotificationAdapter adapter) {
		this.context = context;
		this.mServer = server;
		if (adapter != null)
			this.mParentAdapter = adapter;
		
        mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		if (mParentAdapter != null)
			mParentAdapter.getCount();
		// The header is always exactly one row.
		return 1;
	}
	
	public boolean deleteItem (int position) {
		notifyDataSetChanged();
		return true;
	}

	@Override
	public Object getItem(int position) {
		// Every position maps to the server, since the single row stands for it.
		return mServer;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so the icon set below
		// always reflects the current collapse state.
		final View row = mInflater
				.inflate(R.layout.list_header_complex, parent, false);

		((TextView) row.findViewById(R.id.list_header_complex_title))
		.setText(mServer.getTitle());
		
		final ImageView imageView = row.findViewById(R.id.list_header_complex_arrow);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a linked adapter the arrow does nothing and keeps the layout's icon;
				// collapsed shows the up arrow, expanded the down arrow.
				if (mParentAdapter != null) {
					mParentAdapter.collapseExpand();
					if(mParentAdapter.isCollapse())
						imageView.setImageResource(R.drawable.ic_stat_keyboard_arrow_up);
					else
						imageView.setImageResource(R.drawable.ic_stat_keyboard_arrow_down);
				}
			}
		});
		
		if (mParentAdapter != null) {
			if(mParentAdapter.isCollapse())
				imageView.setImageResource(R.drawable.ic_stat_keyboard_arrow_up);
			else
				imageView.setImageResource(R.drawable.ic_stat_keyboard_arrow_down);
		}
		return row;
	}
	
	/**
	 * Lets MergeNotificationAdapter move this header together with its notification rows.
	 */
	public NotificationAdapter getParentAdapter () {
		return mParentAdapter;
	}
}
