/*
 * Binds one chat message row, inflated from item_chat_message with a LinearLayout root, to typed
 * references for its user bubble, agent bubble and result card, together with their text, time,
 * image and container views. The inflate overloads create the row and defer to bind. bind looks up
 * all twelve children by id and either constructs the binding or throws, naming the first missing
 * id. Every bound row therefore carries both bubbles and the card at once; no instance ever holds
 * a partial set.
 */
package com.mellebex.omnitouch2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellebex.omnitouch2.R;

/**
 * item_chat_message.xml 对应的ViewBinding。
 */
public final class ItemChatMessageBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot, which narrows the return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bubbleAgent;

  @NonNull
  public final LinearLayout bubbleUser;

  @NonNull
  public final LinearLayout cardResult;

  /**
   * This field and containerChips are plain LinearLayouts whose children are not bound here, so
   * content placed inside them is reached only through these containers.
   */
  @NonNull
  public final LinearLayout containerCardItems;

  @NonNull
  public final LinearLayout containerChips;

  @NonNull
  public final ImageView ivUserImage;

  @NonNull
  public final TextView tvAgentMessage;

  @NonNull
  public final TextView tvAgentTime;

  @NonNull
  public final TextView tvCardFooter;

  @NonNull
  public final TextView tvCardTitle;

  @NonNull
  public final TextView tvUserMessage;

  @NonNull
  public final TextView tvUserTime;

  /**
   * Private, so every instance comes from bind with all twelve views non-null. Parameter order
   * must match the argument order at the construction in bind.
   */
  private ItemChatMessageBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bubbleAgent, @NonNull LinearLayout bubbleUser,
      @NonNull LinearLayout cardResult, @NonNull LinearLayout containerCardItems,
      @NonNull LinearLayout containerChips, @NonNull ImageView ivUserImage,
      @NonNull TextView tvAgentMessage, @NonNull TextView tvAgentTime,
      @NonNull TextView tvCardFooter, @NonNull TextView tvCardTitle,
      @NonNull TextView tvUserMessage, @NonNull TextView tvUserTime) {
    this.rootView = rootView;
    this.bubbleAgent = bubbleAgent;
    this.bubbleUser = bubbleUser;
    this.cardResult = cardResult;
    this.containerCardItems = containerCardItems;
    this.containerChips = containerChips;
    this.ivUserImage = ivUserImage;
    this.tvAgentMessage = tvAgentMessage;
    this.tvAgentTime = tvAgentTime;
    this.tvCardFooter = tvCardFooter;
    this.tvCardTitle = tvCardTitle;
    this.tvUserMessage = tvUserMessage;
    this.tvUserTime = tvUserTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the row gets no layout params from a list. The three-argument
    // form, given the parent and false, is the one that applies the parent's params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false here; attachToParent only controls the manual addView below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_chat_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatMessageBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported in the exception.
    int id;
    // Checks run in alphabetical id order, so if tv_user_time and bubble_user are both missing,
    // bubble_user is the one reported.
    missingId: {
      id = R.id.bubble_agent;
      LinearLayout bubbleAgent = ViewBindings.findChildViewById(rootView, id);
      if (bubbleAgent == null) {
        break missingId;
      }

      id = R.id.bubble_user;
      LinearLayout bubbleUser = ViewBindings.findChildViewById(rootView, id);
      if (bubbleUser == null) {
        break missingId;
      }

      id = R.id.card_result;
      LinearLayout cardResult = ViewBindings.findChildViewById(rootView, id);
      if (cardResult == null) {
        break missingId;
      }

      id = R.id.container_card_items;
      LinearLayout containerCardItems = ViewBindings.findChildViewById(rootView, id);
      if (containerCardItems == null) {
        break missingId;
      }

      id = R.id.container_chips;
      LinearLayout containerChips = ViewBindings.findChildViewById(rootView, id);
      if (containerChips == null) {
        break missingId;
      }

      id = R.id.iv_user_image;
      // The generic lookup takes its type from this ImageView local. A view with this id but
      // another class throws a ClassCastException on assignment, before the null check.
      ImageView ivUserImage = ViewBindings.findChildViewById(rootView, id);
      if (ivUserImage == null) {
        break missingId;
      }

      id = R.id.tv_agent_message;
      TextView tvAgentMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvAgentMessage == null) {
        break missingId;
      }

      id = R.id.tv_agent_time;
      TextView tvAgentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvAgentTime == null) {
        break missingId;
      }

      id = R.id.tv_card_footer;
      TextView tvCardFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvCardFooter == null) {
        break missingId;
      }

      id = R.id.tv_card_title;
      TextView tvCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCardTitle == null) {
        break missingId;
      }

      id = R.id.tv_user_message;
      TextView tvUserMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvUserMessage == null) {
        break missingId;
      }

      id = R.id.tv_user_time;
      TextView tvUserTime = ViewBindings.findChildViewById(rootView, id);
      if (tvUserTime == null) {
        break missingId;
      }

      // The row root must itself be a LinearLayout; any other root type throws a
      // ClassCastException even though every child lookup succeeded.
      return new ItemChatMessageBinding((LinearLayout) rootView, bubbleAgent, bubbleUser,
          cardResult, containerCardItems, containerChips, ivUserImage, tvAgentMessage, tvAgentTime,
          tvCardFooter, tvCardTitle, tvUserMessage, tvUserTime);
    }
    // id still holds the id whose lookup returned null, because each assignment to id comes just
    // before its own check.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
