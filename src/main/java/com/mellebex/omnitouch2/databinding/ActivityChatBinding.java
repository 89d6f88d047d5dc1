/*
 * Binds the chat screen layout to typed view references. Either inflate overload builds the
 * activity_chat tree and passes its root to bind, which looks up six child views by id and hands
 * them, with the root, to the private constructor. A caller gets back either a fully populated
 * instance or an exception naming the first id that could not be found, so no field is ever null
 * after construction. getRoot returns the LinearLayout at the top of the layout.
 */
package com.mellebex.omnitouch2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellebex.omnitouch2.R;

public final class ActivityChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnPlus;

  @NonNull
  public final ImageButton btnSend;

  @NonNull
  public final ImageButton btnVoice;

  @NonNull
  public final EditText etInput;

  @NonNull
  public final LinearLayout inputRow;

  @NonNull
  public final RecyclerView rvChat;

  /**
   * Private, so bind is the only way in and every instance has passed all six null checks.
   */
  private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnPlus,
      @NonNull ImageButton btnSend, @NonNull ImageButton btnVoice, @NonNull EditText etInput,
      @NonNull LinearLayout inputRow, @NonNull RecyclerView rvChat) {
    this.rootView = rootView;
    this.btnPlus = btnPlus;
    this.btnSend = btnSend;
    this.btnVoice = btnVoice;
    this.etInput = etInput;
    this.inputRow = inputRow;
    this.rvChat = rvChat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so its layout params apply to the root, and attaching is done by
    // hand below; parent must be non-null when attachToParent is true, since addView is called on
    // it.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported in the exception.
    int id;
    // Lookups run in field order. If both btn_send and rv_chat are absent, btn_send is the one
    // reported because it is checked first.
    missingId: {
      id = R.id.btn_plus;
      ImageButton btnPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnPlus == null) {
        break missingId;
      }

      id = R.id.btn_send;
      ImageButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btn_voice;
      ImageButton btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.et_input;
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.input_row;
      LinearLayout inputRow = ViewBindings.findChildViewById(rootView, id);
      if (inputRow == null) {
        break missingId;
      }

      id = R.id.rv_chat;
      RecyclerView rvChat = ViewBindings.findChildViewById(rootView, id);
      if (rvChat == null) {
        break missingId;
      }

      // The cast requires the bound root to be a LinearLayout; any other root type fails here with
      // a ClassCastException instead of the missing-view error.
      return new ActivityChatBinding((LinearLayout) rootView, btnPlus, btnSend, btnVoice, etInput,
          inputRow, rvChat);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
