/*
 * Builds a settings screen where each of two checkboxes enables or disables a companion list
 * preference, and every change is written to private shared preferences through PrefsHelper.
 * onCreatePreferences loads the XML and pairs each checkbox with the list whose key is the
 * checkbox key plus "_value". It then restores the checkbox from the stored value and installs
 * change listeners on both preferences.
 */
package app.report

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.util.PrefsHelper
import app.util.toPrefValue
import com.fensatra.lite.R

/**
 * 控制选项设置页，勾选项决定对应列表选项是否可用。
 */
internal class QcPreferencesFragment : PreferenceFragmentCompat() {
    /**
     * Holds the two checkboxes in the key order given at creation; it is assigned only in
     * onCreatePreferences.
     */
    private lateinit var checkBoxPreferences: Array<out CheckBoxPreference>

    /**
     * 加载首选项UI并处理不同首选项的交互。
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The resource must define both checkbox keys, because the lookup below fails through
        // requireNotNull if either one is missing.
        addPreferencesFromResource(R.xml.qcpreferences)

        // 加载CheckBoxPreference
        checkBoxPreferences =
            findCheckBoxPreferences("check_box_less_ctrl", "check_box_more_ctrl")
                .onEach {
                    // 初始化CheckBoxPreference状态
                    it.isChecked =
                        PrefsHelper.getPrivateSpValue(requireContext(), it.key, false) as Boolean

                    // 根据CheckBoxPreference状态设置对应ListPreference的可用性
                    val listPreference = findPreference<Preference>(it.key + "_value") as? ListPreference
                    // Example: check_box_less_ctrl pairs with check_box_less_ctrl_value. If no
                    // such ListPreference exists, the null-checked calls skip it.
                    listPreference?.isEnabled = it.isChecked

                    // 设置CheckBoxPreference监听器，控制对应ListPreference的可用性
                    it.setOnPreferenceChangeListener { preference, newValue ->
                        PrefsHelper.setPrivateSpValue(
                            requireContext(),
                            preference.key,
                            newValue as Boolean
                        )
                        // Returning true lets the checkbox accept the new state after it is stored
                        // and the list is toggled.
                        listPreference?.isEnabled = newValue
                        true
                    }

                    // 设置ListPreference监听器，保存用户选择的值
                    listPreference?.setOnPreferenceChangeListener { preference, newValue ->
                        PrefsHelper.setPrivateSpValue(
                            requireContext(),
                            preference.key,
                            toPrefValue(newValue)
                        )
                        // Returning true lets the list preference keep the chosen value, which is
                        // saved after conversion by toPrefValue.
                        true
                    }
                }
    }

    /**
     * 根据给定的键查找CheckBoxPreference，找不到时抛出异常。
     */
    private fun findCheckBoxPreferences(vararg keys: String): Array<CheckBoxPreference> =
        Array(keys.size) { i -> requireNotNull(findPreference<CheckBoxPreference>(keys[i])) }
}
