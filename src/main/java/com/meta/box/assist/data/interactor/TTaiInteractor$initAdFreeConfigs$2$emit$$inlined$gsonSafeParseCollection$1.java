/*
 * Gson TypeToken capturing List<? extends String> for parsing a JSON string array.
 */
package com.meta.box.assist.data.interactor;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class TTaiInteractor$initAdFreeConfigs$2$emit$$inlined$gsonSafeParseCollection$1 extends TypeToken<List<? extends String>> {
}
