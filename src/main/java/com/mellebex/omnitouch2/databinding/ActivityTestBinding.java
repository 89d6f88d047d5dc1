/*
 * Gives typed access to the activity_test screen, whose root is a ScrollView holding fourteen
 * buttons, five EditText inputs and two TextView labels. inflate builds the tree from the layout
 * and delegates to bind. bind resolves each child id in a fixed order and passes all twenty-one
 * views to the private constructor in that same order. The first absent id stops the lookups and
 * becomes a NullPointerException carrying that id's resource name, so a returned instance always
 * has every field set.
 */
package com.mellebex.omnitouch2.databinding;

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

import com.mellebex.omnitouch2.R;

public final class ActivityTestBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type narrows the ViewBinding View to
   * ScrollView so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCheckService;

  @NonNull
  public final Button btnRealTimeTest;

  @NonNull
  public final Button btnTestClick;

  @NonNull
  public final Button btnTestDesensitize;

  @NonNull
  public final Button btnTestEmailInput;

  @NonNull
  public final Button btnTestFieldDetection;

  @NonNull
  public final Button btnTestPasswordInput;

  @NonNull
  public final Button btnTestPhoneInput;

  @NonNull
  public final Button btnTestSmartContent;

  @NonNull
  public final Button btnTestSmartInput;

  @NonNull
  public final Button btnTestStats;

  @NonNull
  public final Button btnTestTextInput;

  @NonNull
  public final Button btnTestUiTree;

  @NonNull
  public final Button btnTestUrlInput;

  @NonNull
  public final EditText etEmailInput;

  @NonNull
  public final EditText etPasswordInput;

  @NonNull
  public final EditText etPhoneInput;

  @NonNull
  public final EditText etTestInput;

  @NonNull
  public final EditText etUrlInput;

  @NonNull
  public final TextView tvRealTimeInfo;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so only bind creates instances. The long parameter list must match the argument order
   * at the return in bind one for one; a swap between two fields of the same type would compile
   * without error and bind the wrong view.
   */
  private ActivityTestBinding(@NonNull ScrollView rootView, @NonNull Button btnCheckService,
      @NonNull Button btnRealTimeTest, @NonNull Button btnTestClick,
      @NonNull Button btnTestDesensitize, @NonNull Button btnTestEmailInput,
      @NonNull Button btnTestFieldDetection, @NonNull Button btnTestPasswordInput,
      @NonNull Button btnTestPhoneInput, @NonNull Button btnTestSmartContent,
      @NonNull Button btnTestSmartInput, @NonNull Button btnTestStats,
      @NonNull Button btnTestTextInput, @NonNull Button btnTestUiTree,
      @NonNull Button btnTestUrlInput, @NonNull EditText etEmailInput,
      @NonNull EditText etPasswordInput, @NonNull EditText etPhoneInput,
      @NonNull EditText etTestInput, @NonNull EditText etUrlInput,
      @NonNull TextView tvRealTimeInfo, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnCheckService = btnCheckService;
    this.btnRealTimeTest = btnRealTimeTest;
    this.btnTestClick = btnTestClick;
    this.btnTestDesensitize = btnTestDesensitize;
    this.btnTestEmailInput = btnTestEmailInput;
    this.btnTestFieldDetection = btnTestFieldDetection;
    this.btnTestPasswordInput = btnTestPasswordInput;
    this.btnTestPhoneInput = btnTestPhoneInput;
    this.btnTestSmartContent = btnTestSmartContent;
    this.btnTestSmartInput = btnTestSmartInput;
    this.btnTestStats = btnTestStats;
    this.btnTestTextInput = btnTestTextInput;
    this.btnTestUiTree = btnTestUiTree;
    this.btnTestUrlInput = btnTestUrlInput;
    this.etEmailInput = etEmailInput;
    this.etPasswordInput = etPasswordInput;
    this.etPhoneInput = etPhoneInput;
    this.etTestInput = etTestInput;
    this.etUrlInput = etUrlInput;
    this.tvRealTimeInfo = tvRealTimeInfo;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the ScrollView root gets no layout params from a container and
    // is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for its layout params, with attaching left to the step below.
    // Calling with attachToParent true and a null parent fails on addView.
    View root = inflater.inflate(R.layout.activity_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a lookup failure still leaves the root added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityTestBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported in the exception.
    int id;
    // Ids are checked in alphabetical order: btn_ first, then et_, then tv_. With several views
    // missing, the alphabetically first is reported; if btn_test_stats and et_url_input are both
    // absent, btn_test_stats is named.
    missingId: {
      id = R.id.btn_check_service;
      // findChildViewById is generic and takes its type from the local variable. A view that has
      // the right id but a different class, such as a TextView under btn_check_service, fails with
      // a ClassCastException here rather than reaching the null check.
      Button btnCheckService = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckService == null) {
        break missingId;
      }

      id = R.id.btn_real_time_test;
      Button btnRealTimeTest = ViewBindings.findChildViewById(rootView, id);
      if (btnRealTimeTest == null) {
        break missingId;
      }

      id = R.id.btn_test_click;
      Button btnTestClick = ViewBindings.findChildViewById(rootView, id);
      if (btnTestClick == null) {
        break missingId;
      }

      id = R.id.btn_test_desensitize;
      Button btnTestDesensitize = ViewBindings.findChildViewById(rootView, id);
      if (btnTestDesensitize == null) {
        break missingId;
      }

      id = R.id.btn_test_email_input;
      Button btnTestEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (btnTestEmailInput == null) {
        break missingId;
      }

      id = R.id.btn_test_field_detection;
      Button btnTestFieldDetection = ViewBindings.findChildViewById(rootView, id);
      if (btnTestFieldDetection == null) {
        break missingId;
      }

      id = R.id.btn_test_password_input;
      Button btnTestPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (btnTestPasswordInput == null) {
        break missingId;
      }

      id = R.id.btn_test_phone_input;
      Button btnTestPhoneInput = ViewBindings.findChildViewById(rootView, id);
      if (btnTestPhoneInput == null) {
        break missingId;
      }

      id = R.id.btn_test_smart_content;
      Button btnTestSmartContent = ViewBindings.findChildViewById(rootView, id);
      if (btnTestSmartContent == null) {
        break missingId;
      }

      id = R.id.btn_test_smart_input;
      Button btnTestSmartInput = ViewBindings.findChildViewById(rootView, id);
      if (btnTestSmartInput == null) {
        break missingId;
      }

      id = R.id.btn_test_stats;
      Button btnTestStats = ViewBindings.findChildViewById(rootView, id);
      if (btnTestStats == null) {
        break missingId;
      }

      id = R.id.btn_test_text_input;
      Button btnTestTextInput = ViewBindings.findChildViewById(rootView, id);
      if (btnTestTextInput == null) {
        break missingId;
      }

      id = R.id.btn_test_ui_tree;
      Button btnTestUiTree = ViewBindings.findChildViewById(rootView, id);
      if (btnTestUiTree == null) {
        break missingId;
      }

      id = R.id.btn_test_url_input;
      Button btnTestUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (btnTestUrlInput == null) {
        break missingId;
      }

      // The five EditText lookups only check presence. Input types and hints come from the layout,
      // not from this code.
      id = R.id.et_email_input;
      EditText etEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (etEmailInput == null) {
        break missingId;
      }

      id = R.id.et_password_input;
      EditText etPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (etPasswordInput == null) {
        break missingId;
      }

      id = R.id.et_phone_input;
      EditText etPhoneInput = ViewBindings.findChildViewById(rootView, id);
      if (etPhoneInput == null) {
        break missingId;
      }

      id = R.id.et_test_input;
      EditText etTestInput = ViewBindings.findChildViewById(rootView, id);
      if (etTestInput == null) {
        break missingId;
      }

      id = R.id.et_url_input;
      EditText etUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (etUrlInput == null) {
        break missingId;
      }

      id = R.id.tv_real_time_info;
      TextView tvRealTimeInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvRealTimeInfo == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The root must be a ScrollView; any other root type throws a ClassCastException even when
      // every child was found.
      return new ActivityTestBinding((ScrollView) rootView, btnCheckService, btnRealTimeTest,
          btnTestClick, btnTestDesensitize, btnTestEmailInput, btnTestFieldDetection,
          btnTestPasswordInput, btnTestPhoneInput, btnTestSmartContent, btnTestSmartInput,
          btnTestStats, btnTestTextInput, btnTestUiTree, btnTestUrlInput, etEmailInput,
          etPasswordInput, etPhoneInput, etTestInput, etUrlInput, tvRealTimeInfo, tvStatus);
    }
    // id still holds the value set just before the failed lookup, so getResourceName returns a
    // name in package:type/entry form, for example one ending in id/tv_status when the last lookup
    // failed.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is signalled as a NullPointerException, so callers wanting to handle it must
    // catch that type; no dedicated exception exists here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
