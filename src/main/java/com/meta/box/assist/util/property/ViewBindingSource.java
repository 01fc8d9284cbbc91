/*
 * Interface exposing a LayoutInflater and a BindingOwner to its callers.
 */
package com.meta.box.assist.util.property;

import android.view.LayoutInflater;

public interface ViewBindingSource {
    LayoutInflater getLayoutInflater();

    BindingOwner getBindingOwner();
}
