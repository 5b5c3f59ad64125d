package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for androidx.viewbinding.ViewBinding (served only by Google's own repository): the
 * interface that the generated bindings in fr.norroto.library.databinding implement.
 */
public interface ViewBinding {
  View getRoot();
}
