/*
 * Binds IO objects to ListView rows, choosing for each item one of four layouts from bits of its
 * type: a value label, a light-bulb image, an on/off switch or a button. getView inflates the
 * layout or reuses a recycled row through the ViewHolder kept in its tag, then fills it from the
 * item. Switch and button rows write user input back into the same IO object as a requested value
 * plus a flag set to true.
 */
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

public class IOAdapter extends ArrayAdapter<IO> {
	private ArrayList<IO> mList;
	private LayoutInflater mInflater;
	/**
	 * The four type codes must stay 0 to 3, because ListView requires every getItemViewType result
	 * to be below getViewTypeCount, which returns 4.
	 */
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

		// ListView only hands back a recycled row of the same view type, so each branch can cast
		// the tag to the holder it built for that layout.
		switch (getItemViewType(position)) {
		case VIEW_TYPE_LABEL:
			ViewHolder labelHolder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_label, parent,
						false);

				labelHolder = new ViewHolder();
				labelHolder.textView = (TextView) convertView
						.findViewById(R.id.list_label_labelLeft);
				labelHolder.textView2 = (TextView) convertView
						.findViewById(R.id.list_label_labelRight);
				
				convertView.setTag(labelHolder);
			} else {
				labelHolder = (ViewHolder) convertView.getTag();
			}

			final IO iolabel = mList.get(position);

			labelHolder.textView.setText(iolabel.getM_Name());

			// A false status shows an underscore; otherwise a value of 3.0 shows as "3" and 2.5
			// shows as "2.5".
			if (!iolabel.getM_Status ()) {
				labelHolder.textView2.setText("_");
			} else {
				// whole values are shown without a decimal part
				if (iolabel.getM_Value() == (long) iolabel.getM_Value())
					labelHolder.textView2.setText(String.format("%d", (long) iolabel.getM_Value()));
				else
					labelHolder.textView2.setText(String.format("%s", iolabel.getM_Value()));
			}
			
			break;

		case VIEW_TYPE_IMAGE:
			ViewHolder imageHolder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_image, parent,
						false);

				imageHolder = new ViewHolder();
				imageHolder.textView = (TextView) convertView
						.findViewById(R.id.list_image_label);
				imageHolder.imageView = (ImageView) convertView
						.findViewById(R.id.list_image_image);
				convertView.setTag(imageHolder);
			} else {
				imageHolder = (ViewHolder) convertView.getTag();
			}

			final IO ioimg = mList.get(position);

			imageHolder.textView.setText(ioimg.getM_Name());

			// Unknown status gets the undefined bulb; with a known status exactly 0 is off, and
			// any other value, negative included, shows the bulb lit.
			if (!ioimg.getM_Status()) {
				imageHolder.imageView.setImageResource(R.drawable.lightbulb_undef);
			} else {
				if (ioimg.getM_Value() == 0) {
					imageHolder.imageView.setImageResource(R.drawable.lightbulb);
				} else {
					imageHolder.imageView.setImageResource(R.drawable.lightbulb_on);
				}
			}

			break;

		case VIEW_TYPE_SWITCH:

			ViewHolder switchHolder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_switch, parent,
						false);

				switchHolder = new ViewHolder();
				switchHolder.textView = (TextView) convertView
						.findViewById(R.id.list_switch_label);
				switchHolder.compoundButton = (Switch) convertView
						.findViewById(R.id.list_switch_switch);
				convertView.setTag(switchHolder);
				
			} else {
				switchHolder = (ViewHolder) convertView.getTag();
			}

			final IO io = mList.get(position);

			switchHolder.textView.setText(io.getM_Name());

			// A recycled row still holds a listener bound to another IO. It is removed first
			// because setChecked could otherwise fire it and write a set value into the wrong
			// item.
			switchHolder.compoundButton.setOnCheckedChangeListener(null);
			switchHolder.compoundButton
					.setChecked((io.getM_Value() > 0) ? true : false);
			switchHolder.compoundButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// Requests 1 when checked and 0 when not, on the IO bound in this
							// pass.
							io.setM_SetValue((isChecked) ? 1 : 0);
							io.setM_f_SetValue(true);
						}
					});
			break;

		case VIEW_TYPE_BUTTON:

			ViewHolder buttonHolder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_button, parent,
						false);

				buttonHolder = new ViewHolder();
				buttonHolder.textView = (TextView) convertView
						.findViewById(R.id.list_button_label);
				buttonHolder.button = (Button) convertView
						.findViewById(R.id.list_button_button);
				convertView.setTag(buttonHolder);
			} else {
				buttonHolder = (ViewHolder) convertView.getTag();
			}

			final IO ioButton = mList.get(position);

			buttonHolder.textView.setText(ioButton.getM_Name());

			// Bit 4 of the type only picks the caption: type 12 is a button showing "|", and type
			// 8 is a button showing "O".
			buttonHolder.button.setText ((ioButton.getM_Type ()& 4) == 0 ? "O" : "|");
			// Replaced on each bind, so a recycled button acts on its current item; a click always
			// requests value 1.
			buttonHolder.button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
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
		Button button;
		ImageView imageView;
		CompoundButton compoundButton;

	}

	/**
	 * With bit 1 clear, bit 2 gives a label, otherwise bit 8 picks a button over a switch. With
	 * bit 1 set, a clear bit 2 gives an image and a set one a label. So 0 is a switch, 8 a button,
	 * 1 an image, and 2 or 3 a label.
	 */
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
		if (mList == null)
			return 0;
		else
			return mList.size();
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}
}
