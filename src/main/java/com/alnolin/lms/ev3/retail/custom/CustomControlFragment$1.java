package com.alnolin.lms.ev3.retail.custom;

import android.view.View;

/**
 * Save button handler: passes the fragment to its listener so the listener can build the widget
 * from it.
 */
class CustomControlFragment$1
  implements View.OnClickListener
{
  final CustomControlFragment fragment;

  CustomControlFragment$1(CustomControlFragment paramCustomControlFragment)
  {
    this.fragment = paramCustomControlFragment;
  }

  public void onClick(View paramView)
  {
    this.fragment.listener.onControlSaved(this.fragment);
  }
}
