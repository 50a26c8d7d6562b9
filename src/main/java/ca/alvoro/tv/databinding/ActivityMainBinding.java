/*
 * Wraps the activity_main layout so its views are reached as typed fields instead of by id
 * lookups. The inflate methods build the view tree from that layout and pass it to bind. bind
 * finds the WebView and two FrameLayouts under the root and builds the instance, and it can also
 * take a tree inflated elsewhere.
 */
package ca.alvoro.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.alvoro.tv.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView boardWebview;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final FrameLayout reconnectingCard;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull WebView boardWebview,
      @NonNull FrameLayout content, @NonNull FrameLayout reconnectingCard) {
    this.rootView = rootView;
    this.boardWebview = boardWebview;
    this.content = content;
    this.reconnectingCard = reconnectingCard;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned tree is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than the parent, which bind
    // needs, so attaching is done by hand afterwards.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so breaking out here leaves id naming the view that was not
    // found for the exception message.
    missingId: {
      id = R.id.board_webview;
      WebView boardWebview = ViewBindings.findChildViewById(rootView, id);
      if (boardWebview == null) {
        break missingId;
      }

      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.reconnecting_card;
      FrameLayout reconnectingCard = ViewBindings.findChildViewById(rootView, id);
      if (reconnectingCard == null) {
        break missingId;
      }

      // The cast requires the layout's root view to be a FrameLayout.
      return new ActivityMainBinding((FrameLayout) rootView, boardWebview, content,
          reconnectingCard);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
