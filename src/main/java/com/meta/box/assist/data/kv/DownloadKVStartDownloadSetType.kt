package com.meta.box.assist.data.kv

import com.google.gson.reflect.TypeToken

import java.util.LinkedHashSet

// 开始下载
class DownloadKVStartDownloadSetType : TypeToken<LinkedHashSet<String>>()
