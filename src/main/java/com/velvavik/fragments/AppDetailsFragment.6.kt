package com.velvavik.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.util.StaticResources
import com.velvavik.util.WSHelper
import com.velvavik.views.RoundedCornersTransformation
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {
  private var firstLoad = true
  private var nameText: TextView? = null
  private var versionText: TextView? = null
  private var authorText: TextView? = null
  private var shortDescriptionText: TextView? = null

  private var downloadSizeStatusText: TextView? = null
  private var descriptionText: TextView? = null
  private var descriptionContainer: RelativeLayout? = null

  private var iconView: ImageView? = null

  private var articlesContainer: LinearLayout? = null
  private var arrowIcon: ImageView? = null

  private var toolbar: Toolbar? = null
  private var ratingStarsText: TextView? = null
  private var ratingCountText: TextView? = null
  private var dateLabel: TextView? = null
  private var pegiContainer: LinearLayout? = null
  private var pegiText: TextView? = null
  private var badgeContainer: LinearLayout? = null
  private var downloadsLabel: TextView? = null
  private var titleText: TextView? = null
  private var ratingScoreText: TextView? = null
  private var avatarView: ImageView? = null
  private var appInfo: AppInfo? = null
  private var downloadPathAdapter: DownloadPathAdapter? = null
  private var dialogType = -1
  private var app: App? = null

  fun addRelatedPosts() {
    try {
      // With no posts the section is hidden and nothing is added.
      if (appInfo == null || appInfo!!.relatedPosts == null || appInfo!!.relatedPosts!!.size <= 0) {
        articlesContainer!!.visibility = View.GONE
        return
      }
      val smallMargin = StaticResources.dpToPx(8)
      val larggeMargin = StaticResources.dpToPx(10)
      // The screen_type string decides the layout; "phone" gets one post per row, anything else
      // two.
      val isMobile = getString(R.string.screen_type).equals("phone", ignoreCase = true)
      if (isMobile) {
        for (i in 0 until appInfo!!.relatedPosts!!.size) {
          val lParams = LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT
          )
          lParams.setMargins(larggeMargin, smallMargin, larggeMargin, smallMargin)
          articlesContainer!!.addView(createRelatedPostView(appInfo!!.relatedPosts!![i], lParams, articlesContainer!!))
        }
      } else {
        // Two posts per row; an odd last post is paired with a placeholder
        var i = 0
        // Example: 5 posts give 3 rows, the last holding post 5 and a placeholder.
        while (i < appInfo!!.relatedPosts!!.size) {
          val horizontalLayout = LinearLayout(activity!!)
          horizontalLayout.orientation = LinearLayout.HORIZONTAL
          val l1Params = LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT
          )
          horizontalLayout.layoutParams = l1Params
          val l2Params = LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT
          )
          l2Params.setMargins(larggeMargin, smallMargin, larggeMargin, smallMargin)
          // Equal weights split the row into two even halves.
          l2Params.weight = 1f
          val appPost = createRelatedPostView(appInfo!!.relatedPosts!![i], l2Params, horizontalLayout)
          horizontalLayout.addView(appPost)
          i++
          if (i >= appInfo!!.relatedPosts!!.size) {
            horizontalLayout.addView(createPlaceholderView(l2Params, horizontalLayout))
          } else {
            val l3Params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            l3Params.setMargins(larggeMargin, smallMargin, larggeMargin, smallMargin)
            l3Params.weight = 1f
            horizontalLayout.addView(createRelatedPostView(appInfo!!.relatedPosts!![i], l3Params, horizontalLayout))
          }
          articlesContainer!!.addView(horizontalLayout)
          // Second step past the post already paired into this row.
          i++
        }
      }
    } catch (e: Exception) {
      // Any failure while building views is logged and the section keeps whatever rows were added
      // so far.
      e.printStackTrace()
    }
  }

  suspend fun loadSimilarApps() {
    withContext(Dispatchers.IO) {
      if (activity != null) {
        val wsHelper = WSHelper(activity!!)
        // Only fetched once per appInfo; a non-null list, even empty, means done.
        if (appInfo != null && appInfo!!.similares == null) {
          val wsRes = wsHelper.similars(appInfo!!.idPrograma, 10, 0)
          if (!wsRes.error && wsRes.json != null && wsRes.json!!.length > 0) {
            val json = JSONObject(wsRes.json!!)
            // Defaults to 1 when the key is absent; a non-integer value reads as 0 and the data is
            // ignored.
            var success = 1
            if (json.has("success")) {
              success = json.optInt("success", 0)
            }
            var array: JSONArray? = null
            if (json.has("data")) {
              array = json.optJSONArray("data")
            }
            if (success == 1 && array != null) {
              val tmpApps = ArrayList<AppInfo>()
              for (i in 0 until array.length()) {
                val similarApp = AppInfo()
                similarApp.addDataFromJSONObject(array.getJSONObject(i))
                tmpApps.add(similarApp)
              }
              // An empty data array leaves similares null, so the next call requests again.
              if (tmpApps.size > 0) {
                appInfo!!.similares = tmpApps
              }
            }
          } else if (wsRes.error && wsRes.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            // A 404 stores an empty list, so the null check above skips this request from then on;
            // other errors leave it null and a later call tries again.
            appInfo!!.similares = ArrayList()
          }
        }
      }
      // Runs on the main thread after every call, even when there is no activity, no appInfo or
      // the request fails, so loading always continues.
      withContext(Dispatchers.Main) { StartLoadCoroutine(this@AppDetailsFragment) }
    }
  }

  fun bindAppInfo(context: Context?) {
    if (appInfo == null) {
      return
    }
    var dr: Drawable? = null
    if (appInfo!!.packagename != null) {
      dr = StaticResources.hashMapIconos[appInfo!!.packagename] as Drawable?
      if (dr == null) {
        try {
          // Throws when the package is not installed; the icon then comes from the remote URL
          // below.
          dr = context!!.packageManager.getPackageInfo(appInfo!!.packagename!!, 0).applicationInfo.loadIcon(context.packageManager)
        } catch (e: Exception) {
          dr = null
        }
        // A failed lookup stores null, which reads back as null, so the package lookup runs again
        // on every bind until an icon is found.
        StaticResources.hashMapIconos[appInfo!!.packagename!!] = dr
      }
    }
    if (dr != null) {
      iconView?.setImageDrawable(dr)
    } else {
      val transformationRounded = RoundedCornersTransformation(StaticResources.dpToPx(5),0);
      Picasso.get()
          .load(appInfo!!.iconoWithParams)
          .placeholder(R.drawable.ic_launcher)
          .transform(transformationRounded)
          .into(iconView, object : Callback {
            override fun onSuccess() {
              // Scheduled on both success and error, so the transition never waits on a failed
              // image.
              scheduleStartTransition(iconView, context)
            }

            override fun onError(e: Exception) {
              e.printStackTrace()
              scheduleStartTransition(iconView, context)
            }
          })
    }
    if (appInfo!!.nombre != null) {
      nameText!!.text = appInfo!!.nombre
    }
    if (appInfo!!.version != null) {
      versionText!!.text = appInfo!!.version
    }
    if (appInfo!!.autor != null) {
      authorText!!.text = appInfo!!.autor
    }
    if (appInfo!!.descripcioncorta != null) {
      shortDescriptionText!!.text = appInfo!!.descripcioncorta
    }
    if (appInfo!!.tamano != null) {
      // A size that does not parse shows as 0.
      var appSize = 0L
      try {
        if (appInfo!!.tamano != null) {
          appSize = java.lang.Long.parseLong(appInfo!!.tamano!!)
        }
      } catch (e: NumberFormatException) {
        e.printStackTrace()
      }
      downloadSizeStatusText!!.text = StaticResources.sizeFormatted(appSize)
    }
    if (appInfo!!.descripcion != null && appInfo!!.descripcion!!.length > 0) {
      // The flags overload exists only from API 24; older releases use the single-argument form.
      if (Build.VERSION.SDK_INT >= 24) {
        // Newlines become <br /> because HTML parsing collapses them to spaces.
        descriptionText!!.text = Html.fromHtml(appInfo!!.descripcion!!.replace("\n", "<br />"),
           Html.FROM_HTML_MODE_LEGACY)
      } else {
        descriptionText!!.text = Html.fromHtml(appInfo!!.descripcion!!.replace("\n", "<br />"))
      }
      arrowIcon!!.visibility = View.VISIBLE
      descriptionContainer!!.visibility = View.VISIBLE
    } else {
      arrowIcon!!.visibility = View.GONE
      descriptionContainer!!.visibility = View.GONE
    }
    if (appInfo!!.rating == 0) {
      // INVISIBLE keeps the stars' space in the layout, unlike GONE.
      ratingStarsText!!.visibility = View.INVISIBLE
    } else {
      ratingStarsText!!.visibility = View.VISIBLE
      // Rating is in tenths: 45 shows as "4.5".
      ratingStarsText!!.text = (appInfo!!.rating/10.0).toString()
    }
    ratingCountText!!.text = StaticResources.numberFormatted(appInfo!!.rating_count)
    downloadsLabel!!.text = StaticResources.numberFormatted(appInfo!!.descargas)
    if (appInfo!!.pegi != null) {
      pegiText!!.text = appInfo!!.pegi
      pegiContainer!!.visibility = View.VISIBLE
    } else {
      pegiContainer!!.visibility = View.GONE
    }

    // Shown even when rating is 0, as "0.0".
    ratingScoreText!!.text = (appInfo!!.rating/10.0).toString()
    titleText!!.text = java.lang.String.format(getString(R.string.x_reviews), StaticResources.numberFormatted(appInfo!!.rating_count))
    titleText!!.setOnClickListener { v -> onLoadClick(this@AppDetailsFragment,v) }

    // The badge shows only for exactly 1.
    if (appInfo!!.fromUnity == 1) {
      badgeContainer!!.visibility = View.VISIBLE
    } else {
      badgeContainer!!.visibility = View.GONE
    }
  }

  companion object {
    @JvmStatic
    fun loadAppIcon(fragment: AppDetailsFragment, iconView: ImageView, context: Context?,
                    starOne: ImageView, starTwo: ImageView, starThree: ImageView,
                    starFour: ImageView, starFive: View) {
      rateOneStar(fragment, iconView, context, starOne, starTwo, starThree, starFour, starFive)
    }
  }
}
