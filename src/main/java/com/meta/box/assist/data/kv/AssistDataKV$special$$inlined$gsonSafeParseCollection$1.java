/*
 * Gson TypeToken capturing HashMap<String, String> for parsing a JSON object.
 */
package com.meta.box.assist.data.kv;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public final class AssistDataKV$special$$inlined$gsonSafeParseCollection$1 extends TypeToken<HashMap<String, String>> {
}
