/*
 * Wraps an MMKV instance in a read-only property and adds no other behavior.
 */
package app.assist.bridge

import com.tencent.mmkv.MMKV

class MmkvStore(val mmkv: MMKV)
