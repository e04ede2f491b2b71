/*
 * Activity that only runs BaseActivity's onCreate and adds no behaviour of its own.
 */
package com.zenlafen;

import android.os.Bundle;

public class OutdatedActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

}
