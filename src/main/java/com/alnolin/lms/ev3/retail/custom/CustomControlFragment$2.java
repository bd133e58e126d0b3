package com.alnolin.lms.ev3.retail.custom;

import android.view.View;

/**
 * Delete button handler: the listener removes the widget that is currently selected.
 */
class CustomControlFragment$2
  implements View.OnClickListener
{
  final CustomControlFragment fragment;

  CustomControlFragment$2(CustomControlFragment paramCustomControlFragment)
  {
    this.fragment = paramCustomControlFragment;
  }

  public void onClick(View paramView)
  {
    this.fragment.listener.onControlDeleted(this.fragment);
  }
}
