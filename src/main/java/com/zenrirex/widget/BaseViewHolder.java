/*
 * Abstract RecyclerView view holder for subclasses to extend, adding one helper that finds a child
 * of the item view by id.
 */
package com.zenrirex.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings ("unused")
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

  public BaseViewHolder(@NonNull View itemView) {
    super(itemView);
  }

  public <T extends View> T findItemView(int id) {
    return itemView.findViewById(id);
  }
}
