package app.bill

import androidx.viewpager2.widget.ViewPager2
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BillActivity
import flow.FlowConsumers
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.order.BillSubmitter
import app.order.hasFlag
import java.io.File
import java.text.ParseException

class BillPresenter {

    private class RefreshAction(private val presenter: BillPresenter) : Function0<Unit> {

        public override fun invoke() {
            presenter.getMaster().refresh(presenter.getPermissions())
        }
    }

    private class CallbackAction(
        private val detail: BillDetailView,
        private val presenter: BillPresenter,
        private val menuId: Int
    ) : Function0<Unit> {

        public override fun invoke() {
            detail.setItems(presenter.getPermissions())
            presenter.bindSubItems(null, menuId)
        }
    }

    private class PayTypeFilter(private val payType: Int) : (Map<String, Any>) -> Boolean {

        public override fun invoke(contact: Map<String, Any>): Boolean {
            return matchesPayType(contact)
        }

        fun matchesPayType(contact: Map<String, Any>): Boolean {
            return AppUtils.toInt(contact!!.get("PayType")) == payType
        }
    }

    private object PayTypeZeroFilter : (Map<String, Any>) -> Boolean {
        public override fun invoke(row: Map<String, Any>): Boolean {
            return isPayTypeZero(row)
        }

        fun isPayTypeZero(row: Map<String, Any>): Boolean {
            return AppUtils.toInt(row!!.get("PayType")) == 0
        }
    }

    private object PatternMatchFn : Function2<String?, String, Boolean> {
        public override fun invoke(old: String?, newValue: String): Boolean {
            return DATE_PATTERN.matcher(newValue).matches()
        }
    }

    private class DateClampFn(
        private val billData: BillData,
        private val presenter: BillPresenter
    ) : Function2<String?, String, String> {

        public override fun invoke(old: String?, newDate: String): String {
            return clampDate(old, newDate)
        }

        // 所选日期早于单据日期时提示并改回单据日期
        fun clampDate(old: String?, newDate: String): String {
            var newDate = newDate
            try {
                val d = BillUtils.dateFormat.parse(newDate)
                // If either date fails to parse, the exception is swallowed and the entered value
                // is kept unchanged.
                if (d != null && d.before(BillUtils.dateFormat.parse(billData.getOrderdate2()))) {
                    DialogUtils.showToast(presenter.getActivity(), "所选日期不能小于单据日期")
                    newDate = billData.getOrderdate2()
                }
            } catch (ignored: ParseException) {
            }

            return newDate
        }
    }

    private object ChangedPatternFn : Function2<String?, String, Boolean> {
        public override fun invoke(old: String?, newVal: String): Boolean {
            return isChangedAndMatching(old, newVal)
        }

        fun isChangedAndMatching(old: String?, newVal: String): Boolean {
            // Returns false when the value is unchanged, even if it matches DATE_PATTERN.
            return old != newVal && DATE_PATTERN.matcher(newVal).matches()
        }
    }

    private object MergeMaps : Function2<BillLoader.PermissionMap, BillLoader.PermissionMap, BillLoader.PermissionMap> {
        public override fun invoke(
            base: BillLoader.PermissionMap,
            override: BillLoader.PermissionMap
        ): BillLoader.PermissionMap {
            return merge(base, override)
        }

        fun merge(base: BillLoader.PermissionMap, override: BillLoader.PermissionMap): BillLoader.PermissionMap {
            // This mutates base in place and returns it; keys also in override take override's
            // value.
            base!!.putAll(override)
            return base
        }
    }

    private class UploadCallback : BillSubmitter {
        private val presenter: BillPresenter

        constructor(presenter: BillPresenter, activity: BillActivity) : super(activity) {
            this.presenter = presenter
        }

        public override fun removeItem(detailIndex: Int, itemIndex: Int) {
            val pager = presenter.getActivity().findViewById<ViewPager2>(R.id.viewPager)
            // Pager pages are offset by one from detail indexes, so detail 0 is shown on page 1.
            pager?.setCurrentItem(detailIndex + 1)
            // The row is flagged "illegal" on the map from getItemList before it is removed by
            // index from getDetailLists.
            val item = presenter.getItemList(detailIndex)[itemIndex] as MutableMap<String, Any>
            item.put("illegal", "true")
            presenter.getDetailLists()[detailIndex].removeAt(itemIndex)
        }

        public override fun showResult(
            success: Boolean,
            message: String?,
            isDraft: Boolean,
            result: BillData?
        ) {
            if (success) {
                val billData = presenter.getBillData()
                // On success, result must be non-null or this throws.
                billData.setOrderid(result!!.getOrderid2())
                billData.setOrderno(result.getOrderno2())
                billData.setUUID(result.getUUID2())
                // The upload runs only for bills that are locked and saved and were not stored as
                // a local draft.
                if (billData.isLocked() && billData.isSaved() && !isLocalDraft()) {
                    presenter.getSqlQuery()
                        .uploadBill(
                            billData.getOrderid2().toString(),
                            billData.getBundle().getString("s_ID", "-1"),
                            false,
                            result.getOrderno2(),
                            result.getUUID2()
                        )
                        .subscribe(presenter.getActivity().getLifecycle(), FlowConsumers.emptyConsume(), presenter.getErrorConsume())
                }
                BillUtils.cachedBundle = null
                if (presenter.isRestored()) {
                    val context = presenter.getActivity()
                    // Falls back to internal storage when external storage is unavailable or
                    // missing.
                    var dir: File? = context!!.getExternalFilesDir("")
                    if (dir == null || !dir!!.exists()) {
                        dir = context!!.getFilesDir()
                    }
                    // The name joins book name, username and order type id with no separator.
                    val file = File(
                        dir,
                        BaseApplication.getBookName() +
                            BaseApplication.getUsername() +
                            billData.getOrdertypeid2()
                    )
                    file.delete()
                }
                // The submit type's ordinal is tested for flag 2 to merge goods and for flag 1 to
                // decide printing.
                presenter.setMergeGoods(hasFlag(getSubmitType()!!.ordinal, 2))
                presenter.onSaveResult(hasFlag(getSubmitType()!!.ordinal, 1))
            } else if (result != null && result.getOrderid2() > 0) {
                DialogUtils.showToast(presenter.getActivity(), message)
                val billData = presenter.getBillData()
                billData.setOrderid(result.getOrderid2())
                billData.setOrderno(result.getOrderno2())
                billData.setUUID(result.getUUID2())
            } else {
                DialogUtils.showToast(presenter.getActivity(), message)
            }
        }
    }
}
