/*
 * Holds the display options for a simple two-button dialog and rebuilds them from a navigation
 * argument Bundle. Callers go through fromBundle, which hands the Bundle to ArgsReader.read. That
 * reader looks up each key separately, so any key missing from the Bundle falls back to the
 * constructor's default. For example, a Bundle holding only showTitle=false and titleSize=18f
 * yields null texts, showTitle false, titleSize 18f, and every other field at its default.
 */
package com.meta.box.assist.ui.dialog

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Each default here is repeated as a literal in ArgsReader, so changing one without the other
 * makes constructor-built args differ from Bundle-read ones.
 */
data class SimpleDialogFragmentArgs(
    val title: String? = null,
    val content: String? = null,
    val leftBtnText: String? = null,
    val rightBtnText: String? = null,
    val showTitle: Boolean = true,
    val showContent: Boolean = true,
    val showLeftBtn: Boolean = true,
    val showRightBtn: Boolean = true,
    val leftLightBackground: Boolean = false,
    val rightLightBackground: Boolean = true,
    val leftTextColor: Int = 0,
    val rightTextColor: Int = 0,
    val stateImgRes: Int = 0,
    val isClickOutsideDismiss: Boolean = true,
    val isBackPressedDismiss: Boolean = true,
    val titleSize:Float = 15f

) : NavArgs {

    /**
     * Checking containsKey before each getter is what separates an absent key, which takes the
     * default, from a stored value. A stored false for showTitle therefore stays false instead of
     * becoming true.
     */
    object ArgsReader {
        fun read(bundle: Bundle): SimpleDialogFragmentArgs {
            // The class loader is set before any value is read, so unparceling the Bundle uses
            // this class's loader.
            bundle.classLoader = SimpleDialogFragmentArgs::class.java.classLoader
            // A key that is present but mapped to null still gives null, the same result as an
            // absent key.
            val __title: String? = if (bundle.containsKey("title")) bundle.getString("title")
            else null
            val __content: String? = if (bundle.containsKey("content")) bundle.getString("content")
            else null
            val __leftBtnText: String? =
                if (bundle.containsKey("leftBtnText")) bundle.getString("leftBtnText")
                else null
            val __rightBtnText: String? =
                if (bundle.containsKey("rightBtnText")) bundle.getString("rightBtnText")
                else null
            val __showTitle: Boolean =
                if (bundle.containsKey("showTitle")) bundle.getBoolean("showTitle") else true
            val __showContent: Boolean =
                if (bundle.containsKey("showContent")) bundle.getBoolean("showContent") else true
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
            val __stateImgRes: Int =
                if (bundle.containsKey("stateImgRes")) bundle.getInt("stateImgRes") else 0
            val __isClickOutsideDismiss: Boolean =
                if (bundle.containsKey("isClickOutsideDismiss"))
                    bundle.getBoolean("isClickOutsideDismiss") else true
            val __isBackPressedDismiss: Boolean =
                if (bundle.containsKey("isBackPressedDismiss"))
                    bundle.getBoolean("isBackPressedDismiss") else true
            // A titleSize key holding 20f gives 20f. Without the key the value is 15f, which
            // matches the constructor default.
            val __titleSize: Float =
                if (bundle.containsKey("titleSize"))
                    bundle.getFloat("titleSize") else 15f
            // Arguments are positional, so their order must follow the constructor's parameter
            // order exactly.
            return SimpleDialogFragmentArgs(
                __title,
                __content,
                __leftBtnText,
                __rightBtnText,
                __showTitle,
                __showContent,
                __showLeftBtn,
                __showRightBtn,
                __leftLightBackground,
                __rightLightBackground,
                __leftTextColor,
                __rightTextColor,
                __stateImgRes,
                __isClickOutsideDismiss,
                __isBackPressedDismiss,
                __titleSize
            )
        }
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SimpleDialogFragmentArgs {
            return ArgsReader.read(bundle)
        }
    }
}
