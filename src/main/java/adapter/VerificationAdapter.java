/*
 * Shows a bill's lines in a RecyclerView for goods inspection. Each row displays the line's fields
 * and is coloured by comparing its inspected quantity with its bill quantity. setItems stores the
 * list and groups it by product ID into a SparseArray. pickMatchingUnit uses those groups to route
 * a scanned item onto matching rows through allocateSerialItem and allocateQuantity, or asks the
 * user for a target unit in a dialog that applyPickedTarget handles. The matched row is swapped to
 * position 0 and the list scrolls there, so setLayoutManager must be called first. Typed
 * quantities are written back when the input loses focus, and serial rows open a chooser activity
 * using the row position as request code.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.ActivityVerification;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.SerialNumChoose;

import app.bill.BillItem;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 验货界面列表适配器
 */
public class VerificationAdapter extends RecyclerView.Adapter {

    // layoutManager
    private LinearLayoutManager layoutManager;
    // context
    private final Context context;
    // 数据集合
    private List items;
    // 数据分组{商品ID : 商品列表}
    private SparseArray groupedItems;
    // 主题默认文字颜色
    private final int defaultTextColor;

    /**
     * Resolves the theme's colorOnSurface once; its data is kept as the text colour for rows whose
     * inspected quantity exactly equals the bill quantity.
     */
    public VerificationAdapter(Context context) {
        this.context = context;
        // 动态获取主题颜色
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorOnSurface, typedValue, true);
        defaultTextColor = typedValue.data;
    }

    @Override
    public VerificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row view itself.
        View temItemView = LayoutInflater.from(context).inflate(R.layout.adapter_verification_item, parent, false);
        return new VerificationViewHolder(temItemView);
    }


    /**
     * moveToTop, clearEditFocus and focusNumberInput all dereference this manager, so it must be
     * set before any of them runs.
     */
    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public int getItemCount() {
        // Before setItems is called the list is null and the adapter reports zero rows.
        return items == null ? 0 : items.size();
    }

    public BillItem getItem(int position) {
        // Returns null out of range, including RecyclerView.NO_POSITION (-1), which
        // getBindingAdapterPosition gives for a holder no longer bound.
        return (position >= 0 && position < getItemCount()) ? (BillItem) items.get(position) : null;
    }

    /**
     * This is the same list the adapter displays, and moveToTop reorders it in place.
     */
    public List getItems() {
        return items;
    }

    /**
     * 设置数据，并按商品ID分组后刷新列表
     */
    public void setItems(List list) {
        // The list is kept by reference and must be non-null, because its iterator is used below.
        // groupedItems is rebuilt from scratch, so old groups never survive a new list. Example:
        // rows with product IDs 5, 7, 5 give group 5 = [row0, row2] and group 7 = [row1], in list
        // order.
        items = list;
        SparseArray array = new SparseArray<>();
        groupedItems = array;
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            BillItem item = (BillItem) iterator.next();
            int productID = AppUtils.toInt(item.get("商品ID"));
            List group = (List) array.get(productID);
            if (group == null) {
                group = new ArrayList<>();
                array.put(productID, group);
            }
            group.add(item);
        }
        // The whole list is redrawn because both content and grouping may have changed.
        notifyDataSetChanged();
    }

    /**
     * 绑定数据
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VerificationViewHolder verificationViewHolder = (VerificationViewHolder) holder;
        bindItemView(verificationViewHolder, position);
    }

    /**
     * {@code bindItemView} — 将一条验货数据绑定到 ViewHolder 的所有视图控件。
     * <p>
     * 职责：把 {@code items.get(position)} 中的各字段设置到 TextView / EditText 上，
     * 同时完成文字（条码、商品编码、规格等）、颜色（灰/红/紫/蓝）、
     * OnClickListener / FocusChangeListener 等交互配置。
     */
    public void bindItemView(final VerificationViewHolder holder, int position) {
        BillItem item = getItem(position);
        // A position with no row binds nothing, which leaves the recycled views as they were.
        if (item == null) return;

        // Row numbers are 1-based for display.
        holder.noText.setText(String.valueOf(position + 1));
        holder.productName.setText(item.get名称());
        holder.spec.setText(BillUtils.concatObjects(new Serializable[]{"规格", Character.valueOf(':'), item.get规格(), " \t型号:", item.get型号()}));

        // 验货时间（自定义回调）
        item.bindTextView("验货时间", holder.stockNum, (v, f, val) -> {
            // The callback ignores the value it is passed and rereads the field through
            // bindVerifyTime.
            bindVerifyTime(item, (TextView) v, f, val);
        }, null, null, null);
        // 单据数量
        holder.number.setText(BillUtils.concatObjects(new Serializable[]{"数量", Character.valueOf(':'), AppUtils.formatAmountScale(Double.valueOf(item.get数量()), BillUtils.amountScale), item.get单位名称()}));
        holder.unit.setText(item.get单位名称());
        // 商品条码
        holder.qrCode.setText(String.format("条码:%s", item.get条码()));
        // 商品编码
        holder.code.setText(String.format("商品编码:%s", item.get商品编码()));
        // 验货数量，为 0 时显示为空
        BigDecimal inspected = AppUtils.toBigDecimal(item.get验货数量());
        // Zero shows an empty box, so the user can type without first deleting "0".
        holder.numberInput.setText(inspected.compareTo(BigDecimal.ZERO) == 0 ? "" : AppUtils.formatAmountScale(inspected, BillUtils.amountScale));
        // 仓库名称
        holder.stockName.setText(BillUtils.concatObjects(new Serializable[]{"仓库名称", Character.valueOf(':'), item.get仓库名称()}));
        // 货位名称
        holder.trayName.setText(BillUtils.concatObjects(new Serializable[]{"货位名称", Character.valueOf(':'), item.get货位名称()}));
        // 单位数量
        holder.unitNumber.setText(BillUtils.concatObjects(new Serializable[]{"单位数量", Character.valueOf(':'), item.getString("单位数量", "")}));

        holder.picked.setText(BillUtils.concatObjects(new Serializable[]{"验货序列号", Character.valueOf(':'), BillUtils.nullToEmpty(item.get("已选序列号"))}));
        String serial_num = BillUtils.concatObjects(new Serializable[]{"序列号", Character.valueOf(':'), item.get序列号()});

        // 使用Spannable对后缀增加下划线
        SpannableString spannableString = new SpannableString(serial_num);
        // The underline starts at "序列号".length() + 1 = 4, just past the label and its ':'
        // character, so only the serial number text is underlined.
        spannableString.setSpan(new UnderlineSpan(), "序列号".length() + 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.serialNum.setText(spannableString);

        /**
         * 配置文字颜色和状态
         * 是否本单商品 —> 颜色为灰色
         */
        int ListID = AppUtils.toInt(item.get("ListID"));
        // ListID <= 0 marks a row that is not part of this bill; it is greyed out and its name
        // gets a suffix. Otherwise the colour rules apply. With a bill quantity of 10, inspected 0
        // gives red, 4 gives magenta, 12 gives blue, and 10 gives the theme colour.
        if (ListID <= 0) {
            setItemTextColor(holder, Color.GRAY);
            holder.productName.setText(String.format("%s:(非本单商品)", item.get名称()));
        } else {
            // Both quantities are compared as doubles after the BigDecimal conversion.
            double inspectedQuantity = AppUtils.toBigDecimal(item.get验货数量()).doubleValue();
            double quantity = AppUtils.toBigDecimal(item.get数量()).doubleValue();
            if (inspectedQuantity <= 0) {
                setItemTextColor(holder, Color.RED);
            } else if (inspectedQuantity < quantity) {
                setItemTextColor(holder, Color.MAGENTA);
            } else if (inspectedQuantity > quantity) {
                setItemTextColor(holder, Color.BLUE);
            } else {
                // 颜色为深色
                // 使用 resolveAttribute 获取在 Theme 中定义的颜色引用、默认颜色
                setItemTextColor(holder, defaultTextColor);
            }
        }

        // When requiresSerialEntry is true the quantity box cannot take focus or typing. A click
        // on it opens the serial chooser instead.
        boolean isSerializedItem = BillUtils.requiresSerialEntry(item, 1);
        holder.numberInput.setFocusable(!isSerializedItem);
        holder.numberInput.setFocusableInTouchMode(!isSerializedItem);
        holder.numberInput.setClickable(isSerializedItem);
        // The serial click listeners are attached only when hasSerialManagement is true.
        if (BillUtils.hasSerialManagement(item, 1)) {
            // 绑定序列号点击事件
            holder.serialNum.setOnClickListener(v -> onItemClick(holder, v));
            holder.picked.setOnClickListener(v -> onItemClick(holder, v));
        }
        // 设置验货数量输入框焦 "点击和获取"
        if (isSerializedItem) {
            holder.numberInput.setOnClickListener((v) -> onEditClick(holder, v));
        } else {
            // Holders are recycled, so a click listener from a previous serial row is removed
            // here.
            holder.numberInput.setOnClickListener(null);
        }
        // The focus listener is set again on every bind so that it captures the row currently
        // shown.
        holder.numberInput.setOnFocusChangeListener((v, f) -> onQuantityFocusChanged(holder, item, v, f));
    }

    /**
     * <p>
     * 将扫描到的商品数量分配到该商品在单据中的明细行，并完成视图刷新。
     * <p>
     * 遍历同一商品的明细行（非序列号管理、序列号为空或明细包含该序列号）：
     * 1. 单位ID相等：调用 {@link #allocateSerialItem} 分配，数量分配完毕即结束。
     * 2. 单位不同且序列号为空、仅 1 个明细行：按换算率换算数量后分配。
     * 3. 其余单位不同的情况：序列号为空且仍有剩余数量时，弹出单位选择框。
     *
     * @param input 扫描到的商品信息
     * @return true 表示已成功匹配到至少一行明细，false 表示未找到可用的明细行
     */
    public boolean pickMatchingUnit(BillItem input) {
        // A scan with zero or negative quantity is counted as one unit.
        if (AppUtils.toBigDecimal(input.get("数量")).doubleValue() <= 0) {
            input.putValue("数量", "1");
        }
        int productID = AppUtils.toInt(input.get("商品ID"));
        int targetUnitId = AppUtils.toInt(input.get("单位ID"));
        // Needs groupedItems from a prior setItems call. An unknown product yields null, and then
        // no row is matched.
        List availableItem = (List) groupedItems.get(productID);
        BillItem tempItem = null;
        String serial = BillUtils.nullToEmpty(input.get("序列号"));
        boolean isChoost = true;
        if (availableItem != null) {
            // Unit names are collected in group order, so the dialog's choice index equals an
            // index into availableItem. The dialog only opens after the loop has run to the end,
            // because the early break happens only when nothing remains.
            List unitNameList = new ArrayList(availableItem.size());
            boolean needChooseUnit = false;
            for (int index = 0; index < availableItem.size(); index++) {
                // 处理序列号集合的商品
                BillItem temItem = (BillItem) availableItem.get(index);
                unitNameList.add(temItem.getString("单位名称", ""));
                // A row is eligible when it is not serial-managed, when the scan has no serial, or
                // when the row's serial text contains the scanned serial.
                if (!BillUtils.hasSerialManagement(temItem, 1) ||
                        serial.isEmpty() || BillUtils.nullToEmpty(temItem.get("序列号")).contains(serial)) {
                    // 非序列号管理、无序列号或明细包含该序列号时处理
                    if (AppUtils.toInt(temItem.get("单位ID")) == targetUnitId) {
                        // For a matching unit, the quantity is allocated straight away. The loop
                        // stops once the remaining scanned quantity reads as zero or less, and
                        // this row becomes the target.
                        allocateSerialItem(input, temItem);
                        if (AppUtils.toBigDecimal(input.get("数量")).compareTo(BigDecimal.ZERO) <= 0) {
                            tempItem = temItem;
                            break;  // 数量已分配完毕，退出
                        }
                    } else {
                        // A differing unit is skipped when the scan has a serial or the product
                        // has several rows. Each skipped row overwrites needChooseUnit, which
                        // stays true only without a serial, and clears tempItem.
                        if (!serial.isEmpty() || availableItem.size() != 1) {
                            needChooseUnit = serial.isEmpty();
                            tempItem = null;
                            continue;
                        }
                        // 序列号为空且仅 1 个明细行时：直接换算数量并分配
                        BigDecimal converted = AppUtils.toBigDecimal(input.get("数量")).multiply(AppUtils.toBigDecimal(input.get("换算率")))
                                .divide(AppUtils.toBigDecimal(temItem.get("换算率")), BillUtils.amountScale, RoundingMode.HALF_UP);
                        // With a single row, the scanned amount is converted by the ratio of
                        // conversion rates. Example: 2 scanned at rate 12 into a row of rate 1
                        // becomes 2 × 12 / 1 = 24.
                        input.putValue("数量", AppUtils.formatAmountScale(converted, BillUtils.amountScale));
                        allocateSerialItem(input, temItem);
                    }
                    // tempItem ends up as the last eligible row that was processed.
                    tempItem = temItem;
                }
            }
            // 剩余数量需要分配到某个明细行
            if (needChooseUnit && AppUtils.toBigDecimal(input.get("数量")).doubleValue() > 0) {
                // The dialog's choice index selects the row with the same index in availableItem.
                DialogUtils.showSingleChoiceDefault(context, "请选择商品" + input.get("名称") + "明细目标单位", (String[]) unitNameList.toArray(new String[0]), false,
                        (n, i) -> applyPickedTarget(availableItem, targetUnitId, input, n, i)
                );
            }
        }
        // 剩余数量非0并且行项目非空
        if (AppUtils.toBigDecimal(input.get("数量")).doubleValue() > 0 && tempItem != null) {

            // 验货数量
            if (!BillUtils.requiresSerialEntry(tempItem, 1)) {
                // Any leftover is added to the chosen row even beyond its bill quantity. Example:
                // a row at 5 of 5 with 2 left over becomes 7 and is shown blue. Rows for which
                // requiresSerialEntry is true are left unchanged.
                BigDecimal result = AppUtils.toBigDecimal(tempItem.get("验货数量")).add(AppUtils.toBigDecimal(input.get("数量")));
                tempItem.writeValue(null, "验货数量", AppUtils.formatAmountScale(result, BillUtils.amountScale));
            }
        }
        if (tempItem != null) {
            // The matched row is brought to the top even when its quantity did not change.
            moveToTop(tempItem);
        }
        // Because isChoost is always true here, the result is true exactly when a row was
        // selected.
        return tempItem == null ? false : isChoost;
    }

    /**
     * Rows are found by identity and swapped, not shifted. Example: a target at 3 trades places
     * with row 0, and only those two positions are notified. The scroll happens even when the
     * target is absent.
     */
    private void moveToTop(BillItem target) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == target) {
                // 从当前位置交换到第 0 位
                Collections.swap(items, i, 0);
                notifyItemChanged(i);
                notifyItemChanged(0);
                break;
            }
        }
        layoutManager.scrollToPosition(0);
    }

    /**
     * 将扫描明细的剩余数量分配到选中的明细行，并完成相关的数量更新。
     *
     * @param availableItem   该商品的所有明细行
     * @param targetUnitId    扫描商品的单位ID
     * @param input           扫描到的商品信息
     * @param choosedUnitName 选中的单位名称
     * @param choiceIndex     用户选择的单位下拉索引
     */
    private void applyPickedTarget(List availableItem, int targetUnitId, BillItem input, String choosedUnitName, int choiceIndex) {
        // A negative choice index, such as a cancelled dialog, changes nothing.
        BillItem choiceItem = null;
        if (choiceIndex >= 0) {
            choiceItem = (BillItem) availableItem.get(choiceIndex);
            int temp = AppUtils.toInt(choiceItem.get("单位ID"));
            // The same rate conversion as in pickMatchingUnit is applied when the chosen row's
            // unit differs from the scanned one.
            if (temp != targetUnitId) {
                // 非原始单位时，按换算率换算数量
                BigDecimal result = AppUtils.toBigDecimal(input.get("数量")).multiply(AppUtils.toBigDecimal(input.get("换算率")))
                        .divide(AppUtils.toBigDecimal(choiceItem.get("换算率")), BillUtils.amountScale, RoundingMode.HALF_UP);
                input.putValue("数量", AppUtils.formatAmountScale(result, BillUtils.amountScale));
            }
            {
                // The whole converted amount is added to the chosen row without capping it at the
                // bill quantity.
                BigDecimal result = AppUtils.toBigDecimal(choiceItem.get("验货数量")).add(AppUtils.toBigDecimal(input.get("数量")));
                choiceItem.writeValue(null, "验货数量", AppUtils.formatAmountScale(result, BillUtils.amountScale));
            }
            // After reordering, the totals are refreshed through ActivityVerification, which the
            // context must be, since it is cast.
            moveToTop(choiceItem);
            ((ActivityVerification) context).updateTotals();
        }
    }

    /**
     * 合并序列号到目标明细行，并更新已选序列号与验货数量；
     * 无序列号时按数量分配。
     *
     * @param input   扫描到的商品信息
     * @param temItem 目标明细行
     * @return 扫描到的商品信息
     */
    private BillItem allocateSerialItem(BillItem input, BillItem temItem) {
        // 明细存在（全局）
        if (temItem != null) {
            // 明细序列号管理
            if (BillUtils.hasSerialManagement(temItem, 1)) {
                // The scanned serial text is also used, by counting its comma-separated entries,
                // as the quantity added.
                String serialNumber = input.get序列号();
                // 序列号个数作为数量
                BigDecimal quantity = AppUtils.toBigDecimal(BillUtils.countCommaSeparated(input.get序列号()));
                // 序列号不为空
                if (!BillUtils.isEmptyValue(serialNumber)) {
                    // 序列号在商品中不存在
                    if (!BillUtils.nullToEmpty(temItem.get("已选序列号")).contains(serialNumber)) {
                        // 序列号存放在第一位
                        if (BillUtils.isEmptyValue(temItem.get("已选序列号"))) {
                            // The first serial is stored as-is. Later serials are appended after a
                            // comma, so "A" then "B" gives "A,B".
                            temItem.putValue("已选序列号", input.getString("序列号", ""));
                        } else {
                            temItem.putValue("已选序列号", BillUtils.concatObjects(new String[]{BillUtils.nullToEmpty(temItem.get("已选序列号")), ",", input.get序列号()}));
                        }
                        // 增加验货数量
                        temItem.writeValue(null, "验货数量", AppUtils.formatAmountScale(AppUtils.toBigDecimal(temItem.get("验货数量")).add(quantity), BillUtils.amountScale));
                        // 扣减当前物品剩余数量
                        input.putValue("数量", AppUtils.formatAmountScale(AppUtils.toBigDecimal(input.get("数量")).subtract(quantity), BillUtils.amountScale));
                        // The scan's serial and quantity are dropped after counting, so the
                        // subtracted quantity just written is not kept on the scan.
                        input.remove("序列号");
                        input.remove("数量");
                    } else {
                        // The duplicate check is a substring test on the selected-serial text. A
                        // duplicate shows an alert, and the scan is discarded without changing the
                        // row.
                        DialogUtils.createAlertDialog(context, BillUtils.concatObjects(new String[]{"商品\"", input.get名称(), "\"已包含序列号", serialNumber}), null);
                        input.remove("序列号");
                        input.remove("数量");
                    }
                } else {
                    // A scan without a serial is allocated by quantity only when
                    // requiresSerialEntry is false for the scan itself.
                    if (!BillUtils.requiresSerialEntry(input, 1)) {
                        allocateQuantity(input, temItem);
                    }
                }
            } else {
                // 分配数量
                if (AppUtils.toBigDecimal(input.get("数量")).doubleValue() > 0 && temItem != null) {
                    // Rows that are not serial-managed receive a positive scanned quantity through
                    // allocateQuantity.
                    allocateQuantity(input, temItem);
                }
            }
        }
        // The same input object is returned, mutated in place.
        return input;
    }


    /**
     * 将当前输入项的数量分配到匹配的明细项中，最多分配到明细的剩余数量。
     *
     * @param input  from 物品数量
     * @param target 匹配的明细项
     */
    private void allocateQuantity(BillItem input, BillItem target) {
        // The residue is bill quantity minus inspected quantity. Example: with 10 and 7 the
        // residue is 3. A scan of 5 fills the row to 10 and leaves 2 on the scan; a scan of 2
        // makes the row 9 and consumes the scan. A residue of 0 or less leaves both unchanged.
        BigDecimal residuequantity = AppUtils.toBigDecimal(target.get("数量")).subtract(AppUtils.toBigDecimal(target.get("验货数量")));
        if (residuequantity.doubleValue() > 0) {
            BigDecimal result;
            // 物品数量 > 剩余数量
            if (AppUtils.toBigDecimal(input.get("数量")).compareTo(residuequantity) > 0) {
                // 当前物品 分配剩余数量 写入到目标验货中
                target.writeValue(null, "验货数量", target.get("数量"));
                // 当前物品剩余数量 =  物品数量 - 物品剩余数量
                result = AppUtils.toBigDecimal(input.get("数量")).subtract(residuequantity);
                // Only the excess beyond the residue stays on the scan, so the caller can pass it
                // to another row.
                input.putValue("数量", AppUtils.formatAmountScale(result, BillUtils.amountScale));
            } else {
                // 验货数量 = 原验货数量 + 扫描数量
                result = AppUtils.toBigDecimal(target.get("验货数量")).add(AppUtils.toBigDecimal(input.get("数量")));
                target.writeValue(null, "验货数量", AppUtils.formatAmountScale(result, BillUtils.amountScale));
                // 本次扫描数量已分配完毕
                input.remove("序列号");
                // A fully used scan loses its quantity and serial keys rather than being set to
                // zero.
                input.remove("数量");
            }
        }
    }

    private void onItemClick(VerificationViewHolder holder, View view) {
        // The position is read at click time and also serves as the activity request code. An
        // unbound holder gives null, and openSerialChooser then does nothing.
        openSerialChooser(getItem(holder.getBindingAdapterPosition()), holder.getBindingAdapterPosition());
    }

    private void onEditClick(VerificationViewHolder holder, View view) {
        // Clearing focus first makes any pending typed quantity go through the focus-loss
        // write-back before the chooser opens.
        clearEditFocus();
        openSerialChooser(getItem(holder.getBindingAdapterPosition()), holder.getBindingAdapterPosition());
    }

    /**
     * <p>
     * 处理单个明细项的数量输入框焦点变更事件。
     * 用户从数量输入框失去焦点时，校验输入值，
     * 并将格式化后的值回写到对应的 BillItem 中，
     * 同时根据验货数量与是否本单商品更新行文本颜色。
     *
     * @param holder   当前项的 ViewHolder
     * @param input    当前项的数据模型
     */
    private void onQuantityFocusChanged(VerificationViewHolder holder, BillItem input, View view, boolean hasFocus) {
        // 在回调里取当前位置
        int position = holder.getBindingAdapterPosition();
        // Work happens only when focus is lost, never when it is gained.
        if (!hasFocus) {
            // 校验输入的验货数量
            String newValue = ((EditText) view).getText().toString();
            // The value is written back only when AppUtils.checkMaxNumber returns false.
            if (!AppUtils.checkMaxNumber(newValue, context, true)) {
                // 回写新值到源数据
                BillItem temItem = getItem(position);
                // The row is looked up by its current position because the list may have been
                // reordered since bind.
                if (temItem == null) return;
                // 格式化后写回数据模型
                temItem.writeValue(view, "验货数量", AppUtils.formatAmountScale( AppUtils.toBigDecimal(newValue), BillUtils.amountScale));
                // 已验货数量 && 是否本单商品
                if (!BillUtils.isEmptyValue(((EditText) view).getText().toString())) {
                    // 是否本单商品
                    int ListID = AppUtils.toInt(temItem.get("ListID"));
                    // Uses the same grey, red, magenta, blue or theme-colour rules as
                    // bindItemView.
                    if (ListID <= 0) {
                        setItemTextColor(holder, Color.GRAY);
                    } else {
                        double inspectedQuantity = AppUtils.toBigDecimal(input.get验货数量()).doubleValue();
                        double quantity = AppUtils.toBigDecimal(input.get数量()).doubleValue();
                        if (inspectedQuantity <= 0) {
                            setItemTextColor(holder, Color.RED);
                        } else if (inspectedQuantity < quantity) {
                            setItemTextColor(holder, Color.MAGENTA);
                        } else if (inspectedQuantity > quantity) {
                            setItemTextColor(holder, Color.BLUE);
                        } else {
                            setItemTextColor(holder, defaultTextColor);
                        }
                    }
                }
            }
            Context context = this.context;
            // Totals are refreshed on every focus loss, even when the check above rejected the
            // value.
            if (context instanceof ActivityVerification) {
                ((ActivityVerification) context).updateTotals();
            }
        }
    }

    /**
     * 设置行内所有文本控件的颜色，区分完成度状态。
     *
     * @param holder 单品对应的 VerificationViewHolder
     * @param color  统一应用的文字颜色值
     */
    private void setItemTextColor(VerificationViewHolder holder, int color) {
        // All fifteen text views, including the numberText label, get the same colour so the whole
        // row signals one state.
        holder.productName.setTextColor(color);
        holder.spec.setTextColor(color);
        holder.stockNum.setTextColor(color);
        holder.number.setTextColor(color);
        holder.unit.setTextColor(color);
        holder.numberInput.setTextColor(color);
        holder.numberText.setTextColor(color);
        holder.qrCode.setTextColor(color);
        holder.code.setTextColor(color);
        holder.stockName.setTextColor(color);
        holder.serialNum.setTextColor(color);
        holder.trayName.setTextColor(color);
        holder.picked.setTextColor(color);
        holder.unitNumber.setTextColor(color);
        holder.noText.setTextColor(color);
    }

    /**
     * ViewHolder
     */
    final class VerificationViewHolder extends RecyclerView.ViewHolder {
        TextView noText;// 序号
        TextView productName;// 商品名称
        TextView spec;// 规格
        TextView stockNum;// 验货时间
        TextView number;// 单据数量
        TextView unit;// 单位
        TextView qrCode;// 商品条码
        TextView code;// 商品编码
        TextView numberText;// 数量文本标签
        EditText numberInput;// 验货数量
        TextView stockName;// 仓库名称
        TextView trayName;// 货位名称
        TextView serialNum;// 序列号
        TextView picked;// 已选序列号
        TextView unitNumber; // 单位数量


        /**
         * Views are looked up once here, so binding never searches the layout again.
         */
        VerificationViewHolder(final View itemView) {
            super(itemView);
            this.noText = (TextView) itemView.findViewById(R.id.no);
            this.productName = (TextView) itemView.findViewById(R.id.pro_name);
            this.numberInput = (EditText) itemView.findViewById(R.id.number_value);
            this.stockNum = (TextView) itemView.findViewById(R.id.stocknum);
            this.number = (TextView) itemView.findViewById(R.id.number);
            this.code = (TextView) itemView.findViewById(R.id.code);
            this.qrCode = (TextView) itemView.findViewById(R.id.qrcode);
            this.spec = (TextView) itemView.findViewById(R.id.spec);
            this.stockName = (TextView) itemView.findViewById(R.id.stockName);
            this.serialNum = (TextView) itemView.findViewById(R.id.serialNum);
            this.unitNumber = (TextView) itemView.findViewById(R.id.unitNumber);
            this.unit = (TextView) itemView.findViewById(R.id.unit);
            this.numberText = (TextView) itemView.findViewById(R.id.numbertext);
            this.trayName = (TextView) itemView.findViewById(R.id.tray_name);
            this.picked = (TextView) itemView.findViewById(R.id.picked);
        }
    }

    /**
     * 清除条目中获取焦点的 EditText 的焦点，并把焦点交给条目本身
     */
    public void clearEditFocus() {
        // Runs index from 0 up to (last visible − first visible) and asks the manager for the view
        // at each index.
        for (int index = 0; index <= this.layoutManager.findLastVisibleItemPosition() - this.layoutManager.findFirstVisibleItemPosition(); ++index) {
            View temItemView = this.layoutManager.findViewByPosition(index);
            if (temItemView != null) {
                View temChild = temItemView.findFocus();
                if (temChild instanceof EditText && temChild.isFocusable()) {
                    temChild.clearFocus();

                    //把焦点给父item
                    temItemView.setFocusable(true);
                    temItemView.setFocusableInTouchMode(true);
                    temItemView.requestFocus();
                }
            }
        }
    }

    /**
     * 查找指定位置起第一个可编辑的验货数量输入框，并异步聚焦、弹出键盘。
     * 当前位置不可编辑时递归查找下一个位置。
     *
     * @param position 待检查的适配器条目位置
     */
    public void focusNumberInput(int position) {
        // Stops when no view is laid out at the position, which also ends the recursion at the
        // edge of the shown rows.
        View findViewByPosition = this.layoutManager.findViewByPosition(position);
        if (findViewByPosition != null) {
            final EditText numberValue = (EditText) findViewByPosition.findViewById(R.id.number_value);
            // Boxes made non-focusable in bindItemView, such as serial-entry rows, are skipped by
            // moving on to the next position.
            if (numberValue != null && numberValue.isFocusable()) {
                // 将聚焦和弹键盘放入消息队列尾部执行
                numberValue.post(() -> focusAndShowKeyboard(numberValue, position));
                return;
            }
            int updateposition = position + 1;
            focusNumberInput(updateposition);
        }
    }

    /**
     * 将指定 EditText 全选、获得焦点并通过 InputMethodManager 弹出键盘。
     * <p>
     * 若键盘未能显示，则通过 post 异步重新聚焦。
     *
     * @param editText  指定位置的 EditText 控件（验货数量输入框）
     * @param curIndex  当前 EditText 所在明细的索引，失败时用于重新定位
     */
    private void focusAndShowKeyboard(EditText editText, int curIndex) {
        editText.selectAll();
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // 获取输入法管理器
        InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
        if (imm == null) return;
        // 主动弹出键盘
        imm.showSoftInput(editText, 0);
        // 如果没取到焦点或者弹不起来，重新聚焦
        editText.post(() -> {
            // If the keyboard is not accepting text or cannot be shown, the search restarts at the
            // same index. This can repeat through further posts.
            if (!imm.isAcceptingText() || !imm.showSoftInput(editText, 0)) {
                focusNumberInput(curIndex);
            }
        });
    }

    /**
     * 跳转到序列号选择页面（SerialNumChoose），允许用户选择或新增明细对应的序列号。
     * <p>
     * 启动序列号选择页时，将序列号、已选序列号等信息
     * 通过 Intent 传递过去，并以 {@code requestCode} 接收结果。
     *
     * @param input       当前项的 BillItem；{@code input.lookup("已选序列号")} 存储已选序列号字符串
     * @param requestCode 请求码，一般使用 position
     */
    private void openSerialChooser(BillItem input, int requestCode) {
        // A null row, for example from an unbound holder, opens nothing.
        if (input == null) return;
        clearEditFocus();
        Intent intent = new Intent(context, SerialNumChoose.class);
        intent.putExtra("serialNum", input.get序列号());
        intent.putExtra("pickedSerial", BillUtils.nullToEmpty(input.get("已选序列号")));
        intent.putExtra("stockID", 0);
        // Adding serials is allowed only when requiresSerialEntry is false for this row.
        intent.putExtra("canAdd", !BillUtils.requiresSerialEntry(input, 1));
        intent.putExtra("isPick", false);
        intent.putExtra("prod_ID", 0);
        intent.putExtra("ss_ID", 0);
        intent.putExtra("Ser_ID", AppUtils.toInt(input.get("Ser_ID")));
        intent.putExtra("Prod_Order", 0);
        ((BaseActivity) context).startActivityWithResult(intent, requestCode);
    }

    /**
     * 显示明细行的验货时间。
     *
     * @param input 目标明细行的 BillItem
     * @param view  显示验货时间的 TextView
     */
    private static void bindVerifyTime(BillItem input, TextView view, String key, Object newValue) {
        // The key and newValue arguments are ignored. The field is reread, and a missing value
        // shows as an empty suffix.
        view.setText(BillUtils.concatObjects(new Serializable[]{"验货时间", Character.valueOf(':'), input.getString("验货时间", "")}));
    }
}
