/*
 * Shows goods records as list rows of text fields and an optional thumbnail, with each record a
 * map read through the column names passed to setKeywords. getView fills recycled rows through
 * ViewHolder, using display flags read once from private preferences plus two permission flags
 * that applyConfig sets. togglePicMode animates the thumbnail width of the rows on screen, so
 * setListView must be called before it. loadGoods clears Glide's disk and memory caches and the
 * image requests of the visible rows, then rebinds the rows. setKeywords must supply a non-empty
 * array before any item is added with deduplication on, or before any row is bound or clicked.
 */
package adapter

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.ImageDetail
import flow.FlowWarp
import flow.FlowConsumers
import kotlinx.coroutines.Dispatchers
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.Request
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.PrefsHelper
import views.XListView

/**
 * Binds a list of goods maps to rows; the activity supplies the inflater, the preferences, the
 * lifecycle used by loadGoods and the context for starting ImageDetail.
 */
class GoodsListAdapter(private val context: BaseActivity) : BaseAdapter() {

    private val items: MutableList<Map<String, Any>> = ArrayList()
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var keywords = arrayOf<String>()
    /**
     * The thumbnail width is a quarter of the shorter screen side, so it does not change with
     * rotation; for a 1080x2340 screen it is 270 px.
     */
    private val itemWidth: Int = context.resources.displayMetrics.widthPixels.coerceAtMost(context.resources.displayMetrics.heightPixels)

    private var showStock: Boolean = PrefsHelper.getPrivateSpValue(context, "showstock", true) as Boolean
    private var showAvailable: Boolean = PrefsHelper.getPrivateSpValue(context, "isshowvail", false) as Boolean
    /**
     * When true, addItem drops any item whose keywords[0] value is already in the list.
     */
    private var dedupeItems = false
    private var showPictures = PrefsHelper.getPrivateSpValue(context, "goodspicmode", true) as Boolean
    private var listView: XListView? = null
    /**
     * Both permission flags stay false until applyConfig sets them from the "ordergoods"
     * permission map.
     */
    private var showRecentPrice = false
    private var canViewCost = false

    init {
        val config = BillLoader(context, "ordergoods")
        config.load(::applyConfig)
    }

    /**
     * Casts each entry straight to Boolean, so the map must hold both keys with Boolean values.
     */
    private fun applyConfig(b: BillLoader.PermissionMap) {
        showRecentPrice = b["商品最近售价"] as Boolean
        canViewCost = b["查看成本权限"] as Boolean
    }

    private class ViewHolder {
        lateinit var img: ImageView
        lateinit var vane: ImageView
        lateinit var proName: TextView
        lateinit var price: TextView
        lateinit var spec: TextView
        lateinit var no: TextView
        lateinit var storenum: TextView
        lateinit var model: TextView
        lateinit var remain: TextView
        lateinit var origin: TextView
        lateinit var qrcode: TextView
        lateinit var costPrice: TextView
    }

    override fun getCount(): Int = items.size

    /**
     * Parses the row's keywords[0] value as a String into a Long through AppUtils.parseLong, which
     * is also the id used in the full-size image URLs.
     */
    override fun getItemId(i: Int): Long {
        val c = getItem(i)
        return AppUtils.parseLong(c?.get(keywords[0]) as String?)
    }

    override fun getItem(i: Int): Map<String, Any>? {
        // Returns null rather than throwing when i is past the end of the list.
        return if (i < items.size) items[i] else null
    }

    fun getItems(): List<Map<String, Any>> = items

    fun addItem(item: Map<String, Any>) {
        if (!dedupeItems) {
            items.add(item)
            notifyDataSetChanged()
            return
        }
        // The duplicate check scans the whole list each time, and a rejected duplicate triggers no
        // refresh.
        val goodsID = keywords[0]
        val hasItem = items.any {
            it[goodsID] == item[goodsID]
        }
        if (!hasItem) {
            items.add(item)
            notifyDataSetChanged()
        }
    }

