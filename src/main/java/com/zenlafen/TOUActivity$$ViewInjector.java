/*
 * Wires the terms-of-use screen's accept and decline buttons to TOUActivity's handler methods. The
 * activity has no view fields, so inject only attaches listeners, and reset has nothing to clear.
 */
package com.zenlafen;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class TOUActivity$$ViewInjector<T extends com.zenlafen.TOUActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The lookup fails if the layout lacks the id, which keeps a button from silently doing
    // nothing.
    view = finder.findRequiredView(source, R.id.accept_button, "method 'onClickAcceptButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClickAcceptButton();
        }
      });
    view = finder.findRequiredView(source, R.id.decline_button, "method 'onClickDeclineButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClickDeclineButton();
        }
      });
  }

  @Override public void reset(T target) {
  }
}
