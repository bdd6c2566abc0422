/*
 * Holds a category's id, name, two flags and parent id, and copies them into and out of an Android
 * Bundle under keys that must match between saveIntoBundle and loadFromBundle for a round trip to
 * restore every field. It also compares a JSONObject's keys with the expected "id" and "nombre"
 * and returns the differences as text.
 */
package com.velvavik.models

import android.os.Bundle
import org.json.JSONObject

class Category {
    var id = 0
    var name: String? = null
    var isFloating = false
    var isChild = false
    var parentCategoryId = 0

    constructor() {}
    constructor(id: Int, name: String?) {
        this.id = id
        this.name = name
    }

    // Reports the JSON keys that are not expected and the expected keys that are absent.
    fun checkFieldsCategoryInfo(
        jsonObjectData: JSONObject
    ): String {
        val result = StringBuilder()
        val list: MutableList<String> = ArrayList()
        list.add("id")
        list.add("nombre")
        try {
            val unusedFields = ArrayList<String>()
            for (key in jsonObjectData.keys()) {
                if (list.contains(key)) {
                    // Matched keys are removed so that only expected keys that never appeared
                    // remain, e.g. keys {id, foo} give "Field unused: foo: …", then "-----", then
                    // "Field missed: nombre".
                    list.remove(key)
                } else {
                    unusedFields.add(key)
                    result.append("Field unused: " + key + ": " + jsonObjectData.get(key))
                    result.append('\n')
                }
            }
            result.append("-----")
            result.append('\n')
            for (field in list) {
                result.append("Field missed: $field")
                result.append('\n')
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result.toString()
    }

    fun loadFromBundle(arg: Bundle) {
        // Absent keys fall back to Bundle defaults: 0, null or false.
        id = arg.getInt("id")
        name = arg.getString("name")
        isFloating = arg.getBoolean("isFloating")
        isChild = arg.getBoolean("isChild")
        parentCategoryId = arg.getInt("parentCategoryId")
    }

    fun saveIntoBundle(): Bundle {
        val bundle = Bundle()
        bundle.putInt("id", id)
        bundle.putString("name", name)
        bundle.putBoolean("isFloating", isFloating)
        bundle.putBoolean("isChild", isChild)
        bundle.putInt("parentCategoryId", parentCategoryId)
        return bundle
    }

    companion object {
        const val COMMUNICATION = 521
        const val TOOLS = 522
        const val GAMES = 523
        const val MULTIMEDIA = 524
        const val PRODUCTIVITY = 525
        const val LIFESTYLE = 607
    }
}
