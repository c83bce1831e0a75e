/*
 * Wraps the meeting screen's inflated view tree and exposes typed references to its control
 * labels, status texts, a placeholder panel and a LiveKit SurfaceViewRenderer for video. inflate
 * loads the meeting layout and hands the root to bind. bind resolves all ten required children by
 * id in a fixed order and builds the binding only if every one exists; otherwise it throws a
 * NullPointerException naming the first missing view.
 */
package com.jalritec.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalritec.app.R;

import io.livekit.android.renderer.SurfaceViewRenderer;

public final class ActivityMeetingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnLeave;

  @NonNull
  public final TextView btnMic;

  @NonNull
  public final TextView btnScreen;

  @NonNull
  public final TextView btnSpeaker;

  @NonNull
  public final TextView codeLabel;

  @NonNull
  public final TextView hint;

  /**
   * Video surface from the LiveKit library; this class only holds the reference and never
   * initialises it or attaches anything to it.
   */
  @NonNull
  public final SurfaceViewRenderer renderer;

  @NonNull
  public final LinearLayout screenPlaceholder;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView title;

  private ActivityMeetingBinding(@NonNull FrameLayout rootView, @NonNull TextView btnLeave,
      @NonNull TextView btnMic, @NonNull TextView btnScreen, @NonNull TextView btnSpeaker,
      @NonNull TextView codeLabel, @NonNull TextView hint, @NonNull SurfaceViewRenderer renderer,
      @NonNull LinearLayout screenPlaceholder, @NonNull TextView status, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnLeave = btnLeave;
    this.btnMic = btnMic;
    this.btnScreen = btnScreen;
    this.btnSpeaker = btnSpeaker;
    this.codeLabel = codeLabel;
    this.hint = hint;
    this.renderer = renderer;
    this.screenPlaceholder = screenPlaceholder;
    this.status = status;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMeetingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMeetingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used here only to compute layout params; when attachToParent is true the root is
    // added to parent explicitly, so a null parent is valid only with attachToParent false.
    View root = inflater.inflate(R.layout.activity_meeting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMeetingBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup so that a break from this block carries the id of the
    // view that was not found; the order of lookups decides only which missing view gets reported.
    missingId: {
      id = R.id.btnLeave;
      TextView btnLeave = ViewBindings.findChildViewById(rootView, id);
      if (btnLeave == null) {
        break missingId;
      }

      id = R.id.btnMic;
      TextView btnMic = ViewBindings.findChildViewById(rootView, id);
      if (btnMic == null) {
        break missingId;
      }

      id = R.id.btnScreen;
      TextView btnScreen = ViewBindings.findChildViewById(rootView, id);
      if (btnScreen == null) {
        break missingId;
      }

      id = R.id.btnSpeaker;
      TextView btnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeaker == null) {
        break missingId;
      }

      id = R.id.codeLabel;
      TextView codeLabel = ViewBindings.findChildViewById(rootView, id);
      if (codeLabel == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.renderer;
      SurfaceViewRenderer renderer = ViewBindings.findChildViewById(rootView, id);
      if (renderer == null) {
        break missingId;
      }

      id = R.id.screenPlaceholder;
      LinearLayout screenPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (screenPlaceholder == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; any other root type fails here with a
      // ClassCastException rather than the missing-view error.
      return new ActivityMeetingBinding((FrameLayout) rootView, btnLeave, btnMic, btnScreen,
          btnSpeaker, codeLabel, hint, renderer, screenPlaceholder, status, title);
    }
    // getResourceName turns the numeric id into its package-qualified name for the message, so a
    // missing status view is reported by its resource name instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
