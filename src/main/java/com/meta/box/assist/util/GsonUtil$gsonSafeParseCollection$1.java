/*
 * TypeToken subclass whose captured type argument is Object.
 */
package com.meta.box.assist.util;

import com.google.gson.reflect.TypeToken;

public final class GsonUtil$gsonSafeParseCollection$1 extends TypeToken<Object> {
}
