package fr.norroto.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A list row that a choice-mode ListView can check: the state is kept here and handed to every
 * Checkable child, such as the row's CheckedTextView.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private boolean m_f_Checked;

	/**
	 * This constructor lets the layout be inflated from XML.
	 */
	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return m_f_Checked;
	}

	@Override
	public void setChecked(boolean checked) {
		m_f_Checked = checked;
		setCheckedChildren(this, checked);
	}

	@Override
	public void toggle() {
		setChecked(!m_f_Checked);
	}

	private static void setCheckedChildren(ViewGroup group, boolean checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View l_Child = group.getChildAt(i);
			// A Checkable child takes the state itself, so its own children are not searched;
			// other view groups are searched in depth.
			if (l_Child instanceof Checkable) {
				((Checkable) l_Child).setChecked(checked);
			} else if (l_Child instanceof ViewGroup) {
				setCheckedChildren((ViewGroup) l_Child, checked);
			}
		}
	}
}
