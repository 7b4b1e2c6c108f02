/*
 * Shows a full-screen, untitled confirmation dialog with a header, a description and two buttons,
 * where only the confirm button runs the caller's onConfirm callback and both buttons close the
 * dialog.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.text.SpannableStringBuilder
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.belratro.core.R

class ConfirmDialog(activity: Activity, headerTxt: String, descriptionTxt: String, buttonTxt: String, onConfirm: (() -> Unit), descriptionStringBuilder: SpannableStringBuilder? = null) : Dialog(activity) {
    init {
        this.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        this.window?.setBackgroundDrawableResource(R.drawable.rounded_corner_blob)
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // feature requests once content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.dialog_confirm)

        // The button found under stop_btn acts as the confirm button: it dismisses the dialog
        // first, then calls onConfirm.
        val startBtn = this.findViewById<Button>(R.id.stop_btn)
        startBtn.setOnClickListener {
            this.dismiss()
            onConfirm()
        }

        val closeBtn = this.findViewById<Button>(R.id.close_btn)
        closeBtn.setOnClickListener {
            this.dismiss()
        }

        this.findViewById<TextView>(R.id.header_txt).text = headerTxt
        val descriptionTxtElement = this.findViewById<TextView>(R.id.description_txt)
        // A styled descriptionStringBuilder, when given, replaces descriptionTxt entirely.
        if (descriptionStringBuilder != null) {
            descriptionTxtElement.text = descriptionStringBuilder
        } else {
            descriptionTxtElement.text = descriptionTxt
        }
        // buttonTxt labels only the confirm button, and the close button keeps its layout text.
        startBtn.text = buttonTxt
    }
}
