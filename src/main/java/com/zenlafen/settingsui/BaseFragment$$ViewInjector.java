/*
 * Binds BaseFragment's four text fields to their views through ButterKnife. inject() looks up each
 * id in the source, casts the view to the field's type and assigns it, and reset() clears the same
 * four fields. BaseFragment.onCreateView reaches inject() through ButterKnife.inject.
 */
package com.zenlafen.settingsui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenlafen.R;

public class BaseFragment$$ViewInjector<T extends com.zenlafen.settingsui.BaseFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the layout lacks the id, so a
    // missing view stops injection instead of leaving a null field.
    view = finder.findRequiredView(source, R.id.editText_firstName, "field 'FirstName'");
    target.FirstName = finder.castView(view, R.id.editText_firstName, "field 'FirstName'");
    view = finder.findRequiredView(source, R.id.editText_lastName, "field 'LastName'");
    target.LastName = finder.castView(view, R.id.editText_lastName, "field 'LastName'");
    view = finder.findRequiredView(source, R.id.editText_phoneNumber, "field 'Phone'");
    target.Phone = finder.castView(view, R.id.editText_phoneNumber, "field 'Phone'");
    view = finder.findRequiredView(source, R.id.fldServIP, "field 'IP'");
    target.IP = finder.castView(view, R.id.fldServIP, "field 'IP'");
  }

  public void reset(T target) {
    target.FirstName = null;
    target.LastName = null;
    target.Phone = null;
    target.IP = null;
  }
}
