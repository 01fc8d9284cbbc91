/*
 * Holds the arguments for a dialog that shows a list of strings with one current selection, and
 * rebuilds them from a navigation Bundle. fromBundle delegates to SelectArgsReader.read. That
 * reader first fills the optional title, button, colour, dismiss and size fields, using the
 * constructor defaults for missing keys. It then requires selectItems and selectTxt, throwing
 * IllegalArgumentException if either key is absent or holds null. For example, a Bundle with
 * selectItems=["A","B"] and selectTxt="B" succeeds with every optional field at its default, while
 * the same Bundle without selectTxt throws.
 */
package com.meta.box.assist.ui.dialog

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * selectItems and selectTxt have no defaults, so Kotlin callers must always pass them. No check
 * here ties selectTxt to an entry of selectItems.
 */
data class SimpleSelectTxtDialogFragmentArgs(
    val selectItems: Array<String>,
    val selectTxt: String,
    val title: String? = null,
    val leftBtnText: String? = null,
    val rightBtnText: String? = null,
    val showTitle: Boolean = true,
    val showLeftBtn: Boolean = true,
    val showRightBtn: Boolean = true,
    val leftLightBackground: Boolean = false,
    val rightLightBackground: Boolean = true,
    val leftTextColor: Int = 0,
    val rightTextColor: Int = 0,
    val isClickOutsideDismiss: Boolean = true,
    val isBackPressedDismiss: Boolean = true,
    val titleSize:Float = 15f
) : NavArgs {

    /**
     * Optional fields follow the same containsKey-then-default pattern as the constructor
     * defaults. The literals here must be kept in step with those defaults.
     */
    object SelectArgsReader {
        fun read(bundle: Bundle): SimpleSelectTxtDialogFragmentArgs {
            // The class loader is set before any read, so unparceling uses this class's loader.
            bundle.classLoader = SimpleSelectTxtDialogFragmentArgs::class.java.classLoader
            val __title: String? =
                if (bundle.containsKey("title")) bundle.getString("title")
                else null
            val __leftBtnText: String? =
                if (bundle.containsKey("leftBtnText")) bundle.getString("leftBtnText")
                else null
            val __rightBtnText: String? =
                if (bundle.containsKey("rightBtnText")) bundle.getString("rightBtnText")
                else null
            val __showTitle: Boolean =
                if (bundle.containsKey("showTitle")) bundle.getBoolean("showTitle") else true
            val __showLeftBtn: Boolean =
                if (bundle.containsKey("showLeftBtn")) bundle.getBoolean("showLeftBtn") else true
            val __showRightBtn: Boolean =
                if (bundle.containsKey("showRightBtn")) bundle.getBoolean("showRightBtn") else true
            val __leftLightBackground: Boolean =
                if (bundle.containsKey("leftLightBackground")) bundle.getBoolean("leftLightBackground") else false
            val __rightLightBackground: Boolean =
                if (bundle.containsKey("rightLightBackground")) bundle.getBoolean("rightLightBackground") else true
            val __leftTextColor: Int =
                if (bundle.containsKey("leftTextColor")) bundle.getInt("leftTextColor")
                else 0
            val __rightTextColor: Int =
                if (bundle.containsKey("rightTextColor")) bundle.getInt("rightTextColor")
                else 0
            val __isClickOutsideDismiss: Boolean =
                if (bundle.containsKey("isClickOutsideDismiss"))
                    bundle.getBoolean("isClickOutsideDismiss") else true
            val __isBackPressedDismiss: Boolean =
                if (bundle.containsKey("isBackPressedDismiss"))
                    bundle.getBoolean("isBackPressedDismiss") else true
            val __titleSize: Float =
                if (bundle.containsKey("titleSize"))
                    bundle.getFloat("titleSize") else 15f

            // An absent key throws here with a message naming the missing argument, before any
            // null check is made.
            if (!bundle.containsKey("selectItems")) {
                throw IllegalArgumentException("Required argument \"selectItems\" is missing and does not have an android:defaultValue")
            }
            val __selectItems: Array<String>
            // The key is known to exist at this point, so a null from getStringArray means the
            // stored value was null or was not a String array. That case raises the second,
            // non-null error.
            @Suppress("UNCHECKED_CAST")
            __selectItems = bundle.getStringArray("selectItems")
                ?: throw IllegalArgumentException("Argument \"selectItems\" is marked as non-null but was passed a null value.")
            // selectTxt gets the same two-step check. An empty string passes, because only absence
            // or null is rejected.
            if (!bundle.containsKey("selectTxt")) {
                throw IllegalArgumentException("Required argument \"selectTxt\" is missing and does not have an android:defaultValue")
            }
            val __selectTxt: String = bundle.getString("selectTxt")
                ?: throw IllegalArgumentException("Argument \"selectTxt\" is marked as non-null but was passed a null value.")
            // The required values come first, matching their position at the head of the
            // constructor's parameter list.
            return SimpleSelectTxtDialogFragmentArgs(
                __selectItems,
                __selectTxt,
                __title,
                __leftBtnText,
                __rightBtnText,
                __showTitle,
                __showLeftBtn,
                __showRightBtn,
                __leftLightBackground,
                __rightLightBackground,
                __leftTextColor,
                __rightTextColor,
                __isClickOutsideDismiss,
                __isBackPressedDismiss,
                __titleSize
            )
        }
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SimpleSelectTxtDialogFragmentArgs {
            return SelectArgsReader.read(bundle)
        }
    }
}
