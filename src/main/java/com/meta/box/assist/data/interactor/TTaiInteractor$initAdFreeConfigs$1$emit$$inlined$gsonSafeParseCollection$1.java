/*
 * Gson TypeToken that keeps the List<? extends AdBlackGemaInfo> type, so a JSON array parses into
 * that list.
 */
package com.meta.box.assist.data.interactor;

import com.google.gson.reflect.TypeToken;
import com.meta.box.assist.data.model.AdBlackGemaInfo;

import java.util.List;

public final class TTaiInteractor$initAdFreeConfigs$1$emit$$inlined$gsonSafeParseCollection$1 extends TypeToken<List<? extends AdBlackGemaInfo>> {
}
