/*
 * Gives Gson the ResIdBean type used to read stored download records.
 */
package com.meta.box.assist.data.kv

import com.google.gson.reflect.TypeToken
import com.meta.box.assist.function.analytics.resid.ResIdBean

class AnalyticKVDownloadResIdBeanType : TypeToken<ResIdBean>()
