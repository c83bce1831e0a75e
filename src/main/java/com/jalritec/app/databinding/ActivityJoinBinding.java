/*
 * Wraps the join screen's inflated view tree and gives typed, non-null references to its button,
 * two text inputs and message view. Callers either inflate the join layout through inflate, which
 * then calls bind, or pass an already inflated root straight to bind. bind looks up each required
 * child by id and throws a NullPointerException naming the first one it cannot find.
 */
package com.jalritec.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalritec.app.R;

public final class ActivityJoinBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnJoin;

  @NonNull
  public final EditText code;

  @NonNull
  public final TextView msg;

  @NonNull
  public final EditText name;

  private ActivityJoinBinding(@NonNull ScrollView rootView, @NonNull Button btnJoin,
      @NonNull EditText code, @NonNull TextView msg, @NonNull EditText name) {
    this.rootView = rootView;
    this.btnJoin = btnJoin;
    this.code = code;
    this.msg = msg;
    this.name = name;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityJoinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityJoinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false lets the inflater take layout params from
    // parent without adding the view; the view is added by hand below only when attachToParent
    // asks for it.
    View root = inflater.inflate(R.layout.activity_join, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityJoinBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so breaking out of this labeled block leaves id
    // pointing at the first missing view; e.g. a layout lacking msg reports msg even though
    // btnJoin and code were found.
    missingId: {
      id = R.id.btnJoin;
      Button btnJoin = ViewBindings.findChildViewById(rootView, id);
      if (btnJoin == null) {
        break missingId;
      }

      id = R.id.code;
      EditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.msg;
      TextView msg = ViewBindings.findChildViewById(rootView, id);
      if (msg == null) {
        break missingId;
      }

      id = R.id.name;
      EditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      return new ActivityJoinBinding((ScrollView) rootView, btnJoin, code, msg, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
