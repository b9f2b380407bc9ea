// Stands in for the loading-button library, which no registry serves: a button that shows a busy
// state while its work runs and restores itself, calling the block when done.
package loadingbutton

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class LoadingButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    private var idleText: CharSequence? = null

    fun startAnimation() {
        if (idleText == null) idleText = text
        text = "…"
        isEnabled = false
    }

    fun revertAnimation(onDone: () -> Unit = {}) {
        idleText?.let { text = it }
        idleText = null
        isEnabled = true
        onDone()
    }

    fun startLoading() = startAnimation()

    fun stopLoading(onDone: () -> Unit = {}) = revertAnimation(onDone)
}
