/*
 * Binds the main_pc layout to typed fields. inflate turns the layout into views, and bind looks up
 * the game surface and the five image views under a root that must be a MainLayout. A missing
 * child stops binding with an exception naming the missing id, so every field of a constructed
 * binding is non-null.
 */
package com.tornevex.HouseOfFun.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tornevex.HouseOfFun.GameSurfaceView.GameView;
import com.tornevex.HouseOfFun.MainLayout;
import com.tornevex.HouseOfFun.R;

public final class MainPcBinding implements ViewBinding {
  @NonNull
  private final MainLayout rootView;

  @NonNull
  public final GameView OpenGLView;

  /**
   * The same object as rootView, because bind passes the cast root for both.
   */
  @NonNull
  public final MainLayout mainLayout;

  @NonNull
  public final ImageView pcBackground;

  @NonNull
  public final ImageView pcShadowBottom;

  @NonNull
  public final ImageView pcShadowLeft;

  @NonNull
  public final ImageView pcShadowRight;

  @NonNull
  public final ImageView pcShadowTop;

  /**
   * Private, so instances come only from bind, which has already checked every view.
   */
  private MainPcBinding(@NonNull MainLayout rootView, @NonNull GameView OpenGLView,
      @NonNull MainLayout mainLayout, @NonNull ImageView pcBackground,
      @NonNull ImageView pcShadowBottom, @NonNull ImageView pcShadowLeft,
      @NonNull ImageView pcShadowRight, @NonNull ImageView pcShadowTop) {
    this.rootView = rootView;
    this.OpenGLView = OpenGLView;
    this.mainLayout = mainLayout;
    this.pcBackground = pcBackground;
    this.pcShadowBottom = pcShadowBottom;
    this.pcShadowLeft = pcShadowLeft;
    this.pcShadowRight = pcShadowRight;
    this.pcShadowTop = pcShadowTop;
  }

  @Override
  @NonNull
  public MainLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainPcBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainPcBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflates without attaching and then adds the root by hand, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.main_pc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainPcBinding bind(@NonNull View rootView) {
    // Each lookup that fails breaks out with the id of the missing view.
    int id;
    missingId: {
      id = R.id.OpenGL_View;
      GameView OpenGLView = ViewBindings.findChildViewById(rootView, id);
      if (OpenGLView == null) {
        break missingId;
      }

      // A root of another class fails here with ClassCastException, not with the missing-view
      // exception.
      MainLayout mainLayout = (MainLayout) rootView;

      id = R.id.pcBackground;
      ImageView pcBackground = ViewBindings.findChildViewById(rootView, id);
      if (pcBackground == null) {
        break missingId;
      }

      id = R.id.pcShadowBottom;
      ImageView pcShadowBottom = ViewBindings.findChildViewById(rootView, id);
      if (pcShadowBottom == null) {
        break missingId;
      }

      id = R.id.pcShadowLeft;
      ImageView pcShadowLeft = ViewBindings.findChildViewById(rootView, id);
      if (pcShadowLeft == null) {
        break missingId;
      }

      id = R.id.pcShadowRight;
      ImageView pcShadowRight = ViewBindings.findChildViewById(rootView, id);
      if (pcShadowRight == null) {
        break missingId;
      }

      id = R.id.pcShadowTop;
      ImageView pcShadowTop = ViewBindings.findChildViewById(rootView, id);
      if (pcShadowTop == null) {
        break missingId;
      }

      // Reached only when all six child lookups succeeded.
      return new MainPcBinding((MainLayout) rootView, OpenGLView, mainLayout, pcBackground,
          pcShadowBottom, pcShadowLeft, pcShadowRight, pcShadowTop);
    }
    // id still holds the last id tried, so the message names the first view found missing. The
    // lookup order is OpenGL_View, pcBackground, then the bottom, left, right and top shadows.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
