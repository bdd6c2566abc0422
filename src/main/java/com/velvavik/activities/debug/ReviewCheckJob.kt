/*
 * Checks each review object in the JSON array with a fresh Review and passes the result to the
 * ApiChecker callback between two index markers; unlike the app search check it prints no header,
 * so an empty array sends nothing.
 */
package com.velvavik.activities.debug

import com.velvavik.models.Review
import org.json.JSONArray

class ReviewCheckJob {

    suspend fun ReviewCheckJob(apiChecker: ApiChecker, reviewResult: JSONArray) {
        //************************************ Reviews Check *******************************************
        for (i in 0 until reviewResult.length()) {
            val review = Review()
            apiChecker.callback("------$i------")
            apiChecker.callback(review.checkFieldsReviewsInfo(reviewResult.getJSONObject(i)))
            apiChecker.callback("------$i------")
        }
        //************************************ Reviews Check *******************************************
    }
}
