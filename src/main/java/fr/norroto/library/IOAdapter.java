package fr.norroto.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import fr.norroto.library.device.IO;

import java.util.ArrayList;

/**
 * Shows each IO as one of four row layouts, chosen from its type bits by getItemViewType. The type
 * ids must stay within 0..3 to match getViewTypeCount.
 */
public class IOAdapter extends ArrayAdapter<IO> {
	private ArrayList<IO> mList;
	private LayoutInflater mInflater;
	private final int VIEW_TYPE_LABEL = 0;
	private final int VIEW_TYPE_BUTTON = 1;
	private final int VIEW_TYPE_SWITCH = 2;
	private final int VIEW_TYPE_IMAGE = 3;

	public IOAdapter(Context context, int textViewResourceId,
			ArrayList<IO> iolist) {
		super(context, textViewResourceId, iolist);
		this.mList = iolist;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		switch (getItemViewType(position)) {
		case VIEW_TYPE_LABEL:
			ViewHolder label;

			// Reusing convertView works only because the list recycles rows by view type, so a
			// recycled row always carries the holder for this same layout.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_label, parent,
						false);

				label = new ViewHolder();
				label.textView = (TextView) convertView
						.findViewById(R.id.list_label_labelLeft);
				label.textView2 = (TextView) convertView
						.findViewById(R.id.list_label_labelRight);
				
				convertView.setTag(label);
			} else {
				label = (ViewHolder) convertView.getTag();
			}

			final IO iolabel = mList.get(position);

			label.textView.setText(iolabel.getM_Name());

			// A false status means the value is unknown, so "_" is shown instead of a number, for
			// example 3.0 as "3" or 2.5 as "2.5".
			if (!iolabel.getM_Status ()) {
				label.textView2.setText("_");
			} else {
				// whole values are shown without a decimal part
				if (iolabel.getM_Value() == (long) iolabel.getM_Value())
					label.textView2.setText(String.format("%d", (long) iolabel.getM_Value()));
				else
					label.textView2.setText(String.format("%s", iolabel.getM_Value()));
			}
			
			break;

		case VIEW_TYPE_IMAGE:
			ViewHolder viewholder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_image, parent,
						false);

				viewholder = new ViewHolder();
				viewholder.textView = (TextView) convertView
						.findViewById(R.id.list_image_label);
				viewholder.imageView = (ImageView) convertView
						.findViewById(R.id.list_image_image);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}

			final IO ioimg = mList.get(position);

			viewholder.textView.setText(ioimg.getM_Name());

			if (!ioimg.getM_Status()) {
				viewholder.imageView.setImageResource(R.drawable.lightbulb_undef);
			} else {
				// Only exactly 0 shows the bulb off; any other value, negative included, shows it
				// lit.
				if (ioimg.getM_Value() == 0) {
					viewholder.imageView.setImageResource(R.drawable.lightbulb);
				} else {
					viewholder.imageView.setImageResource(R.drawable.lightbulb_on);
				}
			}

			break;

		case VIEW_TYPE_SWITCH:

			ViewHolder viewholder3;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_switch, parent,
						false);

				viewholder3 = new ViewHolder();
				viewholder3.textView = (TextView) convertView
						.findViewById(R.id.list_switch_label);
				viewholder3.compoundButton = (Switch) convertView
						.findViewById(R.id.list_switch_switch);
				convertView.setTag(viewholder3);
				
			} else {
				viewholder3 = (ViewHolder) convertView.getTag();
			}

			final IO io = mList.get(position);

			viewholder3.textView.setText(io.getM_Name());

			// The listener is detached before setChecked. Otherwise a recycled row's old listener,
			// bound to another IO, would fire on this programmatic change and record a set request
			// for that IO.
			viewholder3.compoundButton.setOnCheckedChangeListener(null);
			// Only values above 0 check the switch, so 0 and negatives show it off.
			viewholder3.compoundButton
					.setChecked((io.getM_Value() > 0) ? true : false);
			viewholder3.compoundButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// A user toggle records a request, with value 1 or 0 plus the flag.
							// The displayed value itself is not changed here.
							io.setM_SetValue((isChecked) ? 1 : 0);
							io.setM_f_SetValue(true);
						}
					});
			break;

		case VIEW_TYPE_BUTTON:

			ViewHolder viewholder2;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_button, parent,
						false);

				viewholder2 = new ViewHolder();
				viewholder2.textView = (TextView) convertView
						.findViewById(R.id.list_button_label);
				viewholder2.buton = (Button) convertView
						.findViewById(R.id.list_button_button);
				convertView.setTag(viewholder2);
			} else {
				viewholder2 = (ViewHolder) convertView.getTag();
			}

			final IO ioButton = mList.get(position);

			viewholder2.textView.setText(ioButton.getM_Name());

			// Bit 4 of the type selects only the caption, "O" when clear and "|" when set.
			viewholder2.buton.setText ((ioButton.getM_Type ()& 4) == 0 ? "O" : "|");
			viewholder2.buton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Every click requests value 1; no click ever requests 0.
					ioButton.setM_SetValue(1);
					ioButton.setM_f_SetValue(true);
				}
			});
			break;
		}
		return convertView;
	}

	static class ViewHolder {
		TextView textView;
		TextView textView2;
		Button buton;
		ImageView imageView;
		CompoundButton compoundButton;

	}

	@Override
	public int getItemViewType(int position) {
		IO io = mList.get(position);

		if ((io.getM_Type() & 1) == 0) {
			if ((io.getM_Type() & 2) == 0) {
				if ((io.getM_Type() & 8) == 0)
					return VIEW_TYPE_SWITCH;
				else
					return VIEW_TYPE_BUTTON;
			} else {
				return VIEW_TYPE_LABEL;
			}
		}
		else {
			if((io.getM_Type() & 2) == 0)
				return VIEW_TYPE_IMAGE;
		}
		return VIEW_TYPE_LABEL;

	}

	@Override
	public int getCount() {
		// With a null list the adapter has zero rows.
		if (mList == null)
			return 0;
		else
			return mList.size();
	}

	@Override
	public int getViewTypeCount() {
		// This must equal the number of VIEW_TYPE constants. A merging adapter offsets later
		// pieces' type ids by this count.
		return 4;
	}
}
