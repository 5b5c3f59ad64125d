/*
 * Binds the splash screen layout: a LinearLayout root with one required ImageView. Every path
 * through inflate ends in bind, which resolves the image view and raises a NullPointerException
 * naming its resource ID when it is absent. Otherwise bind casts the root and returns the binding.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class SplashScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView splashImage;

  private SplashScreenBinding(@NonNull LinearLayout rootView, @NonNull ImageView splashImage) {
    this.rootView = rootView;
    this.splashImage = splashImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SplashScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only for layout params. Attachment is done by the addView below, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.splash_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashScreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.splashImage;
      ImageView splashImage = ViewBindings.findChildViewById(rootView, id);
      if (splashImage == null) {
        break missingId;
      }

      // The root cast comes after the lookup, so a missing image is reported before a wrong root
      // type would be.
      return new SplashScreenBinding((LinearLayout) rootView, splashImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
