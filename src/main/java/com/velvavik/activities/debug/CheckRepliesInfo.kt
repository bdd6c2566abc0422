package com.velvavik.activities.debug

import com.velvavik.models.Review
import org.json.JSONArray

class CheckRepliesInfo (private val jsonArrayCategories: JSONArray, private val checker: ApiChecker) {

    suspend operator fun invoke() {

        // Prints no header of its own; an empty array prints nothing.
        for (i in 0 until jsonArrayCategories.length()) {
            // A new Review checks each reply.
            val review = Review()
            checker.callback("------$i------") //Separamos por valores
            checker.callback(review.checkFieldsRepliesInfo(jsonArrayCategories.getJSONObject(i))) // Atención, lo hacemos uno a uno.
            checker.callback("------$i------") //Separamos por valores
        }

    }



}
