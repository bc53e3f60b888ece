// Replacement for XPopup (not served): asConfirm(...).show() as a plain AlertDialog that calls the
// listeners.
package com.lxj.xpopup

import android.app.AlertDialog
import android.content.Context
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener

class XPopup {
    class Builder(private val context: Context) {
        fun asConfirm(title: CharSequence, content: CharSequence, cancelBtnText: CharSequence,
                      confirmBtnText: CharSequence, confirmListener: OnConfirmListener?,
                      cancelListener: OnCancelListener?, isHideCancel: Boolean): ConfirmPopupView {
            val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(confirmBtnText) { _, _ -> confirmListener?.onConfirm() }
            if (!isHideCancel) {
                builder.setNegativeButton(cancelBtnText) { _, _ -> cancelListener?.onCancel() }
            }
            return ConfirmPopupView(builder)
        }
    }
}

class ConfirmPopupView(private val builder: AlertDialog.Builder) {
    fun show() = builder.show()
}
