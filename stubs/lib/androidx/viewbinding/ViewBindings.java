package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for androidx.viewbinding.ViewBindings (served only by Google's own repository): finds a
 * view by id among the children of a root view, as the generated bindings call it.
 */
public final class ViewBindings {
  private ViewBindings() {
  }

  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup l_Group = (ViewGroup) rootView;
    for (int i = 0; i < l_Group.getChildCount(); i++) {
      View l_View = l_Group.getChildAt(i).findViewById(id);
      if (l_View != null) {
        return (T) l_View;
      }
    }
    return null;
  }
}
