/*
 * Stand-in for the shaded Gson's TypeToken (com.dorvovel.ble_config_sdk.google.gson.reflect): a
 * subclass keeps its generic type at runtime, or the type is given. Ships with the main code.
 */
package com.dorvovel.ble_config_sdk.google.gson.reflect

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

open class TypeToken<T> {
    val type: Type

    /** For subclasses: the type argument they give TypeToken. */
    protected constructor() {
        type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
    }

    constructor(type: Type) {
        this.type = type
    }
}
