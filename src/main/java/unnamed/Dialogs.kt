/*
 * Defines a message dialog and named subclasses that each fix its title and message from string
 * resources. None of them appears until show() is called on it.
 */
package unnamed

import android.content.Context
import androidx.appcompat.app.AlertDialog
import contractor.hamgaman.R

/** A plain dialog with a title, a message and a button that closes it. */
open class MessageDialog(context: Context, title: String, message: String) : AlertDialog(context) {
    init {
        setTitle(title)
        setMessage(message)
        // This button's listener only dismisses, so choosing it does nothing beyond closing the
        // dialog.
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
    }
}

class NotActivatedDialog(context: Context) :
    MessageDialog(context, context.getString(R.string.not_activated_title), context.getString(R.string.diba_not_activated))

class OptionalUpdateDialog(context: Context) :
    MessageDialog(context, context.getString(R.string.update_title), context.getString(R.string.optional_update))

class MandatoryUpdateDialog(context: Context) :
    MessageDialog(context, context.getString(R.string.update_title), context.getString(R.string.mandatory_update))

class HelpDialog(context: Context) :
    MessageDialog(context, context.getString(R.string.help_title), context.getString(R.string.help_message))

class WalletDialog(context: Context) :
    MessageDialog(context, context.getString(R.string.wallet_title), context.getString(R.string.wallet_message))

/**
 * This is an alias, not a subclass. It adds no title or message of its own, so callers pass both,
 * as with MessageDialog.
 */
typealias InactiveAccountDialog = MessageDialog