    override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup): View {
        val goodInfo: ViewHolder
        val view: View

        if (convertView == null) {
            view = inflater.inflate(R.layout.goods_item, viewGroup, false)
            goodInfo = ViewHolder()
            goodInfo.proName = view.findViewById(R.id.product_name)
            goodInfo.no = view.findViewById(R.id.no)
            goodInfo.price = view.findViewById(R.id.price)
            goodInfo.storenum = view.findViewById(R.id.storenum)
            goodInfo.img = view.findViewById(R.id.imageView)
            goodInfo.vane = view.findViewById(R.id.vane)
            goodInfo.remain = view.findViewById(R.id.remain)
            goodInfo.spec = view.findViewById(R.id.spec)
            goodInfo.model = view.findViewById(R.id.model)
            goodInfo.qrcode = view.findViewById(R.id.qrcode)
            goodInfo.origin = view.findViewById(R.id.origin)
            goodInfo.costPrice = view.findViewById(R.id.costPrice)

            // The layout must give the image a LinearLayout parent, or this cast throws.
            val parm = goodInfo.img.layoutParams as LinearLayout.LayoutParams
            parm.width = (itemWidth * 0.25).toInt()
            goodInfo.img.layoutParams = parm

            view.tag = goodInfo
        } else {
            view = convertView
            goodInfo = view.tag as ViewHolder
        }
        val c = getItem(i)

        // An index past the end leaves the recycled row showing its previous content.
        if (c == null) return view
        val fields = keywords

        if (showPictures) {
            if (goodInfo.img.visibility == View.GONE) goodInfo.img.visibility = View.VISIBLE
            val layoutParams = goodInfo.img.layoutParams as LinearLayout.LayoutParams
            // Restores the full width on a recycled row in case animateItemWidth left a different
            // width on it.
            if (layoutParams.width != (itemWidth * 0.25).toInt()) {
                layoutParams.width = (itemWidth * 0.25).toInt()
                goodInfo.img.layoutParams = layoutParams
            }
            val imgSEQSTR = c["图片序号集合"] as CharSequence?

            val picurl: Any = if (imgSEQSTR != null && imgSEQSTR.isNotEmpty()) {
                // Only the first entry of the comma-separated "图片序号集合" list is used for the
                // thumbnail, appended after the keywords[0] value and a comma.
                BillUtils.getApiUrl("Imge.api", BillUtils.stringAppend(c[fields[0]], ',', (c["图片序号集合"] as String?)?.split(',')?.firstOrNull()))
            } else {
                R.drawable.noimg
            }

            Glide.with(goodInfo.img).load(picurl).diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.noimg).transition(DrawableTransitionOptions.withCrossFade()).into(goodInfo.img)

            // The listener is set again on every bind, so a recycled view always opens the images
            // of the row it now shows.
            goodInfo.img.setOnClickListener {
                val intent = Intent()
                intent.setClass(context, ImageDetail::class.java)
                val urlPaths = when {
                    (c["图片序号集合"] as CharSequence?).isNullOrEmpty() -> emptyArray<String>()
                    else -> {
                        val seq = c["图片序号集合"]!! as CharSequence
                        // Trailing empty pieces are dropped; for "3,5," each of "3" and "5"
                        // becomes one URL built from getItemId(i), the piece and ",1".
                        seq.split(",".toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                            .map { BillUtils.stringAppend(this.getItemId(i), ',', it, ",1").let { s -> BillUtils.getApiUrl("Imge.api", s) } }
                            .toTypedArray()
                    }
                }
                intent.putExtra("urlPaths", urlPaths)
                context.startActivity(intent)
            }
        } else {
            goodInfo.img.visibility = View.GONE
        }

        // The cost price view is hidden on every bind whatever canViewCost holds.
        goodInfo.costPrice.visibility = View.GONE

        val status = c["状态"] as String?
        var goodName = c["商品名称"] as String?

        if (!status.isNullOrEmpty() && status != "正常") {
            goodName = BillUtils.stringAppend(goodName, "(", status, ")")
            goodInfo.proName.setTextColor(when (status) {
                "停购" -> Color.GREEN
                "停销" -> Color.BLUE
                else -> Color.RED
            })
        } else {
            goodInfo.proName.setTextColor(goodInfo.no.textColors)
        }

        goodInfo.proName.text = goodName
        val unit = BillUtils.stringAppend("单位", ':', c["单位名称"])
        // With "单位:X" the index is 1, so the span starts at 3 and colours only the unit name after
        // the colon.
        val colonIndex = unit.indexOf("位:")
        val unitSpan = SpannableStringBuilder(unit)
        unitSpan.setSpan(ForegroundColorSpan(-14769667), colonIndex + 2, unit.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        goodInfo.qrcode.text = unitSpan
        goodInfo.origin.text = BillUtils.stringAppend("编码", ':', c["编码"])
        val p: String

        if (showRecentPrice) {
            p = BillUtils.stringAppend("最近售价", ':', AppUtils.formatAmountScale(c["最近售价"], BillUtils.priceScale))
        } else {
            // This text has no colon, so indexOf gives -1, the span starts at 0 and the whole
            // "最近售价***" is coloured.
            p = BillUtils.stringAppend("最近售价", "***")
        }

        val spannableString = SpannableStringBuilder(p)
        spannableString.setSpan(ForegroundColorSpan(-44795), p.indexOf(":") + 1, p.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        goodInfo.price.text = spannableString
        goodInfo.model.text = BillUtils.stringAppend("规格", ':', c["规格"])
        goodInfo.no.text = BillUtils.stringAppend("条码", ':', c["商品条码"])
        goodInfo.spec.text = BillUtils.stringAppend("型号", ':', c["型号"])
        if (showStock) {
            // The newline puts the amount under its label, and the span colours everything after
            // the colon, newline included.
            val store = BillUtils.stringAppend("现存量:\n", AppUtils.formatAmountScale(c["现存量"], BillUtils.amountScale))
            val storeSpan = SpannableStringBuilder(store)
            storeSpan.setSpan(ForegroundColorSpan(-14769667), store.indexOf(":") + 1, store.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            goodInfo.storenum.text = storeSpan
        } else {
            goodInfo.storenum.visibility = View.GONE
        }

        if (showAvailable) {
            // Reads keywords[8], so showing the available amount needs at least nine keyword
            // names.
            val avail = BillUtils.stringAppend("可用量:\n", AppUtils.formatAmountScale(c[fields[8]], BillUtils.amountScale))
            val echivau = SpannableStringBuilder(avail)
            echivau.setSpan(ForegroundColorSpan(-14769667), avail.indexOf(":") + 1, avail.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            goodInfo.remain.text = echivau
        } else {
            goodInfo.remain.visibility = View.GONE
        }

        return view
    }

    fun isDedupeItems(): Boolean = dedupeItems

    fun setDedupeItems(dedupe: Boolean) {
        dedupeItems = dedupe
    }

    /**
     * The new mode is saved at once with apply, before the animation runs, so it persists even if
     * the animation is cancelled.
     */
    fun togglePicMode() {
        showPictures = !showPictures
        val editor = PrefsHelper.getPrivateSp(context).edit()
        editor.putBoolean("goodspicmode", showPictures)
        editor.apply()
        val animator: ValueAnimator = if (showPictures) {
            // Showing pictures grows the width from 0 to the quarter width over 400 ms; hiding
            // them runs the other way.
            ValueAnimator.ofInt(0, (itemWidth * 0.25).toInt())
        } else {
            ValueAnimator.ofInt((itemWidth * 0.25).toInt(), 0)
        }
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.duration = 400

        animator.addUpdateListener {
            animateItemWidth(it)
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator) {
                // The list is drawn on a hardware layer during the animation and switched back on
                // end or cancel.
                listView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }

            override fun onAnimationEnd(p0: Animator) {
                listView!!.setLayerType(android.view.View.LAYER_TYPE_NONE, null)
                // The rebind applies the final state through getView, which hides the images when
                // pictures are off.
                notifyDataSetChanged()
            }

            override fun onAnimationCancel(p0: Animator) {
                listView!!.setLayerType(android.view.View.LAYER_TYPE_NONE, null)
                notifyDataSetChanged()
            }

            override fun onAnimationRepeat(p0: Animator) {
                // NO-OP
            }
        })
        animator.start()
    }

    /**
     * Sets the width of every on-screen thumbnail to the current animated value and makes it
     * visible so the shrink can be seen.
     */
    private fun animateItemWidth(it: ValueAnimator) {
        val animatedValue = it.animatedValue as Int
        val last = listView!!.lastVisiblePosition
        val first = listView!!.firstVisiblePosition
        // The count is inclusive: with first 3 and last 7 the loop visits children 0 to 4, five
        // rows.
        val visibleount = last - first

        for (i in 0..visibleount) {
            val view = listView!!.getChildAt(i)
            // getChildAt can return null, and such a row is skipped.
            val holder = view?.let { listView!!.getChildAt(i).tag }

            // Rows without a tag are skipped; a foreign tag stops the animation step
            if (holder != null) {
                val viewHolder = holder as? ViewHolder ?: break
                viewHolder.img.visibility = View.VISIBLE
                val layoutParams = viewHolder.img.layoutParams as LinearLayout.LayoutParams
                layoutParams.width = animatedValue
                viewHolder.img.layoutParams = layoutParams
            }

            if (i == visibleount) break
        }
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun loadGoods() {
        // resumeImageLoading clears the disk cache for the single emitted value, then clearImages
        // runs on the result, and any error is passed to the empty consumer.
        FlowWarp.just(0).map(::resumeImageLoading).observeOn(Dispatchers.IO)
            .subscribe(context.lifecycle, {
                clearImages()
            }, FlowConsumers.getEmptyConsume())
    }

    private fun clearImages() {
        // Drops Glide's memory cache before clearing the requests of the visible rows, so the
        // rebind has to load every image again.
        Glide.get(context).clearMemory()
        Glide.get(context).onLowMemory()
        // Clear the image requests bound to the visible rows
        listView?.let {
            (0 until it.childCount).asSequence()
                .map { i -> it.getChildAt(i) }
                .mapNotNull { v -> v.tag }
                .filterIsInstance<ViewHolder>()
                .map { v -> v.img.getTag(R.id.glide_custom_view_target_tag) }
                .filterIsInstance<Request>()
                .toList()
                .forEach { request -> request.clear() }
        }
        // Rebinding makes getView start new Glide loads for the visible rows.
        notifyDataSetChanged()
    }

    private fun resumeImageLoading(f: Int?) {
        // Clears Glide's whole disk cache; the argument is not used.
        Glide.get(context).clearDiskCache()
    }

    fun setListView(listView: XListView) {
        this.listView = listView
    }

    /**
     * The array is kept by reference, and index 0 must name the goods id field that getItemId,
     * addItem and the image URLs use.
     */
    fun setKeywords(key: Array<String>) {
        keywords = key
    }
}
