package com.meta.box.assist.data.kv

import com.google.gson.reflect.TypeToken
import com.meta.box.assist.data.model.GameCrashInfo

import java.util.HashMap

//异常信息
class AnalyticKVGameCrashRecordMapType : TypeToken<HashMap<String, GameCrashInfo>>()
