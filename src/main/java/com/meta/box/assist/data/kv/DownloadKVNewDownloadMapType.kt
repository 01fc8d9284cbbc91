package com.meta.box.assist.data.kv

import com.google.gson.reflect.TypeToken

import java.util.HashMap

// 下载时间戳
class DownloadKVNewDownloadMapType : TypeToken<HashMap<String, String>>()
