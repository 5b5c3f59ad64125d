/*
 * Binds the multiview layout, whose views are added straight into a caller-supplied parent rather
 * than under a root of their own. inflate attaches the layout to that parent and then hands the
 * parent to bind, so getRoot returns the parent, typed only as View. bind looks up five required
 * children in a fixed order and fails on the first absent one.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.PageControlView;
import fr.norroto.library.R;

public final class MultiviewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout multiviewContentScroll;

  @NonNull
  public final HorizontalScrollView multiviewHorizontalScroll;

  @NonNull
  public final PageControlView multiviewPageControl;

  @NonNull
  public final LinearLayout multiviewPageLayout;

  @NonNull
  public final TextView multiviewTitle;

  private MultiviewBinding(@NonNull View rootView,
      @NonNull LinearLayout multiviewContentScroll,
      @NonNull HorizontalScrollView multiviewHorizontalScroll,
      @NonNull PageControlView multiviewPageControl, @NonNull LinearLayout multiviewPageLayout,
      @NonNull TextView multiviewTitle) {
    this.rootView = rootView;
    this.multiviewContentScroll = multiviewContentScroll;
    this.multiviewHorizontalScroll = multiviewHorizontalScroll;
    this.multiviewPageControl = multiviewPageControl;
    this.multiviewPageLayout = multiviewPageLayout;
    this.multiviewTitle = multiviewTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MultiviewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The explicit check turns a null parent into a NullPointerException named "parent" before the
    // inflater runs. There is no overload that inflates without a parent.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so the lookups in bind must
    // search parent rather than a returned root.
    inflater.inflate(R.layout.multiview, parent);
    return bind(parent);
  }

  @NonNull
  public static MultiviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each lookup so that, on a break, it holds the ID whose view was
    // missing. For example, if only the title is absent, the four earlier lookups succeed and the
    // message names R.id.multiview_title.
    missingId: {
      id = R.id.multiview_content_scroll;
      LinearLayout multiviewContentScroll = ViewBindings.findChildViewById(rootView, id);
      if (multiviewContentScroll == null) {
        break missingId;
      }

      id = R.id.multiview_horizontal_scroll;
      HorizontalScrollView multiviewHorizontalScroll = ViewBindings.findChildViewById(rootView, id);
      if (multiviewHorizontalScroll == null) {
        break missingId;
      }

      id = R.id.multiview_page_control;
      PageControlView multiviewPageControl = ViewBindings.findChildViewById(rootView, id);
      if (multiviewPageControl == null) {
        break missingId;
      }

      id = R.id.multiview_page_layout;
      LinearLayout multiviewPageLayout = ViewBindings.findChildViewById(rootView, id);
      if (multiviewPageLayout == null) {
        break missingId;
      }

      id = R.id.multiview_title;
      TextView multiviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (multiviewTitle == null) {
        break missingId;
      }

      return new MultiviewBinding(rootView, multiviewContentScroll, multiviewHorizontalScroll,
          multiviewPageControl, multiviewPageLayout, multiviewTitle);
    }
    // getResourceName gives the full package:type/entry name of the ID. A missing view raises a
    // NullPointerException instead of producing a partly filled binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
