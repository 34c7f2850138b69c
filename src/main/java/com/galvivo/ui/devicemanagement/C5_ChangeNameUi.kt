/*
 * Runs a device-rename screen whose input field starts filled with the current name. A text
 * watcher keeps the inherited isActive flag in step with whether the field holds non-blank text.
 * When onActive runs, the entered text is compared with the starting name. An unchanged name
 * cancels through the listener, and a new one goes to the listener in a Bundle under "deviceName".
 * onCreate must run first so that the field reference is set.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R

internal class C5_ChangeNameUi(parentActivity: Activity, private val presentName: String)
    : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c5_change_name) {

    private var inputButton: EditText? = null

    override fun onActive() {
        val editText = inputButton?.text

        if("$editText" == presentName){
            Logger.w("[$tag] onActive, input name == present name")
            listener?.onCancel()
        }else{
            val data = Bundle()
            data.putString("deviceName", "$editText")

            // The listener is called on a later pass of the main looper, not inside onActive
            // itself.
            Handler(Looper.getMainLooper()).post {
                listener?.onActive(data)
            }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val inputButton = activity.findViewById<EditText>(R.id.hive_device_management_button_input)
        inputButton.setText(presentName)
        inputButton.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input such as "   " counts as empty, so the flag goes false.
                // refresh runs only when the flag actually flips, not on every keystroke.
                val result = s != null && s.isNotBlank()
                if(result != isActive){
                    isActive = result
                    refresh()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                //nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //nothing
            }
        })

        this.inputButton = inputButton

        // setText ran before the watcher was attached, so no callback fired for the starting name,
        // and this call brings the screen up to date.
        refresh()
    }
}
