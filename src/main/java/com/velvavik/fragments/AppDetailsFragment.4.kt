package com.velvavik.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.AppDetailActivity
import com.velvavik.activities.MainActivityScrollable
import com.velvavik.activities.ReviewsActivity
import com.velvavik.activities.VirusTotalReport
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.models.Download
import com.velvavik.models.Update
import com.velvavik.models.User
import com.velvavik.util.StaticResources
import com.velvavik.workers.DownloadApkWorker

/**
 * Vista de la App en General
 */
@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {
    // UI Elements
    private var categoryLabel: TextView? = null
    private var headerImage: ImageView? = null
    private var iconImage: ImageView? = null
    private var openIcon: ImageView? = null
    private var badgeView: ImageView? = null
    private var descriptionText: TextView? = null
    private var readMoreButton: TextView? = null
    private var descriptionContainer2: View? = null
    private var actionView: View? = null
    private var cancelDownloadImage: ImageView? = null
    private var bannerImage: ImageView? = null
    private var reviewContainer: LinearLayout? = null

    // Data
    private var appInfo: AppInfo? = null
    internal var app: App? = null
    private var dialogMsg: String? = null
    private var firstLoad = true
    /**
     * -1 means no rating has been set. updateStars only changes it for an identified user.
     */
    internal var userRating = -1
    internal var update: Update? = null
    internal var galleryCount = 0

    /**
     * Abre la app en General
     */
    private fun openAppDetail(appInfo: AppInfo) {
        // Only these two host activities can show another app's detail. In any other host the call
        // does nothing. MainActivityScrollable also receives the whole AppInfo, while
        // AppDetailActivity gets only the id.
        if (getActivity() != null && getActivity() is MainActivityScrollable) {
            (getActivity() as MainActivityScrollable?)!!.viewAppDetail(
                appInfo, appInfo.idPrograma
            )
        } else if (getActivity() != null && getActivity() is AppDetailActivity) {
            (getActivity() as AppDetailActivity?)!!.viewAppDetail(appInfo.idPrograma)
        }
    }

    /**
     * Actualiza el valor de las estrellas según la valoración indicada,
     * solo si hay un usuario identificado
     */
    private fun updateStars(rating: Int, context: Context) {
        // Stars are painted and userRating stored only for a loaded user with a non-empty id.
        // Without one, nothing changes.
        val urows: User? = User.load(context)
        if ((urows?.id?.length ?: 0) > 0) {
            userRating = rating
            // The five images act as stars one to five in order: header, icon, open icon, badge
            // and banner. A rating of n turns the first n on and the rest off.
            when (rating) {
                5 -> {
                    headerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    iconImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    openIcon!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    badgeView!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    bannerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                }
                // With rating 4, every image except the banner is turned on.
                4 -> {
                    headerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    iconImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    openIcon!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    badgeView!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    bannerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                }
                3 -> {
                    headerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    iconImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    openIcon!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    badgeView!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    bannerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                }
                2 -> {
                    headerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    iconImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    openIcon!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    badgeView!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    bannerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                }
                1 -> {
                    headerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_on
                        )
                    )
                    iconImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    openIcon!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    badgeView!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    bannerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                }
                else -> {
                    // Any value outside 1..5, including the initial -1 and 0, turns all five off.
                    headerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    iconImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    openIcon!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    badgeView!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                    bannerImage!!.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.app_detail_star_off
                        )
                    )
                }
            }
        }
    }

    /**
     * Empieza la descarga de la versión actual de la App
     */
    private fun startDownload(download: Download) {

        // 1) Si hay Update con packagename, se gestiona a partir de él
        if (context != null) {
            // An Update with a package name takes priority. It is enqueued by package name and the
            // method returns, so the download is never completed from appInfo or registered.
            update?.let { u ->
                if (u.packagename != null) {
                    enqueueDownloadWorker(u.packagename!!)
                    return
                }
            }

            // 2) Sino, continuar proceso normal de descarga
            download.completeFromAppInfo(appInfo!!, context!!)
            // A negative id means registration failed, which is handled in the else branch below.
            val downloadId = download.registerDownload(context!!)

            if (downloadId >= 0) {
                // A new worker is enqueued only when none tagged "downloadApkWorker" is running or
                // queued. Otherwise this download is registered but no worker is started for it
                // here.
                if (!UptodownApp.isWorkRunningOrEnqueued("downloadApkWorker")) {
                    // The worker receives the registered id under the key "downloadId".
                    val data = Data.Builder().putInt("downloadId", downloadId)
                    val workRequest =
                        OneTimeWorkRequest.Builder(DownloadApkWorker::class.java)
                            .addTag("downloadApkWorker")
                            .setInputData(data.build())
                            .build()
                    WorkManager.getInstance(
                        context!!
                    ).enqueue(workRequest)
                } else {
                    cancelDownloadImage?.visibility = View.VISIBLE
                    // The toast is shown only when the floating downloads queue is off, so the
                    // user still gets a notice that the app was queued.
                    if (!SettingsPreferences.isFloatingDownloadsQueueActive(
                            context!!
                        )
                    ) Toast.makeText(
                        context!!,
                        String.format(
                            getString(R.string.msg_added_to_downlads_queue),
                            appInfo!!.nombre
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                    if (getActivity() != null && getActivity() is MainActivityScrollable) {
                        (getActivity() as MainActivityScrollable?)!!.launchLoadStatusFloatingQueue()
                    }
                }
            } else {
                // The error text carries the fixed suffix " (41)", and the install button is shown
                // again so the user can retry.
                showMessageDialog(getString(R.string.error_cant_enqueue_download) + " (41)")
                showInstallButton2(context!!)
            }
        }
    }

    /**
     * Abre la vista de reviews con un objeto tipo Intent
     * hacia la clase ReviewsActivity
     */
    private fun openReviews() {
        // The reviews screen gets both the id and the whole AppInfo. requireActivity() throws if
        // the fragment is detached, so this must run while it is attached.
        if (!requireActivity().isFinishing && appInfo != null) {
            val usersActivity =
                Intent(requireActivity(), ReviewsActivity::class.java)
            usersActivity.putExtra("idPrograma", appInfo!!.idPrograma)
            usersActivity.putExtra("appInfo", appInfo)
            startActivity(usersActivity)
            // The transition override runs right after startActivity so it applies to the opening
            // of the reviews screen.
            requireActivity().overridePendingTransition(
                R.anim.left_to_right_in, R.anim.fade_out
            )
        }
    }

    /**
     * Ajusta el ancho de las barras de la sección de las votaciones según el reparto
     * de votos de la App; si no hay votos, oculta la sección
     */
    internal fun updateRatingBars() {
        try {
            // Bars are drawn only when there are votes, a positive width to scale to and a
            // container to hold them. Otherwise the container and the category label are hidden.
            // The rating_count check also keeps the divisions below from dividing by zero.
            if (appInfo == null || appInfo!!.rating_count <= 0 || galleryCount <= 0 || reviewContainer == null) {
                reviewContainer?.visibility = View.GONE
                categoryLabel?.visibility =
                    View.GONE
            } else {
                // Unlike the other four bars, the five-star bar is not looked up inside
                // reviewContainer; it is whatever view actionView holds.
                val star5GraphicInfo =
                    actionView
                val star4GraphicInfo: View = reviewContainer!!.findViewById(
                    R.id.star4_graphical_value_app_detail
                )
                val star3GraphicInfo: View = reviewContainer!!.findViewById(
                    R.id.star3_graphical_value_app_detail
                )
                val star2GraphicInfo: View = reviewContainer!!.findViewById(
                    R.id.star2_graphical_value_app_detail
                )
                val star1GraphicInfo: View = reviewContainer!!.findViewById(
                    R.id.star1_graphical_value_app_detail
                )
                // Every bar has the same 10 dp height; only the width follows the vote share.
                val size = StaticResources.dpToPx(10)
                // Each bar's width is galleryCount times that star's share of all votes. For
                // example, with galleryCount 300, rating_count5 40 and rating_count 100, the bar
                // is 300 * 40 / 100 = 120 px. Multiplying before the integer division keeps small
                // shares from rounding to 0.
                val width5Star =
                    galleryCount * appInfo!!.rating_count5 / appInfo!!.rating_count
                val params5Star = LinearLayout.LayoutParams(width5Star, size)
                star5GraphicInfo!!.layoutParams = params5Star
                val width4Star =
                    galleryCount * appInfo!!.rating_count4 / appInfo!!.rating_count
                val params4Star = LinearLayout.LayoutParams(width4Star, size)
                star4GraphicInfo.layoutParams = params4Star
                val width3Star =
                    galleryCount * appInfo!!.rating_count3 / appInfo!!.rating_count
                val params3Star = LinearLayout.LayoutParams(width3Star, size)
                star3GraphicInfo.layoutParams = params3Star
                val width2Star =
                    galleryCount * appInfo!!.rating_count2 / appInfo!!.rating_count
                val params2Star = LinearLayout.LayoutParams(width2Star, size)
                star2GraphicInfo.layoutParams = params2Star
                val width1Star =
                    galleryCount * appInfo!!.rating_count1 / appInfo!!.rating_count
                val params1Star = LinearLayout.LayoutParams(width1Star, size)
                star1GraphicInfo.layoutParams = params1Star
            }
        } catch (e: Exception) {
            // Any failure while laying out the bars is only logged, so bars already set keep their
            // earlier size.
            e.printStackTrace()
        }
    }

    /**
     * Alterna entre mostrar la descripción completa o recortada a 6 líneas
     */
    private fun toggleDescription() {
        // With no description there is nothing to expand, so the toggle state and the button text
        // stay as they are.
        if (appInfo == null || appInfo!!.descripcion == null || appInfo!!.descripcion!!.length <= 0) {
            return
        }
        // A visible descriptionContainer2 marks the collapsed state. Hiding it goes with removing
        // the line limit and the ellipsis.
        if (descriptionContainer2!!.visibility == View.VISIBLE) {
            readMoreButton!!.setText(R.string.read_less_desc_app_detail)
            descriptionContainer2!!.visibility = View.GONE
            descriptionText!!.maxLines = Int.MAX_VALUE
            descriptionText!!.ellipsize = null
            rotateArrow(R.drawable.vector_arrow_angle_up_blue)
        } else {
            readMoreButton!!.setText(R.string.read_more_desc_app_detail)
            descriptionContainer2!!.visibility = View.VISIBLE
            // Collapsing restores the 6-line limit with an ellipsis at the end, which matches the
            // method description.
            descriptionText!!.maxLines = 6
            descriptionText!!.ellipsize = TextUtils.TruncateAt.END
            rotateArrow(R.drawable.vector_arrow_angle_down)
        }
    }

    /**
     * Abre el informe de VirusTotal de la App
     */
    private fun openVirusTotalReport() {
        // Checking activity for null first keeps the following requireActivity() from throwing
        // when the fragment is detached.
        if (activity == null || requireActivity().isFinishing || appInfo == null) {
            return
        }
        val intentVTScan = Intent(requireActivity(), VirusTotalReport::class.java)
        // The report screen receives the whole AppInfo and no separate id.
        intentVTScan.putExtra("appInfo", appInfo)
        startActivity(intentVTScan)
    }
}
